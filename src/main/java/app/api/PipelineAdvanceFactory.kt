/*
 * Assembles one PipelineAdvance from the results of a pipeline step, giving the snapshot, patch
 * and IR batch the same seq. The snapshot keeps the full frame of draw commands, while the patch
 * carries only the commands added in this step, plus the diff's nodes, edges and diagnostics.
 */
package app.api

import app.textcache.DrawCommandDelta
import ir.Diagnostic
import ir.DiagramSource
import ir.SourceLanguage
import layout.LaidOutDiagram
import batch.BatchResult

internal object PipelineAdvanceFactory {
    fun createAdvance(
        seq: Long,
        isFinal: Boolean,
        sourceLanguage: SourceLanguage,
        ir: DiagramSource,
        laidOut: LaidOutDiagram?,
        delta: DrawCommandDelta,
        diagnostics: List<Diagnostic>,
        diff: StreamingDiff,
    ): PipelineAdvance {
        val snapshot = DiagramSnapshot(
            ir = ir,
            laidOut = laidOut,
            drawCommands = delta.fullFrame,
            diagnostics = diagnostics,
            seq = seq,
            isFinal = isFinal,
            sourceLanguage = sourceLanguage,
        )
        // irBatch records the diff's IR changes under the same seq, replacing the empty default
        // that PipelineAdvance would otherwise build.
        return PipelineAdvance(
            snapshot = snapshot,
            patch = SessionPatch(
                seq = seq,
                addedNodes = diff.addedNodes,
                addedEdges = diff.addedEdges,
                addedDrawCommands = delta.addedCommands,
                newDiagnostics = diff.newDiagnostics,
                isFinal = isFinal,
            ),
            irBatch = BatchResult(
                sequenceNumber = seq,
                applied = diff.irPatches,
            ),
        )
    }
}
