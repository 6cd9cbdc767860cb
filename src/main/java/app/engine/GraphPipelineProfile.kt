package app.engine

import app.graph.render.NodeSizer
import app.textcache.DrawEntity
import app.geometry.Size
import app.model.DiagramModel
import app.model.Edge
import app.model.SourceLanguage
import app.options.LayoutOptions
import app.measure.TextMeasurer
import app.layout.LaidOutDiagram
import app.layout.LayoutEngine

/** Shared graph-language pipeline profile. */
data class GraphPipelineProfile(
    val sourceLanguage: SourceLanguage,
    val defaultNodeSize: Size,
    val measurePolicy: NodeSizer,
    val layout: LayoutEngine<DiagramModel> = DiagramEngine.create(defaultNodeSize, measurePolicy),
    val layoutModel: (DiagramModel) -> DiagramModel = { it },
    /// Per-language LayoutOptions shape; the flag tells whether this is the final pass.
    val layoutOptions: (DiagramModel, Boolean) -> LayoutOptions = { model, isFinal ->
        LayoutOptions(
            direction = model.config.direction,
            incremental = !isFinal,
            isFinal = isFinal,
            spacing = model.config.spacing,
        )
    },
    /// Optional post-layout hook. Receives the laid-out model + diagram and returns the diagram to keep.
    /// Default = identity (no post-layout transformation).
    val postLayout: (DiagramModel, LaidOutDiagram) -> LaidOutDiagram = { _, laidOut -> laidOut },
    val edgeKeyOf: (Int, Edge) -> String = { index, edge -> "${edge.source}->${edge.target}:$index" },
) {
    // Builds a DiagramEngine from this profile; only the text measurer and entity rendering vary
    // per call, everything else comes from the profile fields.
    fun createPipeline(
        textMeasurer: TextMeasurer,
        renderEntities: (DiagramModel, LaidOutDiagram) -> List<DrawEntity>,
    ): DiagramEngine = DiagramEngine(
        textMeasurer = textMeasurer,
        sourceLanguage = sourceLanguage,
        measurePolicy = measurePolicy,
        layout = layout,
        renderEntities = renderEntities,
        layoutModel = layoutModel,
        layoutOptions = layoutOptions,
        postLayout = postLayout,
        edgeKeyOf = edgeKeyOf,
    )
}
