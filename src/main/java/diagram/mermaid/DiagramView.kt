package diagram.mermaid

import app.api.DiagramSnapshot
import app.api.PipelineAdvance
import config.RenderConfig
import app.textcache.DrawEntity
import app.engine.DiagramEngine
import app.engine.GraphPipelineProfile
import app.graph.render.GraphItemBuilder
import app.graph.render.GraphRenderStyle
import app.graph.render.NodeSizer
import app.graph.render.styleText
import draw.Color
import draw.Font
import draw.Rect
import draw.Size
import ir.DiagramModel
import ir.Node
import ir.NodeShape
import ir.SourceLanguage
import layout.LaidOutDiagram
import app.palette.PaletteFactory
import app.palette.ResolvedGraphColors
import parser.PatchStreamer
import batch.BatchItem
import text.TextMeasurer

/**
 * Mermaid renderer that composes the graph-stage units.
 *
 * It builds a [NodeSizer] with the label accessors, a [GraphItemBuilder] with a
 * [GraphRenderStyle] derived from the resolved palette, a [DiagramEngine] from a
 * [GraphPipelineProfile], and plugs the engine and an internal [PatchStreamer]
 * into a [TaskScheduler]. The class itself carries no rendering logic.
 *
 * Construction takes a platform [TextMeasurer] and a [RenderConfig] from which the
 * [ResolvedGraphColors] are resolved. From there:
 *
 *   - [render] runs one parse + layout turn through the scheduler.
 *   - [computeDrawEntities] returns the scheduler's current draw entities.
 *   - [reset] flushes the scheduler.
 */
class DiagramView(
  textMeasurer: TextMeasurer,
  config: RenderConfig,
) : DiagramRenderer {

  // Colors resolved from the render config.
  private val palette: ResolvedGraphColors = PaletteFactory.resolveDefaults(config)

  /**
   * Kept as a property so that the sizer, the item builder and the engine all measure text with
   * the same instance.
   */
  private val textMeasurer: TextMeasurer = textMeasurer

  /**
   * Parses the streaming lines; its acceptLine, snapshot and diagnostics are passed to the
   * scheduler as function references, so the scheduler always reads this parser's live state.
   */
  private val streamer: PatchStreamer = PatchStreamer()

  private val nodeFont: Font = Font("sans-serif", 13.0f)

  private val labelFont: Font = Font("sans-serif", 11.0f)

  /**
   * The sizer and the item builder both take their label text from labelTextOf and both use
   * nodeFont, so node sizes match the labels that are drawn.
   */
  private val nodeSizer: NodeSizer = NodeSizer(
    textMeasurer = textMeasurer,
    defaultSize = Size(120.0f, 48.0f),
    maxLabelWidth = 220.0f,
    minWidth = 64.0f,
    minHeight = 36.0f,
    labelProvider = ::labelTextOf,
    fontProvider = { _ -> nodeFont },
    paddingProvider = ::labelPadding,
  )

  private val itemBuilder: GraphItemBuilder = GraphItemBuilder(
    textMeasurer = textMeasurer,
    style = GraphRenderStyle(
      family = "mermaid",
      titleFont = nodeFont,
      edgeLabelFont = labelFont,
      nodeFill = Color(palette.nodeFill),
      nodeStroke = Color(palette.nodeStroke),
      nodeText = Color(palette.nodeText),
      edgeColor = Color(palette.edge),
      edgeLabelText = Color(palette.edgeLabelText),
      edgeLabelBackground = Color(palette.edgeLabelBackground),
      clusterFill = Color(palette.clusterFill),
      clusterStroke = Color(palette.clusterStroke),
      clusterText = Color(palette.nodeText),
      nodeCorner = ::nodeCornerRadius,
      nodeLabel = ::labelTextOf,
      nodeFontOf = { _, _ -> nodeFont },
      backgroundColor = ::backgroundColor,
    ),
  )

  /**
   * The default node size here repeats the sizer's default size, 120 by 48; if one is changed the
   * other should change with it.
   */
  private val profile: GraphPipelineProfile = GraphPipelineProfile(
    language = SourceLanguage.Mermaid,
    defaultNodeSize = Size(120.0f, 48.0f),
    sizer = nodeSizer,
  )

  /**
   * The engine renders through the item builder, so palette colors and label fonts apply to every
   * turn the scheduler runs.
   */
  private val engine: DiagramEngine = profile.createPipeline(textMeasurer) { ir, laidOut -> itemBuilder.build(ir, laidOut) }

  /**
   * Declared last because it depends on the streamer and the engine above; Kotlin runs property
   * initializers in declaration order.
   */
  private val scheduler: TaskScheduler = TaskScheduler(
    streamer::acceptLine,
    streamer::snapshot,
    streamer::diagnosticsSnapshot,
    engine,
  )

  // The parser fills its style overrides from classDef, class, style and linkStyle lines.
  init { bindState(streamer.styles) }

  /**
   * {@inheritDoc}
   *
   * Registers [overrides] with the scheduler.
   */
  override fun bindState(overrides: StyleOverrides): Unit = scheduler.register(overrides)

  /**
   * {@inheritDoc}
   *
   * Delegates to the scheduler's per-turn flow.
   */
  override fun render(
    current: DiagramSnapshot,
    batches: List<List<BatchItem>>,
    seq: Long,
    isFinal: Boolean,
  ): PipelineAdvance = scheduler.execute(current, batches, seq, isFinal)

  /**
   * Clears what the scheduler holds; the parser is not reset here.
   */
  override fun reset() { scheduler.flush() }

  override fun computeDrawEntities(current: DiagramSnapshot): List<DrawEntity> =
    scheduler.entries

  // Styled label text, falling back to the node id when it is blank.
  private fun labelTextOf(node: Node): String {
    // A label that is blank after styling falls back to the node id, so no node is sized or drawn
    // with empty text.
    return styleText(node.label).takeIf { it.isNotBlank() } ?: node.id.value
  }

  // Horizontal and vertical label padding by node shape.
  private fun labelPadding(node: Node): Pair<Float, Float> = when (node.shape) {
    // Circles and records get the widest padding, 28 across and 18 down; for example, a label 100
    // wide is given 156 of width.
    NodeShape.ShapeCircle, NodeShape.ShapeRecord -> 28.0f to 18.0f
    NodeShape.ShapeStadium, NodeShape.ShapeRounded -> 18.0f to 12.0f
    else -> 14.0f to 10.0f
  }

  // Corner radius by node shape; pill-like shapes use half the shorter side.
  private fun nodeCornerRadius(node: Node, rect: Rect): Float = when (node.shape) {
    // For a 160 by 48 stadium the radius is 24, which makes the short ends fully round.
    NodeShape.ShapeCircle, NodeShape.ShapeStadium ->
      minOf(rect.size.width, rect.size.height) / 2.0f
    NodeShape.ShapeRounded -> 14.0f
    else -> 4.0f
  }

  /** Background color for a laid-out graph, taken from the palette. */
  private fun backgroundColor(graph: DiagramModel, laidOut: LaidOutDiagram): Color = Color(palette.background)

}
