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
        headless: Boolean,
    ) -> LayoutOptions = { _, headless ->
        LayoutOptions(
            incremental = !headless,
            isFinal = headless,
        )
    },
    beforeLayout: (model: M) -> Unit = {},
    postLayout: (
        model: M,
        laidOut: LaidOutDiagram,
        semanticFingerprint: Long,
    ) -> LaidOutDiagram = { _, laid, fp ->
        laid.copy(revision = fp)
    },
) {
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
            layoutOptions = { model, _, headless ->
                layoutOptions(model, headless)
            },
            beforeLayout = { model, _, _ ->
                beforeLayout(model)
            },
            postLayout = { model, _, laid, fp, _ ->
                postLayout(model, laid, fp)
            },
        )

    fun render(
        renderCaps: app.api.DiagramSnapshot,
        semanticFingerprint: Long,
        headless: Boolean,
    ) = delegate.render(renderCaps, semanticFingerprint, headless)
}
