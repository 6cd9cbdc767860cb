/*
 * Runs one render pass for a diagram. It reads the current model and applies an optional
 * transform, then derives the model the layout engine sees. Pre-layout, layout and post-layout
 * hooks run in that order, and the result becomes draw entities. The two type parameters let
 * layout run on a different model than the one stored in the result.
 */
package app.engine

import app.api.DiagramSnapshot
import app.api.RenderedSubPipelineState
import app.textcache.DrawEntity
import ir.Diagnostic
import ir.DiagramSource
import options.LayoutOptions
import layout.LaidOutDiagram

/** Snapshot → IR → layout → render flow. */
internal class LayoutPipeline<M : DiagramSource, L : DiagramSource>(
    private val snapshot: () -> M,
    private val diagnostics: () -> List<Diagnostic>,
    private val layoutModel: (M) -> L,
    private val layout: (LaidOutDiagram?, L, LayoutOptions, Long, Boolean) -> LaidOutDiagram,
    private val renderEntities: (M, L, LaidOutDiagram, Boolean) -> List<DrawEntity>,
    private val transformModel: (M) -> M = { it },
    private val layoutOptions: (M, L, Boolean) -> LayoutOptions = { model, laidModel, isFinal ->
        LayoutOptions(incremental = !isFinal, isFinal = isFinal)
    },
    private val beforeLayout: (M, L, Boolean) -> Unit = { _, _, _ -> },
    private val postLayout: (M, L, LaidOutDiagram, Long, Boolean) -> LaidOutDiagram = { _, _, laidOut, seq, _ ->
        laidOut.copy(revision = seq)
    },
) {
    fun render(previous: DiagramSnapshot, seq: Long, isFinal: Boolean): RenderedSubPipelineState {
        val model = transformModel(snapshot())
        val laidModel = layoutModel(model)
        beforeLayout(model, laidModel, isFinal)
        // The previous snapshot's layout is passed so the engine can build on it, while seq and
        // isFinal flow through unchanged.
        val laidOut = layout(previous.laidOut, laidModel, layoutOptions(model, laidModel, isFinal), seq, isFinal)
        // By default this only stamps the revision with seq, and entities are rendered from this
        // output so they match the stored layout.
        val stateLaidOut = postLayout(model, laidModel, laidOut, seq, isFinal)
        return RenderedSubPipelineState(
            ir = model,
            laidOut = stateLaidOut,
            drawEntities = renderEntities(model, laidModel, stateLaidOut, isFinal),
            diagnostics = diagnostics(),
        )
    }
}
