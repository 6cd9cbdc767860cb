package diagram.mermaid

import batch.BatchItem
import batch.BatchResult
import config.RenderConfig
import draw.Color
import draw.DrawCommand
import draw.Font
import draw.PathSegment
import draw.PathShape
import draw.Point
import draw.Rect
import draw.StrokeStyle
import draw.TextAlign
import draw.TextBaseline
import diagram.layout.state.StateLayoutEngine
import ir.NodeId
import ir.NodeLabel
import ir.NodeStyle
import ir.StateIR
import ir.StateKind
import layout.LaidOutDiagram
import layout.RouteKind
import options.LayoutOptions
import app.api.DiagramSnapshot
import app.api.PipelineAdvance
import app.palette.PaletteFactory
import app.textcache.DiagramKeys
import app.textcache.DrawEntity
import state.StateProvider
import text.TextMeasurer
import kotlin.math.sqrt

/**
 * Turns parsed state-diagram data into keyed draw entities through a DiagramPipeline: batches go
 * to the state provider, the layout engine positions the snapshot, withStamp sets the revision,
 * and renderState emits the drawing; render and computeDrawEntities only forward to that pipeline.
 */
class StateDiagramRenderer(
  private val textMeasurer: TextMeasurer,
  renderConfig: RenderConfig,
) : DiagramRenderer {

  /**
   * Owns the parsed states, transitions, notes and style overrides; the pipeline reads its
   * snapshot and diagnostics, and collectStyles reads its snapshot again when rendering.
   */
  private val stateProvider = StateProvider()
  private val theme = PaletteFactory.buildMermaidStateColors(renderConfig)
  private val layoutEngine = StateLayoutEngine(textMeasurer)
  /**
   * The scope's apply function is keepState, which returns the snapshot untouched, so the
   * overrides take effect only through resolveStyle calls in collectStyles.
   */
  private val styleScope = ScopedResolver(::keepState)

  /**
   * The first three arguments are positional: batch intake, then the state snapshot and
   * diagnostics suppliers.
   */
  private val pipeline = DiagramPipeline(
    ::acceptBatch,
    stateProvider::snapshot,
    stateProvider::diagnosticsSnapshot,
    layout = layoutEngine::layout,
    renderEntities = ::renderState,
    layoutOptions = ::layoutOptions,
    postLayout = ::withStamp,
  )

  // The parser fills its style overrides from classDef, class, ::: and style lines.
  init { bindState(stateProvider.styles) }

  /**
   * Replaces the scope that collectStyles resolves against; init binds the provider's own
   * overrides, so a later call switches every style lookup to the new overrides.
   */
  override fun bindState(overrides: StyleOverrides) { styleScope.setScope(overrides) }
  override fun bindOptions(options: Map<String, String>) { super.bindOptions(options) }
  /**
   * isFinal reaches layoutOptions, where it selects a full layout instead of an incremental one.
   */
  override fun render(snapshot: DiagramSnapshot, batches: List<List<BatchItem>>, seq: Long, isFinal: Boolean): PipelineAdvance = pipeline.layoutBatch(snapshot, batches, seq, isFinal)
  override fun reset() { pipeline.clear() }
  /**
   * The snapshot argument is not read; the entities come from the pipeline's last render.
   */
  override fun computeDrawEntities(snapshot: DiagramSnapshot): List<DrawEntity> = pipeline.entities()

  /**
   * Emits entities in a fixed order: composite containers, then the other states, then notes, then
   * transitions. Each state id yields at most one node entity, because the second pass adds
   * nothing for composites. Nodes without a layout box are skipped.
   */
  private fun renderState(
    state: StateIR,
    layout: LaidOutDiagram,
  ): List<DrawEntity> {
    val entities = ArrayList<DrawEntity>()

    // Color shortcuts from palette
    val stateFill = theme.stateFill
    val stateStroke = theme.stateStroke
    val compositeFill = theme.compositeFill
    val compositeStroke = theme.compositeStroke
    val textColor = theme.text
    val edgeColor = theme.edge
    val noteFill = theme.noteFill
    val noteStroke = theme.noteStroke
    val pseudoFill = theme.pseudoFill
    // Width 1.5 is the fallback when a style override gives no stroke width, and it is used for
    // pseudo-states, notes and edges.
    val defaultStroke = StrokeStyle(width = 1.5f)
    val thickStroke = StrokeStyle(width = 4f)
    val stateFont = Font("sans-serif", 12f)
    val smallFont = Font("sans-serif", 10f)
    val pseudoFont = Font("sans-serif", 11f)

    val statesById = state.states.associateBy { NodeId(it.id) }

    // Collect style overrides from state nodes
    val nodeStyleMap = collectStyles()

    // Composite states — drawn first, behind the other nodes
    state.states.forEach { stateNode ->
      if (stateNode.kind == StateKind.COMPOSITE) {
        // A composite with no laid-out box draws nothing.
        val bounds = layout.nodeBoxes[NodeId(stateNode.id)] ?: return@forEach
        val commands = ArrayList<DrawCommand>(3)
        val stateStyle = nodeStyleMap[NodeId(stateNode.id)]
        // Override colors are rebuilt from their argb value; without an override the composite
        // palette colors apply.
        val fill = stateStyle?.fill?.let { Color(it.argb) } ?: compositeFill
        val stroke = stateStyle?.stroke?.let { Color(it.argb) } ?: compositeStroke
        val strokeW = stateStyle?.strokeWidth ?: defaultStroke.width
        // Z-indices 0 to 2 keep the container, its border and its title under edges (3), nodes (4
        // to 6) and notes (7 to 9).
        commands.add(DrawCommand.BoxElement(bounds, fill, cornerRadius = 8f, zIndex = 0))
        commands.add(DrawCommand.BorderOp(bounds, StrokeStyle(strokeW), stroke, cornerRadius = 8f, zIndex = 1))
        // The label falls back to the name, and an empty result draws no title; the title is
        // placed top-left, inset by 8 and 4, so it sits in the header instead of over the child
        // states.
        val lbl = stateNode.label ?: stateNode.name
        if (lbl.isNotEmpty()) {
          commands.add(
            DrawCommand.TextElement(
              text = lbl, position = Point(bounds.left + 8f, bounds.top + 4f), font = stateFont,
              color = stateStyle?.textColor?.let { Color(it.argb) } ?: textColor, align = TextAlign.START, baseline = TextBaseline.TOP,
              zIndex = 2,
            )
          )
        }
        // Uses the same node key the second pass would use, and that pass leaves the composite's
        // command list empty, so no duplicate entity is added.
        entities.add(DrawEntity(DiagramKeys.nodeKey("mermaid", stateNode.id), commands))
      }
    }

    // States — dispatch on state node kind
    state.states.forEach { stateNode ->
      val bounds = layout.nodeBoxes[NodeId(stateNode.id)] ?: return@forEach
      val commands = ArrayList<DrawCommand>(4)
      when (stateNode.kind) {
        StateKind.INITIAL -> {
          // Filled circle: solid dot
          val size = bounds.right - bounds.left
          // A corner radius of half the width gives a circle only when the box is square, for
          // example a 20-wide box with radius 10.
          commands.add(DrawCommand.BoxElement(bounds, pseudoFill, cornerRadius = size / 2f, zIndex = 4))
        }
        StateKind.FINAL -> {
          // Bullseye: circle stroke + inner filled circle
          val size = bounds.right - bounds.left
          // The outer ring is stroked only; the inner dot is inset by 4 on each side, so a 20-wide
          // box gets a 12-wide dot with radius 6, and a box 8 or less wide gives a dot of zero or
          // negative width.
          commands.add(DrawCommand.BorderOp(bounds, defaultStroke, pseudoFill, cornerRadius = size / 2f, zIndex = 4))
          val inset = 4f
          val inner = Rect(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset)
          val innerSize = inner.right - inner.left
          commands.add(DrawCommand.BoxElement(inner, pseudoFill, cornerRadius = innerSize / 2f, zIndex = 5))
        }
        StateKind.COMPOSITE -> {} // handled as container above
        StateKind.CHOICE -> {
          // Diamond: closed path through the four edge midpoints
          val cx = (bounds.left + bounds.right) / 2f
          val cy = (bounds.top + bounds.bottom) / 2f
          val diamond = PathShape(
            listOf(
              PathSegment.MoveTo(Point(cx, bounds.top)),
              PathSegment.LineTo(Point(bounds.right, cy)),
              PathSegment.LineTo(Point(cx, bounds.bottom)),
              PathSegment.LineTo(Point(bounds.left, cy)),
              PathSegment.ClosePath,
            )
          )
          // The diamond is filled with stateFill at z 4, and then its outline is stroked above it
          // at z 5.
          commands.add(DrawCommand.ArrowElement(diamond, stateFill, zIndex = 4))
          commands.add(DrawCommand.PathElement(diamond, defaultStroke, stateStroke, zIndex = 5))
        }
        StateKind.FORK,
        StateKind.JOIN,
        -> {
          // Fork/Join: filled solid bar
          commands.add(DrawCommand.BoxElement(bounds, pseudoFill, cornerRadius = 2f, zIndex = 4))
        }
        StateKind.HISTORY,
        StateKind.DEEP_HISTORY,
        -> {
          // History: H, or H* for deep history
          val size = bounds.right - bounds.left
          // The circle is filled and stroked, and the letter is centred above both at z 6.
          commands.add(DrawCommand.BoxElement(bounds, stateFill, cornerRadius = size / 2f, zIndex = 4))
          commands.add(DrawCommand.BorderOp(bounds, defaultStroke, stateStroke, cornerRadius = size / 2f, zIndex = 5))
          val text = if (stateNode.kind == StateKind.DEEP_HISTORY) "H*" else "H"
          commands.add(
            DrawCommand.TextElement(
              text = text, position = Point((bounds.left + bounds.right) / 2f, (bounds.top + bounds.bottom) / 2f),
              font = pseudoFont, color = textColor,
              align = TextAlign.CENTER, baseline = TextBaseline.MIDDLE, zIndex = 6,
            )
          )
        }
        StateKind.SIMPLE -> {
          // Simple state: rounded rect
          val stateStyle = nodeStyleMap[NodeId(stateNode.id)]
          val sFill = stateStyle?.fill?.let { Color(it.argb) } ?: stateFill
          val sStroke = stateStyle?.stroke?.let { Color(it.argb) } ?: stateStroke
          val sWidth = stateStyle?.strokeWidth ?: defaultStroke.width
          commands.add(DrawCommand.BoxElement(bounds, sFill, cornerRadius = 8f, zIndex = 4))
          commands.add(DrawCommand.BorderOp(bounds, StrokeStyle(sWidth), sStroke, cornerRadius = 8f, zIndex = 5))
          val label = stateNode.label ?: stateNode.name
          if (label.isNotEmpty()) {
            commands.add(
              DrawCommand.TextElement(
                text = label, position = Point((bounds.left + bounds.right) / 2f, (bounds.top + bounds.bottom) / 2f),
                font = stateFont, color = stateStyle?.textColor?.let { Color(it.argb) } ?: textColor,
                align = TextAlign.CENTER, baseline = TextBaseline.MIDDLE, zIndex = 6,
              )
            )
          }
        }
      }
      // Composite states reach here with no commands and are skipped.
      if (commands.isNotEmpty()) {
        entities.add(DrawEntity(DiagramKeys.nodeKey("mermaid", stateNode.id), commands))
      }
    }

    // Notes
    layout.clusterBoxes.forEach { (noteId, bounds) ->
      val nid = noteId.value
      // Only cluster boxes named "note#<n>" are notes, where n indexes state.notes, so "note#2"
      // draws notes[2]; other clusters, an index that does not parse and an index out of range are
      // skipped.
      if (!nid.startsWith("note#")) return@forEach
      val idx = nid.removePrefix("note#").toIntOrNull() ?: return@forEach
      val note = state.notes.getOrNull(idx) ?: return@forEach
      val commands = ArrayList<DrawCommand>(3)
      commands.add(DrawCommand.BoxElement(bounds, noteFill, cornerRadius = 4f, zIndex = 7))
      commands.add(DrawCommand.BorderOp(bounds, defaultStroke, noteStroke, cornerRadius = 4f, zIndex = 8))
      // Only text labels produce text; any other label kind leaves the note as an empty box.
      val noteText = (note.label as? NodeLabel.TextLabel)?.text.orEmpty()
      if (noteText.isNotEmpty()) {
        commands.add(
          DrawCommand.TextElement(
            text = noteText, position = Point((bounds.left + bounds.right) / 2f, (bounds.top + bounds.bottom) / 2f),
            font = stateFont, color = textColor, maxWidth = bounds.right - bounds.left - 8f,
            align = TextAlign.CENTER, baseline = TextBaseline.MIDDLE, zIndex = 9,
          )
        )
      }
      entities.add(DrawEntity(DiagramKeys.decorationKey("mermaid", "note", nid), commands))
    }

    // Transitions
    layout.edgeLayouts.forEachIndexed { index, edge ->
      val transition = state.transitions.getOrNull(index) ?: return@forEachIndexed
      // A route with fewer than two points draws nothing.
      val points = edge.points.takeIf { it.size >= 2 } ?: return@forEachIndexed
      val startPt = points.first()
      val endPt = points.last()

      // A spline is drawn curved only when it has 1 + 3k points with k ≥ 1; with 7 points that
      // gives two cubic segments. Any other spline, and any non-spline route, is drawn as one
      // straight line from the first point to the last, and the intermediate points are dropped.
      val curved = edge.kind == RouteKind.Spline && points.size >= 4 && (points.size - 1) % 3 == 0
      val shape = if (curved) {
        val segments = ArrayList<PathSegment>(1 + (points.size - 1) / 3)
        segments.add(PathSegment.MoveTo(points[0]))
        var i = 1
        // The condition keeps each control-point triple inside the list: with 7 points i takes the
        // values 1 and 4, then stops at 7.
        while (i + 2 <= points.size - 1) {
          segments.add(PathSegment.CubicTo(points[i], points[i + 1], points[i + 2]))
          i += 3
        }
        PathShape(segments)
      } else {
        PathShape(listOf(PathSegment.MoveTo(startPt), PathSegment.LineTo(endPt)))
      }

      val commands = ArrayList<DrawCommand>(3)
      // z 3 draws the edge above composite containers but under state shapes, so edges that meet a
      // node are covered by its box.
      commands.add(DrawCommand.PathElement(shape, defaultStroke, edgeColor, zIndex = 3))

      // For a spline the last control point sets the arrow direction, so the head follows the
      // curve's final tangent. For a route drawn straight the whole start-to-end line is used.
      val beforeEnd = if (curved) points[points.size - 2] else startPt
      commands.add(arrowHead(beforeEnd, endPt, edgeColor))

      val edgeLabel = (transition.label as? NodeLabel.TextLabel)?.text.orEmpty()
      if (edgeLabel.isNotEmpty()) {
        // The label sits at t = 0.5 on the first cubic segment only, not at the midpoint of the
        // full path. With several segments it lands near the start of the edge; a route drawn
        // straight takes the line's middle.
        val labelPos: Pair<Float, Float> = if (curved) {
          // At t = 0.5 the Bernstein weights are 0.125, 0.375, 0.375 and 0.125; for x values 0, 0,
          // 30 and 30 the label x is 0.375·30 + 0.125·30 = 15.
          val p0 = points[0]; val p1 = points[1]; val p2 = points[2]; val p3 = points[3]
          val t = 0.5f
          val mt = 1f - t
          Pair(
            mt * mt * mt * p0.x + 3f * mt * mt * t * p1.x + 3f * mt * t * t * p2.x + t * t * t * p3.x,
            mt * mt * mt * p0.y + 3f * mt * mt * t * p1.y + 3f * mt * t * t * p2.y + t * t * t * p3.y,
          )
        } else {
          Pair((startPt.x + endPt.x) / 2f, (startPt.y + endPt.y) / 2f)
        }
        commands.add(
          DrawCommand.TextElement(
            text = edgeLabel, position = Point(labelPos.first, labelPos.second - 4f),
            font = smallFont, color = textColor, align = TextAlign.CENTER, baseline = TextBaseline.BOTTOM, zIndex = 9,
          )
        )
      }
      // The key carries the index, so parallel transitions between the same two states still get
      // distinct keys.
      entities.add(DrawEntity(DiagramKeys.edgeKey("mermaid", transition.from, transition.to, index), commands))
    }
    return entities
  }

  /**
   * The result of applying the batch to the provider goes straight back to the pipeline.
   */
  private fun acceptBatch(
    batch: List<BatchItem>,
  ): BatchResult = stateProvider.applyBatch(batch)

  private fun collectStyles(): Map<NodeId, NodeStyle> {
    val map = HashMap<NodeId, NodeStyle>()
    // Resolves against the provider's current snapshot instead of the state passed to renderState,
    // and only states with a non-null resolved style get an entry.
    stateProvider.snapshot().states.forEach { stateNode ->
      val style = styleScope.resolveStyle(stateNode.id)
      if (style != null) map[NodeId(stateNode.id)] = style
    }
    return map
  }

  /**
   * Draws an open V-shaped head, 8 units long and 8 wide, that ends at the tip. For from (0,0) to
   * (10,0) the unit direction is (1,0), the base is (2,0), and the wings are (2,4) and (2,-4).
   */
  private fun arrowHead(
    from: Point,
    to: Point,
    color: Color,
  ): DrawCommand {
    val ddx = to.x - from.x
    val ddy = to.y - from.y
    val len = sqrt(ddx * ddx + ddy * ddy)
    // The negated comparison also sends a NaN length to the dot branch, because a comparison with
    // NaN is always false.
    if (!(len > 0.0001f)) {
      // Zero-length: use a dot
      val path = PathShape(listOf(PathSegment.MoveTo(to), PathSegment.LineTo(to)))
      return DrawCommand.PathElement(path, StrokeStyle(1f), color, zIndex = 4)
    }
    val nx = ddx / len; val ny = ddy / len
    val arrowLen = 8f
    val bx = to.x - nx * arrowLen; val by = to.y - ny * arrowLen
    val ax = bx + (-ny) * arrowLen * 0.5f
    val ay = by + nx * arrowLen * 0.5f
    val cx = bx - (-ny) * arrowLen * 0.5f
    val cy = by - nx * arrowLen * 0.5f
    val path = PathShape(listOf(PathSegment.MoveTo(Point(ax, ay)), PathSegment.LineTo(to), PathSegment.LineTo(Point(cx, cy))))
    return DrawCommand.PathElement(path, StrokeStyle(1.5f), color, zIndex = 4)
  }

  /**
   * Only the revision is replaced. The rest of the laid-out diagram is copied unchanged.
   */
  private fun withStamp(state: StateIR, layout: LaidOutDiagram, seq: Long): LaidOutDiagram = layout.copy(revision = seq)

  /**
   * The final turn (isFinal) is laid out in full; the turns before it are incremental.
   */
  private fun layoutOptions(snapshot: StateIR, isFinal: Boolean): LayoutOptions = LayoutOptions(
    direction = snapshot.settings.direction,
    incremental = !isFinal,
    isFinal = isFinal,
  )

  /**
   * The snapshot comes back as given: the overrides are not applied to the state IR, and styles
   * are resolved per state in collectStyles.
   */
  private fun keepState(snapshot: StateIR, overrides: StyleOverrides): StateIR = snapshot
}
