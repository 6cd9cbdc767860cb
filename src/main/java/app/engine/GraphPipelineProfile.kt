package app.engine

import app.graph.render.GroupLayout
import app.graph.render.NodeSizer
import app.textcache.DrawEntity
import draw.Font
import draw.Size
import ir.DiagramModel
import ir.Edge
import ir.SourceLanguage
import layoutengines.LayoutEngineFactory
import options.LayoutOptions
import text.TextMeasurer
import layout.LaidOutDiagram
import layout.LayoutEngine

/** Shared graph-language pipeline profile. */
data class GraphPipelineProfile(
    val language: SourceLanguage,
    val defaultNodeSize: Size,
    val sizer: NodeSizer,
    val layout: LayoutEngine<DiagramModel> = DiagramEngine.create(defaultNodeSize, sizer),
    val layoutModel: (DiagramModel) -> DiagramModel = { it },
    /// Per-language LayoutOptions shape; the flag tells whether this is the final pass.
    val layoutOptions: (DiagramModel, Boolean) -> LayoutOptions = { model, isFinal ->
        LayoutOptions(
            direction = model.config.direction,
            incremental = !isFinal,
            isFinal = isFinal,
            nodeSpacing = model.config.spacing,
        )
    },
    /// Optional post-layout hook. Receives the laid-out model + diagram and returns the diagram to keep.
    /// Default = identity (no post-layout transformation).
    val postLayout: (DiagramModel, LaidOutDiagram) -> LaidOutDiagram = { _, laidOut -> laidOut },
    val edgeKeyOf: (Int, Edge) -> String = { index, edge -> "${edge.from}->${edge.to}:$index" },
    /// The font cluster titles are drawn in; GroupLayout measures them with it.
    val clusterFont: Font = Font("sans-serif", 12.0f, 600),
    /// The font edge labels are drawn in; the layout keeps room for them measured with it.
    val edgeLabelFont: Font = Font("sans-serif", 11.0f),
) {
    // Builds a DiagramEngine from this profile; only the text measurer and entity rendering vary
    // per call, everything else comes from the profile fields. The layout keeps room for the
    // cluster titles and edge labels, and GroupLayout boxes the clusters before the post-layout
    // hook runs.
    fun createPipeline(
        textMeasurer: TextMeasurer,
        renderEntities: (DiagramModel, LaidOutDiagram) -> List<DrawEntity>,
    ): DiagramEngine = DiagramEngine(
        textMeasurer = textMeasurer,
        sourceLanguage = language,
        sizer = sizer,
        layout = layout,
        renderEntities = renderEntities,
        layoutModel = layoutModel,
        layoutOptions = { model, isFinal ->
            layoutOptions(model, isFinal).copy(
                clusterTitles = GroupLayout.titleSizes(model, textMeasurer, clusterFont),
                edgeLabels = LayoutEngineFactory.labelSizes(layoutModel(model).edges, textMeasurer, edgeLabelFont),
            )
        },
        postLayout = { model, laidOut -> postLayout(model, GroupLayout.layout(model, laidOut, textMeasurer, clusterFont)) },
        edgeKeyOf = edgeKeyOf,
    )
}
