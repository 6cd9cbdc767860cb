/*
 * Turns streamed ditaa source into draw commands. Text chunks and the final flag go into a
 * GraphSource. The layout pipeline then places each node's box and routes each edge. After that,
 * GraphItemBuilder calls back into nodeCommands and edgeCommands to emit fills, outlines, text and
 * arrowheads. The handwritten flag is written by the pipeline's beforeLayout hook and read by both
 * callbacks, so the look they produce follows the last model passed to that hook.
 */
package diagram.render

import draw.Color
import draw.DrawCommand
import draw.DrawCommand.ArrowElement
import draw.DrawCommand.BorderOp
import draw.DrawCommand.BoxElement
import draw.DrawCommand.PathElement
import draw.DrawCommand.TextElement
import draw.Font
import draw.PathSegment
import draw.PathShape
import draw.Point
import draw.Rect
import draw.Size
import draw.StrokeStyle
import draw.TextAlign
import draw.TextBaseline
import ir.ArrowKind
import ir.Edge
import ir.DiagramModel
import ir.Node
import ir.NodeId
import ir.NodeLabel
import ir.NodeShape
import layout.EdgeLayout
import layout.LaidOutDiagram
import layout.RouteKind
import app.api.DiagramSnapshot
import app.api.RenderedSubPipelineState
import app.graph.render.GraphItemBuilder
import app.engine.LayoutPipeline
import app.graph.render.GraphRenderStyle
import batch.BatchResult
import config.RenderConfig
import source.GraphSource
import text.TextMeasurer
import app.palette.DitaaColors
import app.palette.PaletteFactory
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Renderer for PlantUML ditaa diagrams.
 *
 * Nodes carrying a `plantuml.ditaa.grid` attribute are placed on their authored
 * row/column cells; other nodes are laid out in a single row. Edges are routed
 * as elbow polylines between the facing sides of their boxes.
 */
