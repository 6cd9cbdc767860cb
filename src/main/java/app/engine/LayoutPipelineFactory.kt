/*
 * Wraps LayoutPipeline for callers whose layout model and stored model are the same type,
 * supplying an identity layout model and narrower hook signatures.
 */
package app.engine

import app.api.DiagramSnapshot
import app.api.RenderedSubPipelineState
import app.textcache.DrawEntity
import ir.Diagnostic
import ir.DiagramSource
import options.LayoutOptions
import layout.LaidOutDiagram

internal class LayoutPipelineFactory<M : DiagramSource>(
    snapshot: () -> M,
    diagnostics: () -> List<Diagnostic>,
    layout: (LaidOutDiagram?, M, LayoutOptions) -> LaidOutDiagram,
    renderEntities: (M, LaidOutDiagram) -> List<DrawEntity>,
    transformModel: (M) -> M,
    layoutOptions: (M, Boolean) -> LayoutOptions,
    beforeLayout: (M) -> Unit,
    postLayout: (M, LaidOutDiagram, Long) -> LaidOutDiagram,
) {
    /**
     * Each adapter drops the arguments the caller's hooks do not take: the duplicate model
     * everywhere, seq and isFinal from layout, and isFinal from beforeLayout and postLayout.
     * Because postLayout is always supplied, the pipeline's default revision stamping is replaced.
     */
    private val pipeline = LayoutPipeline<M, M>(
        snapshot,
        diagnostics,
        { it },
        layout = { laidOut, model, options, _, _ -> layout(laidOut, model, options) },
        renderEntities = { model, _, laidOut, _ -> renderEntities(model, laidOut) },
        transformModel = transformModel,
        layoutOptions = { model, _, isFinal -> layoutOptions(model, isFinal) },
        beforeLayout = { model, _, isFinal -> beforeLayout(model) },
        postLayout = { model, _, laidOut, seq, _ -> postLayout(model, laidOut, seq) },
    )

    fun layout(previous: DiagramSnapshot, seq: Long, isFinal: Boolean): RenderedSubPipelineState =
        pipeline.render(previous, seq, isFinal)
}
