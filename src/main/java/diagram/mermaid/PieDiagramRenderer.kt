/*
 * Turns pie data into draw entities for a Mermaid pie chart. render hands each batch set to a
 * DiagramPipeline, which is wired to a PieStore for incoming lines, to PieLayouter for layout, and
 * to renderEntities for drawing. renderEntities places the pie below the title box, draws one
 * wedge per slice clockwise from twelve o'clock, then a legend row per slice with a swatch, label
 * and value, and a faint canvas border. Each wedge is a path from the center along an arc built
 * from cubic Bezier pieces of at most a quarter turn. Slice colors cycle through the theme palette
 * by index, so a wedge and its legend swatch match.
 */
package diagram.mermaid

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
import ir.NodeId
import ir.NodeLabel
import ir.PieData
import batch.BatchItem
import text.TextMeasurer
import config.RenderConfig
import layout.LaidOutDiagram
import app.palette.PaletteFactory
import app.palette.ResolvedPieColors
import pielayout.PieLayouter
import stores.PieStore
import app.textcache.DrawEntity
import app.diagram.keys.DiagramRegistry
import app.api.DiagramSnapshot
import app.api.PipelineAdvance
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tan

/**
 * Mermaid pie renderer — draws slice wedges, the title and a legend.
 *
 * @param measurer Measurer for label sizing.
 * @param config   Render configuration for theme colors.
 */
class PieDiagramRenderer(private val measurer: TextMeasurer, config: RenderConfig) : DiagramRenderer {

  private val store = PieStore()
  private val theme: ResolvedPieColors = PaletteFactory.buildPieColors(config)
  private val layouter = PieLayouter(measurer)

  /**
   * The store feeds accepted lines into snapshots, the layouter sizes them, and renderEntities
   * draws the result; computeDrawEntities and reset also go through this same pipeline.
   */
  private val pipeline = DiagramPipeline(
    acceptLine = { items -> store.acceptLine(items) },
    snapshot = store::snapshot,
    diagnostics = store::diagnosticsSnapshot,
    layout = { input, m, opts -> layouter.layout(input, m, opts) },
    renderEntities = ::renderEntities,
  )

  private val titleStyle = Font(family = "sans-serif", size = 14f, weight = 600)
  private val labelStyle = Font(family = "sans-serif", size = 12f)

  override fun render(
    snapshot: DiagramSnapshot,
    batches: List<List<BatchItem>>,
    seq: Long,
    isFinal: Boolean,
  ): PipelineAdvance = pipeline.layoutBatch(snapshot, batches, seq, isFinal)

  /**
   * Only the title and legend positions come from the laid-out boxes; the pie's radius (120) and
   * left padding (20) are fixed here.
   */
  private fun renderEntities(pie: PieData, laidOut: LaidOutDiagram): List<DrawEntity> {
    val builder = DiagramRegistry.builder("mermaid", pie, laidOut)

    val padding = 20f
    val pieRadius = 120f
    // Without a title box the pie starts at the padding. With a title box whose bottom is 30,
    // titleBottom is 40 and the center sits at (140, 160).
    val titleBottom = laidOut.nodeBoxes[NodeId("pie:title")]?.let { it.bottom + 10f } ?: padding
    val centerX = padding + pieRadius
    val centerY = titleBottom + pieRadius

    // Compute total for relative scaling
    val total = pie.slices.sumOf { it.value }.takeIf { it > 0 } ?: 1.0

    // Starting at -π/2 puts the first edge straight up from the center, since sin(-π/2) = -1 gives
    // y = centerY - radius; increasing angles then run clockwise with y growing downward.
    var startAngle = -PI / 2
    val strokeStyle = StrokeStyle(width = 1f)

    // ── Title ───────────────────────────────────────────────────────────
    laidOut.nodeBoxes[NodeId("pie:title")]?.let { rect ->
      pie.title?.takeIf { it.isNotBlank() }?.let { title ->
        builder.add(DrawCommand.TextElement(
text = title,
          position = Point(rect.left, rect.top),
          font = titleStyle,
          color = theme.titleText(),
          align = TextAlign.START,
          baseline = TextBaseline.TOP,
          zIndex = 10,
)
)
      }
    }

    // ── Slices ──────────────────────────────────────────────────────────
    pie.slices.forEachIndexed { idx, slice ->
      val sweep = slice.value / total * 2.0 * PI
      // Sweeps are shares of the total: values 30 and 10 give a total of 40, so the first wedge
      // runs from -π/2 to π and the second ends at 3π/2, closing the circle. A non-positive sum
      // falls back to 1, which keeps the division finite.
      val endAngle = startAngle + sweep
      // Colors repeat once slices outnumber the palette: with 5 colors, slice 6 takes color 1.
      val color = theme.slices()[idx % theme.slices().size]
      val shape = buildSlice(Point(centerX, centerY), pieRadius, startAngle, endAngle)

      // The same shape is added twice, once filled with the slice color at z 1 and once stroked in
      // the border color at z 2, so every outline sits above all the fills.
      builder.add(DrawCommand.ArrowElement(shape, color, zIndex = 1))
      builder.add(DrawCommand.PathElement(shape, strokeStyle, theme.border(), zIndex = 2))
      startAngle = endAngle
    }

    // ── Legend ───────────────────────────────────────────────────────────
    pie.slices.forEachIndexed { idx, slice ->
      val rect = laidOut.nodeBoxes[NodeId("pie:legend:$idx")] ?: return@forEachIndexed
      val centerY = (rect.top + rect.bottom) / 2f

      // Color swatch
      val swatchRect = Rect(
        rect.left, rect.top + 3f,
        rect.left + 14f, rect.bottom - 3f,
)
      // Uses the same modulo rule as the wedges so that each swatch matches its slice.
      val color = theme.slices()[idx % theme.slices().size]
      builder.add(DrawCommand.BoxElement(
rect = swatchRect,
        color = color,
        cornerRadius = 3f,
        zIndex = 5,
)
      )
      builder.add(DrawCommand.BorderOp(
rect = swatchRect,
        style = StrokeStyle.default(),
        color = theme.border(),
        cornerRadius = 3f,
        zIndex = 6,
)
      )

      // Slice label
      val labelText = (slice.label as? NodeLabel.TextLabel)?.text ?: "slice$idx"
      // A label that is not a text label falls back to "slice" plus the index, for example
      // "slice2".
      builder.add(DrawCommand.TextElement(
text = labelText,
        position = Point(swatchRect.right + 8f, centerY),
        font = labelStyle,
        color = theme.legendText(),
        align = TextAlign.START,
        baseline = TextBaseline.MIDDLE,
        zIndex = 7,
)
      )

      // Value
      val valText = if (slice.value % 1.0 == 0.0) slice.value.toInt().toString() else slice.value.toString()
      // Whole values print without a decimal part, so 42.0 shows as "42" while 2.5 stays "2.5".
      builder.add(DrawCommand.TextElement(
text = valText,
        position = Point(rect.right, centerY),
        font = labelStyle,
        color = theme.legendText(),
        align = TextAlign.END,
        baseline = TextBaseline.MIDDLE,
        zIndex = 7,
)
      )
    }

    // Border on canvas
    builder.add(DrawCommand.BorderOp(
rect = Rect(Point(0f, 0f), laidOut.bounds.size),
      style = StrokeStyle.default(),
      color = Color.argb(0x1A, theme.border().red, theme.border().green, theme.border().blue),
      cornerRadius = 0f,
      zIndex = 0,
)
    )

    return builder.build()
  }

