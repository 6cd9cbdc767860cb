/*
 * Draws a tree of nested structured values as labeled boxes joined by edge polylines. render
 * passes batches to a DiagramPipeline, which joins each line's token text into a store created for
 * ModelSource.Json. The pipeline lays the store's snapshot out with StructLayouter, stamps the
 * result with the batch sequence, and hands it to renderEntities. Edges are drawn first at z 0.
 * drawNodeTree then walks the element tree depth-first from the root, looking up each box by a
 * path key built from child indices and drawing a fill, a border and a one-line label. The root
 * gets its own colors, a thicker border and bold text.
 */
package diagram.mermaid

import draw.Color
import draw.DrawCommand
import draw.Font
import draw.PathSegment
import draw.PathShape
import draw.Point
import draw.StrokeStyle
import draw.TextBaseline
import ir.StructElement.ArrayElement
import ir.StructElement.MapNode
import ir.NodeId
import ir.StructElement
import ir.StructIR
import ir.StructElement.ValueElement
import batch.BatchItem
import text.TextMeasurer
import config.RenderConfig
import layout.LaidOutDiagram
import app.palette.PaletteFactory
import app.palette.ResolvedPlantUmlStructColors
import structure.StructLayouter
import store.ModelSource
import store.SnapshotStoreFactory
import app.textcache.DrawEntity
import app.diagram.keys.DiagramRegistry
import app.diagram.keys.DiagramRegistry.DiagramBuilder
import app.api.DiagramSnapshot
import app.api.PipelineAdvance

/**
 * Mermaid struct renderer — draws nested nodes as labeled boxes and the
 * edges between them.
 *
 * @param textMeasurer Measurer for label sizing.
 * @param config       Render configuration for theme colors.
 */
class StructDiagramRenderer(textMeasurer: TextMeasurer, config: RenderConfig) : DiagramRenderer {

  private val store = SnapshotStoreFactory.create(ModelSource.Json)
  private val layouter = StructLayouter(textMeasurer)
  private val theme: ResolvedPlantUmlStructColors = PaletteFactory.buildStructColors(config)

  /**
   * postLayout copies the laid-out diagram with the batch sequence number so the laid-out result
   * records which batch produced it.
   */
  private val pipeline = DiagramPipeline(
    acceptLine = { items -> store.textBlock(items.filterIsInstance<BatchItem.Token>().joinToString("") { it.text }) },
    snapshot = store::snapshot,
    diagnostics = store::diagnosticsSnapshot,
    layout = { input, m, opts -> layouter.layout(input, m, opts) },
    renderEntities = ::renderEntities,
    postLayout = { _, laidOut, seq -> laidOut.copy(revision = seq) },
  )

  /**
   * Non-root nodes use the plain face; the bold copy below is kept for the root label.
   */
  private val monoStyle = Font(family = "monospace", size = 12f)
  private val monoBoldStyle = monoStyle.copy(weight = 700)

  override fun render(
    snapshot: DiagramSnapshot,
    batches: List<List<BatchItem>>,
    seq: Long,
    isFinal: Boolean,
  ): PipelineAdvance = pipeline.layoutBatch(snapshot, batches, seq, isFinal)

  /**
   * Edges are added before any node so that, at z 0, they sit beneath the boxes drawn at z 1 to 3.
   */
  private fun renderEntities(struct: StructIR, laidOut: LaidOutDiagram): List<DrawEntity> {
    val builder = DiagramRegistry.builder("mermaid", struct, laidOut)

    // Edges
    for (el in laidOut.edgeLayouts) {
      // Each edge's first point starts the path and every later point adds a straight segment,
      // giving a polyline.
      builder.add(DrawCommand.PathElement(
path = PathShape(el.points.mapIndexed { i, p ->
          if (i == 0) PathSegment.MoveTo(p) else PathSegment.LineTo(p)
        }),
        style = StrokeStyle(1.2f),
        color = Color.of(theme.edge),
        zIndex = 0,
)
      )
    }

    // Draw each node as a labeled box
    drawNodeTree(laidOut, builder, struct.root(), "root", isRoot = true)

    return builder.build()
  }

  /**
   * pathKey mirrors the element's position in the tree, so it must match the naming that the
   * layouter uses for nodeBoxes.
   */
  private fun drawNodeTree(
    laidOut: LaidOutDiagram,
    builder: DiagramBuilder,
    element: StructElement,
    pathKey: String,
    isRoot: Boolean,
  ) {
    // Box ids join indices under "root": the second child of the root is "struct_root.1", and its
    // first child is "struct_root.1.0". A missing box returns early, so none of that element's
    // descendants are drawn either.
    val rect = laidOut.nodeBoxes[NodeId("struct_$pathKey")] ?: return

    // Background box
    builder.add(DrawCommand.BoxElement(
rect = rect,
      color = Color.of(if (isRoot) theme.rootFill else theme.structBackground),
      cornerRadius = 7f,
      zIndex = 1,
)
    )

    // Root border width is 1.8 against 1 for every other node.
    builder.add(DrawCommand.BorderOp(
rect = rect,
      style = StrokeStyle(if (isRoot) 1.8f else 1f),
      color = Color.of(if (isRoot) theme.rootStroke else theme.structBorder),
      cornerRadius = 7f,
      zIndex = 2,
)
    )

    // Label
    val label = describeNode(element)
    // The label starts 12 in from the left edge, is centered vertically, and gets the box width
    // minus 24 so the padding is equal on both sides; a 100-wide box allows 76.
    builder.add(DrawCommand.TextElement(
text = label,
      position = Point(rect.left + 12f, rect.top + rect.size.height / 2f),
      font = if (isRoot) monoBoldStyle else monoStyle,
      color = Color.of(theme.memberText),
      maxWidth = rect.size.width - 24f,
      baseline = TextBaseline.MIDDLE,
      zIndex = 3,
)
    )

    // Recurse into children for compound nodes
    when (element) {
      is ArrayElement -> element.items().forEachIndexed { idx, child ->
        drawNodeTree(laidOut, builder, child, "$pathKey.$idx", isRoot = false)
      }
      is MapNode -> element.entries().forEachIndexed { idx, entry ->
        drawNodeTree(laidOut, builder, entry, "$pathKey.$idx", isRoot = false)
      }
      is ValueElement -> {}
    }
  }

  /**
   * Keyed elements get a "key: " prefix. A value shows its value, an array its item count and a
   * map its entry count, so an array keyed tags with three items reads "tags: [3]" and an unkeyed
   * two-entry map reads "{2}".
   */
  private fun describeNode(element: StructElement): String {
    val prefix = element.key()?.let { "$it: " }.orEmpty()
    return when (element) {
      is ValueElement -> prefix + element.value()
      is ArrayElement -> prefix + "[${element.items().size}]"
      is MapNode -> prefix + "{${element.entries().size}}"
    }
  }

  /**
   * Returns the pipeline's current entities; the snapshot argument is not used.
   */
  override fun computeDrawEntities(snapshot: DiagramSnapshot): List<DrawEntity> = pipeline.entities()
  override fun reset() { pipeline.clear() }

  override fun bindState(overrides: StyleOverrides) {
    super.bindState(overrides)
  }

  override fun bindOptions(options: Map<String, String>) {
    super.bindOptions(options)
  }
}
