/*
 * Wraps a LayoutPipeline for diagrams whose layout model is the model itself, so the snapshot
 * passes through unchanged as the projection. Each callback is forwarded after the extra pipeline
 * arguments are dropped. By default, non-final passes ask for incremental layout, and the laid-out
 * result's revision is set to the sequence number.
 */
package diagram.render

import app.textcache.DrawEntity
import ir.DiagramSource
import ir.Diagnostic
import options.LayoutOptions
import layout.LaidOutDiagram

/**
 * Adapts single-model callbacks onto LayoutPipeline, where the model and its projection are the
 * same object.
 */
class LayoutEngine<M : DiagramSource>(
    snapshot: () -> M,
    diagnostics: () -> List<Diagnostic>,
    layout: (
        prev: LaidOutDiagram?,
        model: M,
        options: LayoutOptions,
    ) -> LaidOutDiagram,
    renderEntities: (
        model: M,
        laidOut: LaidOutDiagram,
    ) -> List<DrawEntity>,
    layoutOptions: (
        model: M,
        isFinal: Boolean,
    ) -> LayoutOptions = { _, isFinal ->
        LayoutOptions(
            incremental = !isFinal,
            isFinal = isFinal,
        )
    },
    beforeLayout: (model: M) -> Unit = {},
    postLayout: (
        model: M,
        laidOut: LaidOutDiagram,
        seq: Long,
    ) -> LaidOutDiagram = { _, laid, seq ->
        laid.copy(revision = seq)
    },
) {
    // Each lambda ignores the pipeline-only arguments (the underscores), so callers of this class
    // never see the projection, which here is the same object as the model.
    private val delegate =
        app.engine.LayoutPipeline<M, M>(
            snapshot = snapshot,
            diagnostics = diagnostics,
            layoutModel = { it },
            layout = { prev, model, options, _, _ ->
                layout(prev, model, options)
            },
            renderEntities = { model, _, laid, _ ->
                renderEntities(model, laid)
            },
            layoutOptions = { model, _, isFinal ->
                layoutOptions(model, isFinal)
            },
            beforeLayout = { model, _, _ ->
                beforeLayout(model)
            },
            postLayout = { model, _, laid, seq, _ ->
                postLayout(model, laid, seq)
            },
        )

    // Passes its arguments unchanged to the wrapped pipeline's render and returns that result.
    fun render(
        previous: app.api.DiagramSnapshot,
        seq: Long,
        isFinal: Boolean,
    ) = delegate.render(previous, seq, isFinal)
}
