/*
 * Turns a state-diagram IR and its laid-out geometry into a list of draw commands. Text and
 * boolean blocks go into the IR store, and `createLayout` hands the snapshot to `layoutEngine`,
 * which builds the IR, lays it out and calls `renderState` on the result. `renderState` resolves a
 * style palette, then paints in layers: composite frames, region separators, leaf and pseudo
 * states, notes, and last the transitions with their arrow heads and labels. The z-index on each
 * command keeps the layers in order. The mutable `skinParams` and `paletteCache` fields are shared
 * between renders, so the palette is only rebuilt when the IR's skin parameters change.
 */
package diagram.render

import app.api.DiagramSnapshot
import app.api.RenderedSubPipelineState
import app.palette.PaletteFactory
import app.palette.ResolvedPlantUmlStateColors
import app.textcache.DrawEntity
import config.RenderConfig
import ir.NodeId
import ir.NodeLabel.TextLabel
import ir.Rgb
import ir.StateEntry
import ir.StateIR
import ir.StateKind
import ir.StateNote
import ir.StateTransition
import options.LayoutOptions
import batch.BatchResult
import draw.Color
import draw.DrawCommand
import draw.DrawCommand.ArrowElement
import draw.DrawCommand.BorderOp
import draw.DrawCommand.BoxElement
import draw.DrawCommand.PathElement
import draw.DrawCommand.TextElement
import draw.Font
import draw.PathSegment
import draw.PathSegment.ClosePath
import draw.PathSegment.CubicTo
import draw.PathSegment.LineTo
import draw.PathSegment.MoveTo
import draw.PathShape
import draw.Point
import draw.Rect
import draw.StrokeStyle
import draw.TextAlign
import draw.TextBaseline
import layout.LaidOutDiagram
import layout.RouteKind
import diagram.layout.state.StateLayoutEngine
import diagram.parser.state.StateIrStore
import app.diagram.keys.DiagramRegistry
import text.TextMeasurer
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Renders state diagrams through the `StructElementFactory` entry points, using `textMeasurer` for
 * layout and `config` for the theme fallbacks.
 */
