package app.api

import app.textcache.DrawCommandDelta
import app.model.Diagnostic
import app.model.DiagramSource
import app.model.SourceLanguage
import app.layout.LaidOutDiagram
import app.patch.BatchResult

internal object PipelineAdvanceFactory {
    fun createAdvance(
        seq: Long,
        isFinal: Boolean,
        sourceLanguage: SourceLanguage,
        reducedIr: DiagramSource,
        laidOut: LaidOutDiagram?,
        drawCommands: DrawCommandDelta,
        diagnostics: List<Diagnostic>,
        diff: StreamingDiff,
    ): PipelineAdvance {
        // The snapshot takes the full frame of draw commands, while the patch below carries only
        // the commands added in this step.
        val snapshot = DiagramSnapshot(
            ir = reducedIr,
            laidOut = laidOut,
            drawCommands = drawCommands.fullFrame,
            diagnostics = diagnostics,
            seq = seq,
            isFinal = isFinal,
            sourceLanguage = sourceLanguage,
        )
        // Snapshot, patch and IR batch all share the same seq, so consumers can match them to one
        // step.
        return PipelineAdvance(
            snapshot = snapshot,
            patch = SessionPatch(
                seq = seq,
                addedNodes = diff.addedNodes,
                addedEdges = diff.addedEdges,
                addedDrawCommands = drawCommands.addedCommands,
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