  /**
   * The wedge goes center, straight out to the arc start, along the arc, then closes back to the
   * center.
   */
  private fun buildSlice(center: Point, radius: Float, startRad: Double, endRad: Double): PathShape {
    val segments = mutableListOf<PathSegment>()
    segments += PathSegment.MoveTo(center)
    segments += PathSegment.LineTo(pointOnArc(center, radius, startRad))
    appendArc(segments, center, radius, startRad, endRad)
    segments += PathSegment.ClosePath
    return PathShape(segments)
  }

  /**
   * An angle of 0 gives the point radius units to the right of the center.
   */
  private fun pointOnArc(center: Point, radius: Float, angle: Double): Point = Point(
    x = (center.x + radius * cos(angle)).toFloat(),
    y = (center.y + radius * sin(angle)).toFloat(),
)

  /** Approximate a circular arc using cubic Bezier segments (at most 1/4 circle each). */
  private fun appendArc(
    segments: MutableList<PathSegment>,
    center: Point,
    radius: Float,
    startRad: Double,
    endRad: Double,
  ) {
    // The arc is cut into pieces of at most π/2, and the remainder is recomputed from endRad after
    // each step. A sweep of 3π/2 becomes three quarter-turn curves, and a sweep of 2.0 becomes π/2
    // plus about 0.429. The 1e-6 tolerance ends the loop without leaving a sliver.
    val maxQuarter = PI / 2.0
    val direction = if (endRad >= startRad) 1.0 else -1.0
    var remaining = endRad - startRad
    var cursor = startRad

    while (direction * remaining > 1e-6) {
      val step = direction * min(direction * remaining, maxQuarter)
      val next = cursor + step
      appendCurve(segments, center, radius, cursor, next)
      cursor = next
      remaining = endRad - cursor
    }
  }

  /**
   * Control points lie along the circle's tangents at both ends, at distance k·radius. For a
   * quarter turn, tan(π/8) ≈ 0.4142, so k ≈ 0.5523. The end tangent is negated so that the second
   * control point leads back toward the start.
   */
  private fun appendCurve(segments: MutableList<PathSegment>, center: Point, radius: Float, startRad: Double, endRad: Double) {
    // Cubic bezier approximation of an arc segment.
    val k = 4.0 / 3.0 * tan((endRad - startRad) / 4.0)
    val p0 = pointOnArc(center, radius, startRad)
    val p3 = pointOnArc(center, radius, endRad)

    val dx0 = (-sin(startRad) * k * radius).toFloat()
    val dy0 = (cos(startRad) * k * radius).toFloat()
    val dx1 = (sin(endRad) * k * radius).toFloat()
    val dy1 = (-cos(endRad) * k * radius).toFloat()

    val control1 = Point(p0.x + dx0, p0.y + dy0)
    val control2 = Point(p3.x + dx1, p3.y + dy1)
    segments += PathSegment.CubicTo(control1, control2, p3)
  }

  /**
   * Ignores the snapshot argument and returns whatever entities the pipeline currently holds.
   */
  public override fun computeDrawEntities(snapshot: DiagramSnapshot): List<DrawEntity> = pipeline.entities()
  override fun reset() { pipeline.clear(); }

  override fun bindState(overrides: StyleOverrides) {
    super.bindState(overrides)
  }

  override fun bindOptions(options: Map<String, String>) {
    super.bindOptions(options)
  }
}