public class StateDiagramRenderer(
    private val textMeasurer: TextMeasurer,
    config: RenderConfig,
) : StructElementFactory {
    /**
     * Collects the blocks passed to `createTextBlock` and `createBooleanBlock` and supplies the
     * snapshots and diagnostics that `layoutEngine` reads.
     */
    private val irStore: StateIrStore = StateIrStore()
    /**
     * Theme colors used whenever a skin parameter is absent or cannot be parsed into a color.
     */
    private val themeColors: ResolvedPlantUmlStateColors = PaletteFactory.buildPlantUmlStateColors(config)
    /**
     * One shadow color is shared by every shadowed shape, whether state, pseudo state, composite
     * or note.
     */
    private val shadowColor: Color = StyleParser.withTintAlpha(config.theme.shadowColor)
    /**
     * Skin parameters the current `paletteCache` was built from; `paletteFor` compares against
     * this to decide whether to rebuild.
     */
    private var skinParams: Map<String, String> = emptyMap()
    /**
     * Starts as the palette for an empty map, so an IR with no skin parameters reuses it without a
     * rebuild.
     */
    private var paletteCache: StatePalette = paletteFrom(emptyMap())
    private val stateLayout: StateLayoutEngine = StateLayoutEngine(textMeasurer)
    /**
     * Options keep the IR's direction; the final pass is laid out in full and the passes before it
     * incrementally.
     */
    private val layoutEngine: LayoutEngine<StateIR> = LayoutEngine(
        irStore::snapshot,
        irStore::diagnosticsSnapshot,
        stateLayout::layout,
        ::renderState,
        { ir, isFinal ->
            LayoutOptions(direction = ir.settings.direction, incremental = !isFinal, isFinal = isFinal)
        },
    )

    /**
     * Forwards to the IR store; the returned `BatchResult` comes straight from it.
     */
    override fun createTextBlock(text: String): BatchResult = irStore.createTextBlock(text)

    override fun createBooleanBlock(isFinal: Boolean): BatchResult = irStore.createBooleanBlock(isFinal)

    /**
     * The engine drives the snapshot → IR → layout → `renderState` pipeline for this sequence
     * number.
     */
    override fun createLayout(snapshot: DiagramSnapshot, seq: Long, isFinal: Boolean): RenderedSubPipelineState = layoutEngine.render(snapshot, seq, isFinal)

    /**
     * Paints one laid-out diagram. States and notes with no box in `laidOut` are skipped, and so
     * are transitions without a matching edge layout.
     */
    private fun renderState(ir: StateIR, laidOut: LaidOutDiagram): List<DrawEntity> {
        val commands: DiagramRegistry.DiagramBuilder = PlantUmlExporter.builder(ir, laidOut)
        val palette: StatePalette = paletteFor(ir)
        val stateFill: Color = Color(palette.stateFill?.argb ?: themeColors.stateFill)
        val stateStroke: Color = Color(palette.stateStroke?.argb ?: themeColors.stateStroke)
        // Composites fall back to the state skin parameters before the theme, so setting only a
        // state fill also tints composites.
        val compositeFill: Color = Color(palette.compositeFill?.argb ?: palette.stateFill?.argb ?: themeColors.compositeFill)
        val compositeStroke: Color = Color(palette.compositeStroke?.argb ?: palette.stateStroke?.argb ?: themeColors.compositeStroke)
        val stateText: Color = Color(palette.stateText?.argb ?: themeColors.stateText)
        val edgeColor: Color = Color(palette.edgeColor?.argb ?: themeColors.edgeColor)
        val noteFill: Color = Color(palette.noteFill?.argb ?: themeColors.noteFill)
        val noteStroke: Color = Color(palette.noteStroke?.argb ?: themeColors.noteStroke)
        // Note text falls back to the state text color, and only then to the theme.
        val noteText: Color = Color(palette.noteText?.argb ?: palette.stateText?.argb ?: themeColors.noteText)
        // Initial, final, fork and join shapes use the theme color only; no skin parameter
        // overrides it.
        val pseudoFill: Color = Color(themeColors.pseudoFill)
        val stateLineStyle: StrokeStyle = StrokeStyle(width = palette.stateLineThickness ?: 1.5F)
        val noteLineStyle: StrokeStyle = StrokeStyle(width = palette.noteLineThickness ?: 1.25F)
        val baseFont: Font = Font(family = "sans-serif", size = 12.0F)
        // Starts from 12 pt sans-serif and applies the state font name and size when they are
        // present.
        val stateFont: Font = StyleParser.withFontSize(baseFont, palette.stateFontName, palette.stateFontSize?.toString())
        // Built on `stateFont` rather than `baseFont`, so notes inherit the state font unless the
        // note keys override it.
        val noteFont: Font = StyleParser.withFontSize(stateFont, palette.noteFontName, palette.noteFontSize?.toString())
        // Two points smaller than the state font, with a floor of 10: 12 → 10, 14 → 12, 11 → 10.
        val edgeFont: Font = stateFont.copy(size = maxOf(stateFont.size - 2.0F, 10.0F))
        // One point smaller, with a floor of 11: 12 → 11, 16 → 15.
        val historyFont: Font = stateFont.copy(size = maxOf(stateFont.size - 1.0F, 11.0F))
        // First pass, composites only, at z 0–2, so their frames sit under the separators (z 3)
        // and the child states (z 4 and up).
        for (state in ir.states) {
            if (state.kind != StateKind.COMPOSITE) {
                continue
            }
            // Region markers are composite children that are never framed; `addRegionSeparators`
            // divides them with lines instead.
            if (isRegionMarker(state)) {
                continue
            }
            val box: Rect = laidOut.nodeBoxes.get(NodeId(state.id)) ?: continue
            if (palette.stateShadowing == true) {
                // The shadow is the same box moved 4 right and 4 down, and is added before the
                // fill at the same z so the fill covers it.
                commands.add(BoxElement(rect = StyleParser.offsetRect(rect = box, dx = 4.0F, dy = 4.0F), color = shadowColor, cornerRadius = 8.0F, zIndex = 0))
            }
            commands.add(BoxElement(rect = box, color = compositeFill, cornerRadius = 8.0F, zIndex = 0))
            commands.add(BorderOp(rect = box, style = stateLineStyle, color = compositeStroke, cornerRadius = 8.0F, zIndex = 1))
            val labelText: String = state.label ?: state.name
            // The composite's name sits in its top-left corner, 8 in and 4 down, in the stroke
            // color rather than the text color.
            if (labelText.length > 0) {
                commands.add(
                    TextElement(
                        text = labelText,
                        position = Point(x = box.left + 8.0F, y = box.top + 4.0F),
                        font = stateFont,
                        color = compositeStroke,
                        align = TextAlign.START,
                        baseline = TextBaseline.TOP,
                        zIndex = 2,
                    )
                )
            }
        }
        // Separators go in after all the frames and before the leaf states.
        addRegionSeparators(ir, laidOut, compositeStroke, stateLineStyle.width, commands)
        // Second pass draws every non-composite kind.
        for (state in ir.states) {
            val box: Rect = laidOut.nodeBoxes.get(NodeId(state.id)) ?: continue
            when (state.kind) {
                StateKind.COMPOSITE -> {
                    // Composites were already painted in the first pass.
                    continue
                }
                StateKind.SIMPLE -> {
                    if (palette.stateShadowing == true) {
                        commands.add(BoxElement(rect = StyleParser.offsetRect(rect = box, dx = 4.0F, dy = 4.0F), color = shadowColor, cornerRadius = 8.0F, zIndex = 4))
                    }
                    commands.add(BoxElement(rect = box, color = stateFill, cornerRadius = 8.0F, zIndex = 4))
                    commands.add(BorderOp(rect = box, style = stateLineStyle, color = stateStroke, cornerRadius = 8.0F, zIndex = 5))
                    val text: String = state.label ?: state.name
                    if (text.length > 0) {
                        commands.add(
                            TextElement(
                                text = text,
                                position = Point(x = (box.left + box.right) / 2.0F, y = (box.top + box.bottom) / 2.0F),
                                font = stateFont,
                                color = stateText,
                                align = TextAlign.CENTER,
                                baseline = TextBaseline.MIDDLE,
                                zIndex = 6,
                            )
                        )
                    }
                }
                StateKind.INITIAL -> {
                    // The corner radius is half the box width, so a square box becomes a filled
                    // circle.
                    val size: Float = box.right - box.left
                    if (palette.stateShadowing == true) {
                        commands.add(BoxElement(rect = StyleParser.offsetRect(rect = box, dx = 4.0F, dy = 4.0F), color = shadowColor, cornerRadius = size / 2.0F, zIndex = 4))
                    }
                    commands.add(BoxElement(rect = box, color = pseudoFill, cornerRadius = size / 2.0F, zIndex = 4))
                }
                StateKind.FINAL -> {
                    val outerSize: Float = box.right - box.left
                    if (palette.stateShadowing == true) {
                        commands.add(BoxElement(rect = StyleParser.offsetRect(rect = box, dx = 4.0F, dy = 4.0F), color = shadowColor, cornerRadius = outerSize / 2.0F, zIndex = 4))
                    }
                    // The final state is a ring plus a disc inset by 4 on each side: a 20-wide box
                    // gives a 12-wide inner disc with radius 6.
                    commands.add(BorderOp(rect = box, style = stateLineStyle, color = pseudoFill, cornerRadius = outerSize / 2.0F, zIndex = 4))
                    val inner: Rect = Rect(box.left + 4.0F, box.top + 4.0F, box.right - 4.0F, box.bottom - 4.0F)
                    val innerSize: Float = inner.right - inner.left
                    commands.add(BoxElement(rect = inner, color = pseudoFill, cornerRadius = innerSize / 2.0F, zIndex = 5))
                }
                StateKind.CHOICE -> {
                    val midX: Float = (box.left + box.right) / 2.0F
                    val midY: Float = (box.top + box.bottom) / 2.0F
                    // The diamond joins the midpoints of the box's four sides.
                    val diamond: PathShape = PathShape(
                        segments = listOf<PathSegment>(
                            MoveTo(point = Point(x = midX, y = box.top)),
                            LineTo(point = Point(x = box.right, y = midY)),
                            LineTo(point = Point(x = midX, y = box.bottom)),
                            LineTo(point = Point(x = box.left, y = midY)),
                            ClosePath,
                        )
                    )
                    // The shadow diamond is every vertex shifted by (4, 4), added with the same
                    // element type as the diamond's fill below.
                    if (palette.stateShadowing == true) {
                        commands.add(
                            ArrowElement(
                                path = PathShape(
                                    segments = listOf<PathSegment>(
                                        MoveTo(point = Point(x = midX + 4.0F, y = box.top + 4.0F)),
                                        LineTo(point = Point(x = box.right + 4.0F, y = midY + 4.0F)),
                                        LineTo(point = Point(x = midX + 4.0F, y = box.bottom + 4.0F)),
                                        LineTo(point = Point(x = box.left + 4.0F, y = midY + 4.0F)),
                                        ClosePath,
                                    )
                                ),
                                color = shadowColor,
                                zIndex = 4,
                            )
                        )
                    }
                    // Fill at z 4, then the outline at z 5, so the stroke is drawn on top.
                    commands.add(ArrowElement(path = diamond, color = stateFill, zIndex = 4))
                    commands.add(PathElement(path = diamond, style = stateLineStyle, color = stateStroke, zIndex = 5))
                }
                // Fork and join bars are filled boxes with slightly rounded corners (radius 2).
                StateKind.FORK, StateKind.JOIN -> {
                    if (palette.stateShadowing == true) {
                        commands.add(BoxElement(rect = StyleParser.offsetRect(rect = box, dx = 4.0F, dy = 4.0F), color = shadowColor, cornerRadius = 2.0F, zIndex = 4))
                    }
                    commands.add(BoxElement(rect = box, color = pseudoFill, cornerRadius = 2.0F, zIndex = 4))
                }
                StateKind.HISTORY, StateKind.DEEP_HISTORY -> {
                    val size: Float = box.right - box.left
                    if (palette.stateShadowing == true) {
                        commands.add(BoxElement(rect = StyleParser.offsetRect(rect = box, dx = 4.0F, dy = 4.0F), color = shadowColor, cornerRadius = size / 2.0F, zIndex = 4))
                    }
                    commands.add(BoxElement(rect = box, color = stateFill, cornerRadius = size / 2.0F, zIndex = 4))
                    commands.add(BorderOp(rect = box, style = stateLineStyle, color = stateStroke, cornerRadius = size / 2.0F, zIndex = 5))
                    // Shallow history shows "H" and deep history "H*", centred in the circle.
                    commands.add(
                        TextElement(
                            text = if (state.kind == StateKind.DEEP_HISTORY) "H*" else "H",
                            position = Point(x = (box.left + box.right) / 2.0F, y = (box.top + box.bottom) / 2.0F),
                            font = historyFont,
                            color = stateText,
                            align = TextAlign.CENTER,
                            baseline = TextBaseline.MIDDLE,
                            zIndex = 6,
                        )
                    )
                }
            }
        }
        // Notes are found through cluster boxes keyed "note#<index>" into `ir.notes`, for example
        // "note#2" → `ir.notes[2]`. Other keys, non-numeric suffixes and out-of-range indexes are
        // skipped.
        for ((key, box) in laidOut.clusterBoxes) {
            val ref: String = key.value
            if (!ref.startsWith("note#")) {
                continue
            }
            val idx: Int = ref.removePrefix("note#").toIntOrNull() ?: continue
            val note: StateNote = ir.notes.getOrNull(idx) ?: continue
            if (palette.noteShadowing == true) {
                commands.add(BoxElement(rect = StyleParser.offsetRect(rect = box, dx = 4.0F, dy = 4.0F), color = shadowColor, cornerRadius = 4.0F, zIndex = 7))
            }
            commands.add(BoxElement(rect = box, color = noteFill, cornerRadius = 4.0F, zIndex = 7))
            commands.add(BorderOp(rect = box, style = noteLineStyle, color = noteStroke, cornerRadius = 4.0F, zIndex = 8))
            // A label that is not a `TextLabel` becomes empty, so the note box is still drawn,
            // just without text.
            val label: String = (note.label as? TextLabel)?.text ?: ""
            if (label.length <= 0) {
                continue
            }
            // The text wraps to the box width minus 8, i.e. 4 of padding on each side.
            commands.add(
                TextElement(
                    text = label,
                    position = Point(x = (box.left + box.right) / 2.0F, y = (box.top + box.bottom) / 2.0F),
                    font = noteFont,
                    color = noteText,
                    maxWidth = box.right - box.left - 8.0F,
                    align = TextAlign.CENTER,
                    baseline = TextBaseline.MIDDLE,
                    zIndex = 9,
                )
            )
        }
        // Transitions between the same two states run side by side: the first one's label goes
        // before its line (left of it, or above), the later ones' after it, so they stay apart.
        val pairCounts: Map<Set<String>, Int> = ir.transitions.groupingBy { setOf(it.from, it.to) }.eachCount()
        // Counts how often each pair has been seen so far, in draw order. Set keys make A→B and
        // B→A the same pair; a self-loop gives a one-element set.
        val pairsSeen: MutableMap<Set<String>, Int> = HashMap()
        // Edge layouts match transitions by index; extra edge layouts with no transition are
        // ignored.
        for ((index, edge) in laidOut.edgeLayouts.withIndex()) {
            val transition: StateTransition? = ir.transitions.getOrNull(index)
            if (transition == null) {
                continue
            }
            val pair: Set<String> = setOf(transition.from, transition.to)
            // `merge` returns the updated count, so `later` is false for the first edge of a pair
            // and true from the second on. The count is taken before the point check below, so an
            // edge skipped there still counts.
            val later: Boolean = pairsSeen.merge(pair, 1, Int::plus)!! > 1
            val points: List<Point> = edge.points
            if (points.size < 2) {
                continue
            }
            val start: Point = points.first()
            val end: Point = points.last()
            // A spline is drawn as curves only when it has 1 + 3k points (k ≥ 1): a start point
            // plus a control, control, end triple for each cubic. 7 points give two cubics; 6
            // points fall back to a straight line.
            val curved = edge.kind == RouteKind.Spline && points.size >= 4 && (points.size - 1) % 3 == 0
            val path: PathShape = if (curved) {
                // The capacity of 1 + k holds the `MoveTo` plus one `CubicTo` per triple.
                val segments: MutableList<PathSegment> = ArrayList<PathSegment>(1 + (points.size - 1) / 3)
                segments.add(MoveTo(point = points[0]))
                var i: Int = 1
                // Runs while a full triple remains. With 7 points, i = 1 draws 1,2,3, i = 4 draws
                // 4,5,6, and i = 7 stops.
                while (i + 2 <= points.size - 1) {
                    segments.add(CubicTo(control1 = points[i], control2 = points[i + 1], end = points[i + 2]))
                    i += 3
                }
                PathShape(segments = segments)
            } else {
                // A straight route uses only the first and last points; any bend points in between
                // are not drawn.
                PathShape(
                    segments = listOf<PathSegment>(
                        MoveTo(point = start),
                        LineTo(point = end),
                    )
                )
            }
            // Edges sit at z 3, above the composite frames and below the state shapes, so lines
            // that end on a box are hidden under it.
            commands.add(PathElement(path = path, style = stateLineStyle, color = edgeColor, zIndex = 3))
            // On a curve the second-to-last point is the last control point, so the arrow head
            // follows the curve's direction where it ends. On a straight route the head points
            // along the whole start-to-end line, as it does on a route drawn straight for want of
            // the 1 + 3k shape required above.
            val arrowAnchor: Point = if (curved) {
                points[points.size - 2]
            } else {
                start
            }
            // The head is a separate command, drawn over the edge line.
            commands.add(arrowAt(from = arrowAnchor, to = end, color = edgeColor, thickness = stateLineStyle.width))
            // Only `TextLabel` labels are drawn; any other label kind leaves the edge unlabeled.
            val label: String = (transition.label as? TextLabel)?.text ?: ""
            if (label.length <= 0) {
                continue
            }
            // On a curve the label anchor is the middle (t = 0.5) of the first cubic segment only,
            // not of the whole route.
            val labelPos: Point = if (curved) {
                cubicPoint(p1 = points[0], p2 = points[1], p3 = points[2], p4 = points[3])
            } else {
                Point(x = (start.x + end.x) / 2.0F, y = (start.y + end.y) / 2.0F)
            }
            val (position, align, baseline) = when {
                (pairCounts[pair] ?: 1) < 2 || (!later && abs(end.y - start.y) <= abs(end.x - start.x)) ->
                    Triple(Point(x = labelPos.x, y = labelPos.y - 4.0F), TextAlign.CENTER, TextBaseline.BOTTOM)
                // The first branch above puts the label above the line (4 up, bottom baseline)
                // when the pair is unique, or when this is the first edge and the route is at
                // least as wide as tall. A later edge on a wide route goes 4 below instead. For
                // example, the second edge of a pair from (0,0) to (100,20) has |dy| = 20 ≤ 100,
                // so its label lands below.
                abs(end.y - start.y) <= abs(end.x - start.x) -> Triple(Point(x = labelPos.x, y = labelPos.y + 4.0F), TextAlign.CENTER, TextBaseline.TOP)
                // On a steeper route, later edges put the label 6 to the right, start-aligned; the
                // first edge gets the `else` branch, 6 to the left and end-aligned.
                later -> Triple(Point(x = labelPos.x + 6.0F, y = labelPos.y), TextAlign.START, TextBaseline.MIDDLE)
                else -> Triple(Point(x = labelPos.x - 6.0F, y = labelPos.y), TextAlign.END, TextBaseline.MIDDLE)
            }
            commands.add(
                TextElement(
                    text = label,
                    position = position,
                    font = edgeFont,
                    color = stateText,
                    align = align,
                    baseline = baseline,
                    zIndex = 9,
                )
            )
        }
        // The builder was seeded from the IR and layout by `PlantUmlExporter.builder` and collects
        // every command added above.
        return commands.build()
    }

    /**
     * Evaluates a cubic Bézier at t = 0.5, where the weights reduce to 1/8, 3/8, 3/8, 1/8. For
     * (0,0), (0,8), (8,8), (8,0) this gives x = (0 + 0 + 24 + 8) / 8 = 4 and y = (0 + 24 + 24 + 0)
     * / 8 = 6.
     */
    private fun cubicPoint(p1: Point, p2: Point, p3: Point, p4: Point): Point {
        val t: Float = 0.5F
        val u: Float = 1.0F - t
        return Point(
            x = u * u * u * p1.x + 3.0F * u * u * t * p2.x + 3.0F * u * t * t * p3.x + t * t * t * p4.x,
            y = u * u * u * p1.y + 3.0F * u * u * t * p2.y + 3.0F * u * t * t * p3.y + t * t * t * p4.y,
        )
    }

    /**
     * Builds an open two-stroke head 8 long and 8 wide at `to`, pointing away from `from`. From
     * (0,0) to (10,0): the unit vector is (1,0), the back point is (2,0), and the wings are (2,4)
     * and (2,-4).
     */
    private fun arrowAt(from: Point, to: Point, color: Color, thickness: Float): DrawCommand {
        val dx: Float = to.x - from.x
        val dy: Float = to.y - from.y
        val len: Float = sqrt(dx * dx + dy * dy)
        // Degenerate segment: draw a zero-length line instead of an arrow head
        if (!(len > 0.0001F)) {
            return PathElement(
                path = PathShape(
                    segments = listOf<PathSegment>(
                        MoveTo(point = to),
                        LineTo(point = to),
                    )
                ),
                style = StrokeStyle(width = 1.0F),
                color = color,
                zIndex = 4,
            )
        }
        // Normalising makes the head size independent of how far away `from` is.
        val ux: Float = dx / len
        val uy: Float = dy / len
        val arrowLen: Float = 8.0F
        val backX: Float = to.x - ux * arrowLen
        val backY: Float = to.y - uy * arrowLen
        // (-uy, ux) is perpendicular to the direction, so the two wings sit 4 to either side of
        // the back point.
        val leftX: Float = backX - uy * arrowLen * 0.5F
        val leftY: Float = backY + ux * arrowLen * 0.5F
        val rightX: Float = backX + uy * arrowLen * 0.5F
        val rightY: Float = backY - ux * arrowLen * 0.5F
        return PathElement(
            path = PathShape(
                segments = listOf<PathSegment>(
                    MoveTo(point = Point(x = leftX, y = leftY)),
                    LineTo(point = to),
                    LineTo(point = Point(x = rightX, y = rightY)),
                )
            ),
            style = StrokeStyle(width = thickness),
            color = color,
            zIndex = 4,
        )
    }


    /**
     * Adds nothing of its own to the factory's reset; the IR store and the palette cache are not
     * cleared here.
     */
    override fun reset() {
        super<StructElementFactory>.reset()
    }
    /**
     * For each composite with at least two region-marker children that have boxes, draws a
     * horizontal line halfway between each pair of neighbouring regions, in `children` order,
     * inset 10 from the parent's sides. A previous region ending at y = 100 and the next starting
     * at y = 120 give a line at y = 110.
     */
    private fun addRegionSeparators(
        ir: StateIR,
        laidOut: LaidOutDiagram,
        color: Color,
        lineWidth: Float,
        commands: MutableList<DrawCommand>,
    ) {
        val byId: Map<NodeId, StateEntry> = ir.states.associateBy { state -> NodeId(state.id) }
        // The line is never thinner than 1.25, even when the state line thickness is set lower.
        val stroke: StrokeStyle = StrokeStyle(width = lineWidth.coerceAtLeast(1.25F))
        for (parent in ir.states) {
            if (parent.kind != StateKind.COMPOSITE) {
                continue
            }
            val childRegions: List<Pair<NodeId, Rect>> = parent.children.mapNotNull { child ->
                val childId: NodeId = NodeId(child.value)
                // Children that are missing from the IR, have no box, or are not region markers
                // are dropped here.
                val entry: StateEntry = byId.get(childId) ?: return@mapNotNull null
                val rect: Rect = laidOut.nodeBoxes.get(childId) ?: return@mapNotNull null
                if (!isRegionMarker(state = entry)) {
                    return@mapNotNull null
                }
                childId to rect
            }
            // A single region needs no divider.
            if (childRegions.size < 2) {
                continue
            }
            val parentRect: Rect = laidOut.nodeBoxes.get(NodeId(parent.id)) ?: continue
            for (idx in 1 until childRegions.size) {
                val prev: Rect = childRegions.get(idx - 1).second
                val current: Rect = childRegions.get(idx).second
                val y: Float = (prev.bottom + current.top) / 2.0F
                commands.add(
                    PathElement(
                        path = PathShape(
                            segments = listOf<PathSegment>(
                                MoveTo(point = Point(x = parentRect.left + 10.0F, y = y)),
                                LineTo(point = Point(x = parentRect.right - 10.0F, y = y)),
                            )
                        ),
                        style = stroke,
                        color = color,
                        zIndex = 3,
                    )
                )
            }
        }
    }

    /**
     * Rebuilds the palette only when the IR's skin parameters differ by map equality. Storing a
     * `toMap()` copy keeps the comparison key from changing if the caller's map is later mutated.
     */
    private fun paletteFor(ir: StateIR): StatePalette {
        val nextParams: Map<String, String> = ir.settings.skinParams
        if (skinParams != nextParams) {
            skinParams = nextParams.toMap()
            paletteCache = paletteFrom(skinParams)
        }
        return paletteCache
    }

    /**
     * Every key sits under "plantuml.state.style.". An absent key gives null, and `renderState`
     * then falls back to other keys or the theme.
     */
    private fun paletteFrom(skinParams: Map<String, String>): StatePalette = StatePalette(
        stateFill = readColor(skinParams, "plantuml.state.style.state.fill"),
        stateStroke = readColor(skinParams, "plantuml.state.style.state.stroke"),
        stateText = readColor(skinParams, "plantuml.state.style.state.text"),
        stateFontSize = readFloat(skinParams, "plantuml.state.style.state.fontSize"),
        stateFontName = readString(skinParams, "plantuml.state.style.state.fontName"),
        stateLineThickness = readFloat(skinParams, "plantuml.state.style.state.lineThickness"),
        stateShadowing = readBoolean(skinParams, "plantuml.state.style.state.shadowing"),
        noteFill = readColor(skinParams, "plantuml.state.style.note.fill"),
        noteStroke = readColor(skinParams, "plantuml.state.style.note.stroke"),
        noteText = readColor(skinParams, "plantuml.state.style.note.text"),
        noteFontSize = readFloat(skinParams, "plantuml.state.style.note.fontSize"),
        noteFontName = readString(skinParams, "plantuml.state.style.note.fontName"),
        noteLineThickness = readFloat(skinParams, "plantuml.state.style.note.lineThickness"),
        noteShadowing = readBoolean(skinParams, "plantuml.state.style.note.shadowing"),
        compositeFill = readColor(skinParams, "plantuml.state.style.composite.fill"),
        compositeStroke = readColor(skinParams, "plantuml.state.style.composite.stroke"),
        edgeColor = readColor(skinParams, "plantuml.state.style.edge.color"),
    )

    /**
     * Each null field means "not set"; `renderState` applies the defaults and fallback chains for
     * them.
     */
    private data class StatePalette(
        val stateFill: Rgb?,
        val stateStroke: Rgb?,
        val stateText: Rgb?,
        val stateFontSize: Float?,
        val stateFontName: String?,
        val stateLineThickness: Float?,
        val stateShadowing: Boolean?,
        val noteFill: Rgb?,
        val noteStroke: Rgb?,
        val noteText: Rgb?,
        val noteFontSize: Float?,
        val noteFontName: String?,
        val noteLineThickness: Float?,
        val noteShadowing: Boolean?,
        val compositeFill: Rgb?,
        val compositeStroke: Rgb?,
        val edgeColor: Rgb?,
    )

    /**
     * Region markers are recognised only by this id prefix.
     */
    private fun isRegionMarker(state: StateEntry): Boolean = state.id.startsWith("__plantuml_state_region__#")

    private companion object {
        // Returns null when the key is absent or `StyleParser` cannot parse the value; otherwise
        // it keeps the parsed ARGB value as an `Rgb`.
        private fun readColor(skinParams: Map<String, String>, key: String): Rgb? {
            val value: String = skinParams[key] ?: return null
            return StyleParser.parseColor(value = value)?.argb?.let(::Rgb)
        }

        // The raw value, or null when the key is absent, goes straight to `StyleParser`, which
        // decides the result in both cases.
        private fun readFloat(skinParams: Map<String, String>, key: String): Float? = StyleParser.parseFloat(value = skinParams[key])

        private fun readString(skinParams: Map<String, String>, key: String): String? = StyleParser.parseText(value = skinParams[key])

        private fun readBoolean(skinParams: Map<String, String>, key: String): Boolean? = StyleParser.parseBoolean(value = skinParams[key])
    }
}