class DitaaRenderer(
    private val textMeasurer: TextMeasurer,
    config: RenderConfig
) : StructElementFactory {

    private val graph = GraphSource()
    /**
     * Fallback colours for the canvas, edges and nodes when a node or edge style leaves a field
     * null.
     */
    private val defaults: DitaaColors = PaletteFactory.buildDitaaColors(config)
    private val font = Font("monospace", 12f, 600)
    /**
     * One grid column is 12 units wide and one row is 18 units tall; the grid attribute's cell
     * indices are scaled by these, offset by margin.
     */
    private val cellWidth = 12f
    private val cellHeight = 18f
    private val margin = 24f

    /**
     * The style wires nodeCommands and edgeCommands in as callbacks, so every node and edge drawn
     * by the builder goes through this class's shape and arrow logic.
     */
    private val itemBuilder = GraphItemBuilder(
        textMeasurer,
        GraphRenderStyle(
            family = "plantuml",
            titleFont = font,
            edgeColor = defaults.edge,
            backgroundColor = { _, _ -> defaults.canvas },
            nodeCommands = ::nodeCommands,
            edgeCommands = ::edgeCommands
        )
    )

    /**
     * Diagram-wide hand-drawn mode; mutable because it is refreshed from the model's config
     * attributes on each beforeLayout call.
     */
    private var handwritten = false

    private val layoutPipeline = LayoutPipeline<DiagramModel, DiagramModel>(
        snapshot = graph::snapshot,
        diagnostics = graph::diagnosticsSnapshot,
        layoutModel = { it },
        // Until the source is final, previously placed boxes keep their position.
        layout = { previous, model, _, _, isFinal -> layoutDiagram(model, previous, !isFinal) },
        renderEntities = { model, _, laidOut, _ -> itemBuilder.build(model, laidOut) },
        beforeLayout = { model, _, _ ->
            handwritten = model.config.attributes["plantuml.ditaa.handwritten"] == "true"
        },
    )

    /**
     * Appends a chunk of source text to the shared GraphSource and returns its batch result
     * unchanged.
     */
    override fun createTextBlock(text: String): BatchResult {
        return graph.append(text)
    }

    /**
     * Marks the accumulated source as finished or not; the pipeline's isFinal flag controls
     * whether earlier boxes stay pinned.
     */
    override fun createBooleanBlock(isFinal: Boolean): BatchResult {
        return graph.finish(isFinal)
    }

    /**
     * Delegates the whole parse-layout-render pass to the pipeline for this snapshot and sequence
     * number.
     */
    override fun createLayout(snapshot: DiagramSnapshot, seq: Long, isFinal: Boolean): RenderedSubPipelineState {
        return layoutPipeline.render(snapshot, seq, isFinal)
    }

    /**
     * Builds box rectangles for every node, grows the canvas to fit them, then routes each edge
     * whose endpoints both have boxes.
     */
    private fun layoutDiagram(
        authored: DiagramModel,
        previous: LaidOutDiagram?,
        keepPreviousBoxes: Boolean,
    ): LaidOutDiagram {
        // LinkedHashMap keeps boxes in model order; the fallback row uses boxes.size as the
        // running count of nodes already placed.
        val boxes = LinkedHashMap<NodeId, Rect>()
        // The canvas starts at 360 by 220 and only ever grows to cover right/bottom plus margin.
        var width = 360f
        var height = 220f
        // The grid value is expected as "left,top,right,bottom" cell indices; mapNotNull drops
        // non-integer parts, so "1,x,3,4" yields three values and falls back to the row layout.
        authored.nodes.forEach { node ->
            val grid = node.attributes["plantuml.ditaa.grid"]
                ?.split(',')
                ?.mapNotNull { it.toIntOrNull() }
            // Example: grid "2,3,10,6" gives left 24+2*12=48, top 24+3*18=78, width 9*12=108 and
            // height 4*18=72. Small spans are raised to at least 96 by 54.
            val rect = if (grid != null && grid.size == 4) {
                val left = margin + grid[0] * cellWidth
                val top = margin + grid[1] * cellHeight
                Rect(
                    origin = Point(left, top),
                    size = Size(
                        width = ((grid[2] - grid[0] + 1) * cellWidth).coerceAtLeast(96f),
                        height = ((grid[3] - grid[1] + 1) * cellHeight).coerceAtLeast(54f)
                    )
                )
            } else {
                // Fallback slots are 140 apart, so nodes sit side by side in a 120-by-60 box. The
                // count includes grid-placed nodes, so the third node overall lands at
                // x=24+2*140=304 whatever its predecessors used.
                Rect(
                    origin = Point(margin + boxes.size * 140f, margin),
                    size = Size(120f, 60f)
                )
            }
            // When pinning is requested and the previous layout has a box for this id, that box
            // wins over the freshly computed one; new ids still get the computed rect.
            val placed = if (keepPreviousBoxes) previous?.nodeBoxes?.get(node.id) ?: rect else rect
            boxes[node.id] = placed
            // The canvas grows from the placed box, so a pinned box from a previous layout also
            // widens the canvas.
            width = max(width, placed.right + margin)
            height = max(height, placed.bottom + margin)
        }
        // Edges whose from or to id has no box are dropped instead of failing.
        val edges = authored.edges.mapNotNull { edge ->
            val from = boxes[edge.from] ?: return@mapNotNull null
            val to = boxes[edge.to] ?: return@mapNotNull null
            val (start, end) = connectionPoints(from, to)
            // Elbow route with one bend pair: a dominant horizontal gap puts the vertical jog at
            // midX, otherwise a horizontal jog at midY. Example: start (144,54), end (164,120) is
            // taller than wide, so midY=87 and the points are
            // (144,54),(144,87),(164,87),(164,120).
            val controlPoints = if (abs(start.x - end.x) > abs(start.y - end.y)) {
                val midX = (start.x + end.x) / 2f
                listOf(start, Point(midX, start.y), Point(midX, end.y), end)
            } else {
                val midY = (start.y + end.y) / 2f
                listOf(start, Point(start.x, midY), Point(end.x, midY), end)
            }
            EdgeLayout(
                from = edge.from,
                to = edge.to,
                points = controlPoints,
                kind = RouteKind.Polyline
            )
        }
        return LaidOutDiagram(Rect(0f, 0f, width, height), boxes, edges, diagram = authored)
    }

    /**
     * Resolves fill, stroke and text colours from the node style, falling back to the palette,
     * then appends the shape commands and a centred label.
     */
    private fun nodeCommands(node: Node, rect: Rect): List<DrawCommand> {
        val commands = mutableListOf<DrawCommand>()
        val fill = node.style.fill?.let { Color(it.argb) } ?: defaults.nodeFill
        val stroke = node.style.stroke?.let { Color(it.argb) } ?: defaults.nodeStroke
        val textColor = node.style.textColor?.let { Color(it.argb) } ?: defaults.nodeText
        val rounded = node.attributes["plantuml.ditaa.rounded"] == "true"
        // Hand-drawn applies when either the diagram-wide flag or the node's own attribute is
        // "true".
        val handDrawn = handwritten || node.attributes["plantuml.ditaa.handwritten"] == "true"
        // The corner radius only affects the generic else branch of addNodeCommands; the named
        // shapes use their own geometry.
        val radius = if (rounded) 16f else 8f
        val shapeStroke = StrokeStyle(width = node.style.strokeWidth ?: 1.4f)
        addNodeCommands(node, rect, fill, stroke, shapeStroke, radius, handDrawn, commands)
        // The label is centred on the box, with its width capped 18 units below the box width (9
        // per side); zIndex 5 puts it above fills (3) and outlines (4).
        commands += TextElement(
            text = labelTextOf(node),
            position = Point((rect.left + rect.right) / 2f, (rect.top + rect.bottom) / 2f),
            font = font,
            color = textColor,
            maxWidth = rect.size.width - 18f,
            align = TextAlign.CENTER,
            baseline = TextBaseline.MIDDLE,
            zIndex = 5
        )
        return commands
    }

    private fun addNodeCommands(
        node: Node,
        rect: Rect,
        fill: Color,
        stroke: Color,
        shapeStroke: StrokeStyle,
        radius: Float,
        handDrawn: Boolean,
        commands: MutableList<DrawCommand>
    ) {
        // Chooses outline geometry by shape type; any shape not listed here gets a rounded
        // rectangle, or a jittered outline in hand-drawn mode.
        when (node.shape) {
            is NodeShape.ShapeBox -> addBox(rect, fill, stroke, shapeStroke, commands)
            is NodeShape.ShapeParallelogram -> addParallelogram(rect, fill, stroke, shapeStroke, commands)
            is NodeShape.ShapeRecord -> addDiamond(rect, fill, stroke, shapeStroke, commands)
            is NodeShape.ShapeEllipse -> addEllipse(rect, fill, stroke, shapeStroke, commands)
            is NodeShape.HexagonIcon -> addHexagon(rect, fill, stroke, shapeStroke, commands)
            is NodeShape.ShapeTrapezoid -> addTrapezoid(rect, fill, stroke, shapeStroke, commands)
            is NodeShape.ShapeCutCorner -> addCutCorner(rect, fill, stroke, shapeStroke, commands)
            else -> {
                commands += BoxElement(rect, fill, radius, zIndex = 3)
                if (handDrawn) {
                    commands += jitteredOutline(node.id.value, rect, shapeStroke, stroke)
                } else {
                    commands += BorderOp(rect, shapeStroke, stroke, radius, zIndex = 4)
                }
            }
        }
    }

    /**
     * A rounded box with a second, thinner 1-unit border over its top 18 units, drawn as a header
     * strip at zIndex 5.
     */
    private fun addBox(rect: Rect, fill: Color, stroke: Color, shapeStroke: StrokeStyle, commands: MutableList<DrawCommand>) {
        commands += BoxElement(rect, fill, 10f, zIndex = 3)
        commands += BorderOp(rect, shapeStroke, stroke, 10f, zIndex = 4)
        commands += BorderOp(
            Rect(Point(rect.left, rect.top), Size(rect.size.width, 18f)),
            shapeStroke.copy(width = 1f),
            stroke,
            9f,
            zIndex = 5
        )
    }

    private fun addParallelogram(rect: Rect, fill: Color, stroke: Color, shapeStroke: StrokeStyle, commands: MutableList<DrawCommand>) {
        // The horizontal skew is 22% of the height, e.g. 13.2 for a 60-tall box; top edge shifted
        // right, bottom edge shifted left.
        val skew = rect.size.height * 0.22f
        val points = listOf(
            Point(rect.left + skew, rect.top),
            Point(rect.right, rect.top),
            Point(rect.right - skew, rect.bottom),
            Point(rect.left, rect.bottom)
        )
        addPath(points, fill, stroke, shapeStroke, commands)
    }

    /**
     * Vertices are the midpoints of the rect's four sides, taken clockwise from the top.
     */
    private fun addDiamond(rect: Rect, fill: Color, stroke: Color, shapeStroke: StrokeStyle, commands: MutableList<DrawCommand>) {
        addPath(
            points = listOf(
                Point(rect.left + rect.size.width / 2f, rect.top),
                Point(rect.right, rect.top + rect.size.height / 2f),
                Point(rect.left + rect.size.width / 2f, rect.bottom),
                Point(rect.left, rect.top + rect.size.height / 2f)
            ),
            fill = fill,
            stroke = stroke,
            shapeStroke = shapeStroke,
            commands = commands
        )
    }

    private fun addHexagon(rect: Rect, fill: Color, stroke: Color, shapeStroke: StrokeStyle, commands: MutableList<DrawCommand>) {
        // The inset uses the smaller side so tall or wide boxes keep their side points; for 120 by
        // 60 it is 10.8.
        val inset = min(rect.size.width, rect.size.height) * 0.18f
        addPath(
            points = listOf(
                Point(rect.left + inset, rect.top),
                Point(rect.right - inset, rect.top),
                Point(rect.right, rect.top + rect.size.height / 2f),
                Point(rect.right - inset, rect.bottom),
                Point(rect.left + inset, rect.bottom),
                Point(rect.left, rect.top + rect.size.height / 2f)
            ),
            fill = fill,
            stroke = stroke,
            shapeStroke = shapeStroke,
            commands = commands
        )
    }

    private fun addTrapezoid(rect: Rect, fill: Color, stroke: Color, shapeStroke: StrokeStyle, commands: MutableList<DrawCommand>) {
        // Only the top edge is narrowed, by 18% of the width at each end (21.6 for a 120-wide
        // box).
        val inset = rect.size.width * 0.18f
        addPath(
            points = listOf(
                Point(rect.left + inset, rect.top),
                Point(rect.right - inset, rect.top),
                Point(rect.right, rect.bottom),
                Point(rect.left, rect.bottom)
            ),
            fill = fill,
            stroke = stroke,
            shapeStroke = shapeStroke,
            commands = commands
        )
    }

    private fun addCutCorner(rect: Rect, fill: Color, stroke: Color, shapeStroke: StrokeStyle, commands: MutableList<DrawCommand>) {
        // The cut is the smallest of 14, 18% of the width and 25% of the height. For 120 by 60
        // that is 14; for 96 by 54 it is 13.5.
        val cut = 14f.coerceAtMost(rect.size.width * 0.18f).coerceAtMost(rect.size.height * 0.25f)
        val outline = PathShape(
            listOf(
                PathSegment.MoveTo(Point(rect.left, rect.top)),
                PathSegment.LineTo(Point(rect.right - cut, rect.top)),
                PathSegment.LineTo(Point(rect.right, rect.top + cut)),
                PathSegment.LineTo(Point(rect.right, rect.bottom)),
                PathSegment.LineTo(Point(rect.left, rect.bottom)),
                PathSegment.ClosePath
            )
        )
        // ArrowElement carries the filled shape here at zIndex 3, with the stroked outline above
        // it at 4.
        commands += ArrowElement(outline, fill, zIndex = 3)
        commands += PathElement(outline, shapeStroke, stroke, zIndex = 4)
        // An open fold mark inside the cut corner, drawn thinner at width 1.
        commands += PathElement(
            PathShape(
                listOf(
                    PathSegment.MoveTo(Point(rect.right - cut, rect.top)),
                    PathSegment.LineTo(Point(rect.right - cut, rect.top + cut)),
                    PathSegment.LineTo(Point(rect.right, rect.top + cut))
                )
            ),
            shapeStroke.copy(width = 1f),
            stroke,
            zIndex = 5
        )
    }

    private fun addEllipse(rect: Rect, fill: Color, stroke: Color, shapeStroke: StrokeStyle, commands: MutableList<DrawCommand>) {
        val path = ellipsePath(rect)
        commands += ArrowElement(path, fill, zIndex = 3)
        commands += PathElement(path, shapeStroke, stroke, zIndex = 4)
    }

    /**
     * Requires at least one point, since first() throws on an empty list; every caller passes four
     * or six vertices, and ClosePath joins the last back to the first.
     */
    private fun addPath(
        points: List<Point>,
        fill: Color,
        stroke: Color,
        shapeStroke: StrokeStyle,
        commands: MutableList<DrawCommand>
    ) {
        val segments = mutableListOf<PathSegment>()
        segments += PathSegment.MoveTo(points.first())
        points.drop(1).forEach { segments += PathSegment.LineTo(it) }
        segments += PathSegment.ClosePath
        val path = PathShape(segments)
        commands += ArrowElement(path, fill, zIndex = 3)
        commands += PathElement(path, shapeStroke, stroke, zIndex = 4)
    }

    /**
     * Emits a stroked polyline at zIndex 1 and arrowheads at zIndex 2. Hand-drawn mode jitters the
     * points and swaps in a fixed dash pattern.
     */
    private fun edgeCommands(
        edge: Edge,
        index: Int,
        points: List<Point>,
        route: RouteKind,
        layout: LaidOutDiagram?
    ): List<DrawCommand> {
        val commands = mutableListOf<DrawCommand>()
        // With fewer than two points there is no segment and no direction for an arrowhead, so
        // nothing is drawn.
        if (points.size < 2) return commands
        val segments = mutableListOf<PathSegment>()
        // The key depends only on the endpoint ids, so the same edge jitters identically on every
        // render. Edges sharing both endpoints share the jitter.
        val stableKey = edge.from.value + "->" + edge.to.value
        val renderedPoints = if (handwritten) jitterPath(stableKey, points) else points
        segments += PathSegment.MoveTo(renderedPoints.first())
        for (i in 1 until renderedPoints.size) {
            segments += PathSegment.LineTo(renderedPoints[i])
        }
        val stroke = edge.style.stroke?.let { Color(it.argb) } ?: defaults.edge
        // In hand-drawn mode the dash pattern overrides any dash set on the edge style.
        val dash = if (handwritten) listOf(7f, 2f, 2f, 2f) else edge.style.dash
        val shapeStroke = StrokeStyle(
            width = edge.style.width ?: 1.5f,
            dash = dash
        )
        val path = PathShape(segments)
        commands += PathElement(path, shapeStroke, stroke, zIndex = 1)

        // Each arrowhead takes its direction from the last or first segment of the rendered
        // (possibly jittered) points, so it lines up with the drawn line.
        when (edge.arrow) {
            ArrowKind.END -> commands += arrowhead(renderedPoints[renderedPoints.size - 2], renderedPoints.last(), stroke)
            ArrowKind.START -> commands += arrowhead(renderedPoints[1], renderedPoints.first(), stroke)
            ArrowKind.BOTH -> {
                commands += arrowhead(renderedPoints[renderedPoints.size - 2], renderedPoints.last(), stroke)
                commands += arrowhead(renderedPoints[1], renderedPoints.first(), stroke)
            }
            else -> Unit
        }
        return commands
    }

    /**
     * Picks facing sides by comparing centre offsets. A wider horizontal gap, or a tie, uses left
     * and right side midpoints; otherwise top and bottom.
     */
    private fun connectionPoints(from: Rect, to: Rect): Pair<Point, Point> {
        val fromCenterX = (from.left + from.right) / 2f
        val fromCenterY = (from.top + from.bottom) / 2f
        val toCenterX = (to.left + to.right) / 2f
        val toCenterY = (to.top + to.bottom) / 2f
        // Example: from centred at (84,54), to at (364,54): dx 280 ≥ dy 0 and to lies right, so
        // the route runs from from.right to to.left.
        return if (abs(toCenterX - fromCenterX) >= abs(toCenterY - fromCenterY)) {
            if (toCenterX >= fromCenterX) {
                Point(from.right, fromCenterY) to Point(to.left, toCenterY)
            } else {
                Point(from.left, fromCenterY) to Point(to.right, toCenterY)
            }
        } else {
            if (toCenterY >= fromCenterY) {
                Point(fromCenterX, from.bottom) to Point(toCenterX, to.top)
            } else {
                Point(fromCenterX, from.top) to Point(toCenterX, to.bottom)
            }
        }
    }

    /**
     * The four corners get jitter indices 0 to 3, keyed by node id, so a node's sketchy outline is
     * the same on every render.
     */
    private fun jitteredOutline(key: String, rect: Rect, shapeStroke: StrokeStyle, stroke: Color): DrawCommand {
        val segments = listOf(
            PathSegment.MoveTo(jitterPoint(key, 0, Point(rect.left, rect.top))),
            PathSegment.LineTo(jitterPoint(key, 1, Point(rect.right, rect.top))),
            PathSegment.LineTo(jitterPoint(key, 2, Point(rect.right, rect.bottom))),
            PathSegment.LineTo(jitterPoint(key, 3, Point(rect.left, rect.bottom))),
            PathSegment.ClosePath
        )
        return PathElement(
            path = PathShape(segments),
            style = shapeStroke.copy(
                dash = listOf(8f, 2f, 2f, 2f)
            ),
            color = stroke,
            zIndex = 4
        )
    }

    private fun jitterPath(key: String, points: List<Point>): List<Point> {
        return points.mapIndexed { index, point -> jitterPoint(key, index, point) }
    }

    private fun jitterPoint(key: String, index: Int, point: Point): Point {
        return Point(
            x = point.x + jitterOffset(key, index, 0),
            y = point.y + jitterOffset(key, index, 1)
        )
    }

    // Stable offset in [-1.35, 1.35] derived from the key, used for the hand-drawn look.
    private fun jitterOffset(key: String, index: Int, axis: Int): Float {
        // Int arithmetic may overflow and wrap; only the remainder mod 7 is used afterwards, so
        // wrapping is harmless here.
        val seed = key.hashCode() * 31 + index * 131 + axis * 17
        // Adding 7 before the second modulo maps negative remainders into 0 to 6; e.g. seed -10
        // gives -3, then 4, for an offset of 0.45.
        val bucket = ((seed % 7) + 7) % 7
        return (bucket - 3) * 0.45f
    }

    /**
     * Builds an open V of two 4-unit wings whose tip is at to, 8 units deep along the from-to
     * direction.
     */
    private fun arrowhead(from: Point, to: Point, color: Color): DrawCommand {
        val dx = to.x - from.x
        val dy = to.y - from.y
        // A zero-length segment uses length 1, so the unit vector becomes (0,0) and every point
        // collapses onto the tip instead of dividing by zero.
        val length = sqrt(dx * dx + dy * dy).takeIf { it > 0.001f } ?: 1f
        val ux = dx / length
        val uy = dy / length
        val size = 8f
        val baseX = to.x - ux * size
        val baseY = to.y - uy * size
        // (px, py) is the direction vector turned 90 degrees. Example: from (0,0) to (10,0) gives
        // base (2,0) and wings (2,4) and (2,-4).
        val px = -uy
        val py = ux
        val path = listOf(
            PathSegment.MoveTo(Point(baseX + px * size * 0.5f, baseY + py * size * 0.5f)),
            PathSegment.LineTo(to),
            PathSegment.LineTo(Point(baseX - px * size * 0.5f, baseY - py * size * 0.5f))
        )
        return PathElement(PathShape(path), StrokeStyle(width = 1.5f), color, zIndex = 2)
    }

    /**
     * Four cubic segments, one per quadrant, start at the rightmost point and pass through the
     * bottom, left and top points. Each control point sits kappa times the radius along the
     * tangent from its endpoint.
     */
    private fun ellipsePath(rect: Rect): PathShape {
        val kappa = 0.5522847498f
        val rx = rect.size.width / 2f
        val ry = rect.size.height / 2f
        val cx = rect.left + rx
        val cy = rect.top + ry
        return PathShape(
            listOf(
                PathSegment.MoveTo(Point(cx + rx, cy)),
                PathSegment.CubicTo(Point(cx + rx, cy + ry * kappa), Point(cx + rx * kappa, cy + ry), Point(cx, cy + ry)),
                PathSegment.CubicTo(Point(cx - rx * kappa, cy + ry), Point(cx - rx, cy + ry * kappa), Point(cx - rx, cy)),
                PathSegment.CubicTo(Point(cx - rx, cy - ry * kappa), Point(cx - rx * kappa, cy - ry), Point(cx, cy - ry)),
                PathSegment.CubicTo(Point(cx + rx * kappa, cy - ry), Point(cx + rx, cy - ry * kappa), Point(cx + rx, cy)),
                PathSegment.ClosePath
            )
        )
    }

    /**
     * A blank label falls back to the node id, so every box shows some text.
     */
    private fun labelTextOf(node: Node): String {
        val text = when (val label = node.label) {
            is NodeLabel.TextLabel -> label.text
            is NodeLabel.PieTitleRef -> label.title
            is NodeLabel.PieTitleNone -> label.text()
        }
        return text.ifBlank { node.id.value }
    }

    override fun reset() {
        super.reset()
    }
}
