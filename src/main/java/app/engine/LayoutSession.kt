/*
 * Turns the draw entities from a render pass into pipeline advances. It resolves them with the
 * text measurer and diffs the resulting commands against earlier frames. applyLayout and
 * layoutWith build a fresh advance, applyEntities rewrites an existing one, and reset drops the
 * differ's remembered state.
 */
package app.engine

import app.api.PipelineAdvance
import app.api.PipelineAdvanceFactory
import app.api.RenderedSubPipelineState
import app.api.StreamingDiff
import app.textcache.CommandDiffer
import app.textcache.DrawEntity
import app.textcache.resolveEntities
import ir.Diagnostic
import ir.DiagramSource
import ir.SourceLanguage
import text.TextMeasurer
import layout.LaidOutDiagram

internal class LayoutSession(
    private val textMeasurer: TextMeasurer,
) {
    /**
     * Keeps state across calls, so each diff depends on the frames diffed before it; reset clears
     * that state.
     */
    private val differ = CommandDiffer()

    fun applyEntities(
        advance: PipelineAdvance,
        entities: List<DrawEntity>,
        diagnostics: List<Diagnostic>,
        newDiagnostics: List<Diagnostic>,
    ): PipelineAdvance {
        // The differ is advanced before the ir check, so both return paths below consume this
        // frame.
        val delta = differ.diff(entities.resolveEntities(textMeasurer))
        val patch = advance.patch.copy(
            addedDrawCommands = delta.addedCommands,
            newDiagnostics = advance.patch.newDiagnostics + newDiagnostics,
        )
        // Without an ir model there is nothing to rebuild the advance from, so only the full
        // frame, diagnostics and patch are replaced and the rest of the advance is kept.
        val irModel = advance.snapshot.ir ?: return advance.copy(
            snapshot = advance.snapshot.copy(drawCommands = delta.fullFrame, diagnostics = diagnostics),
            patch = patch,
        )
        // newDiagnostics here already holds the old patch's list plus the new ones, while node and
        // edge additions and applied ir patches carry over from the incoming advance.
        return PipelineAdvanceFactory.createAdvance(
            seq = advance.snapshot.seq,
            isFinal = advance.snapshot.isFinal,
            sourceLanguage = advance.snapshot.sourceLanguage,
            ir = irModel,
            laidOut = advance.snapshot.laidOut,
            delta = delta,
            diagnostics = diagnostics,
            diff = StreamingDiff(
                addedNodes = advance.patch.addedNodes,
                addedEdges = advance.patch.addedEdges,
                newDiagnostics = patch.newDiagnostics,
                irPatches = advance.irBatch.applied,
            ),
        )
    }

    fun applyLayout(
        seq: Long,
        isFinal: Boolean,
        sourceLanguage: SourceLanguage,
        rendered: RenderedSubPipelineState,
        diagnostics: List<Diagnostic>,
        diff: StreamingDiff,
    ): PipelineAdvance = layoutWith(
        seq = seq,
        isFinal = isFinal,
        sourceLanguage = sourceLanguage,
        ir = rendered.ir,
        laidOut = rendered.laidOut,
        entities = rendered.drawEntities,
        diagnostics = diagnostics,
        diff = diff,
    )

    fun layoutWith(
        seq: Long,
        isFinal: Boolean,
        sourceLanguage: SourceLanguage,
        ir: DiagramSource,
        laidOut: LaidOutDiagram?,
        entities: List<DrawEntity>,
        diagnostics: List<Diagnostic>,
        diff: StreamingDiff,
    ): PipelineAdvance {
        val delta = differ.diff(entities.resolveEntities(textMeasurer))
        return PipelineAdvanceFactory.createAdvance(
            seq = seq,
            isFinal = isFinal,
            sourceLanguage = sourceLanguage,
            ir = ir,
            laidOut = laidOut,
            delta = delta,
            diagnostics = diagnostics,
            diff = diff,
        )
    }

    fun reset() {
        differ.clear()
    }
}
