/*
 * Turns parsed Mermaid C4 diagrams into draw commands: it sizes nodes, lays out boundary boxes and
 * a legend after the layout pass, and draws nodes, edges, boundaries and the legend. The scheduler
 * feeds streamed lines into the DiagramStreamer and pulls model snapshots from it, then runs the
 * pipeline engine. The engine sizes nodes through NodeSizer, which calls measureNodeSize, and runs
 * withLayout after layout. GraphItemBuilder then calls back into this class's node, edge, boundary
 * and legend methods. Those drawing callbacks read links, edge styles and legend items from the
 * streamer, so it is state shared between parsing and drawing.
 */
package diagram.mermaid

import app.api.DiagramSnapshot
import app.api.PipelineAdvance
import app.engine.GraphPipelineProfile
import app.graph.render.GraphItemBuilder
import app.graph.render.GraphRenderStyle
import app.graph.render.NodeSizer
import app.palette.ColorMath
import app.palette.PaletteFactory
import app.textcache.DiagramKeys
import app.textcache.DrawEntity
import batch.BatchItem
import c4.DiagramStreamer
import c4.LegendItem
import c4.ThemeStyle
import draw.Color
import draw.DrawCommand
import draw.Font
import draw.PathSegment
import draw.PathShape
import draw.Point
import draw.Rect
import draw.Size
import draw.StrokeStyle
import draw.TextAlign
import draw.TextBaseline
import layout.LaidOutDiagram
import layout.RouteKind
import ir.Side
import ir.ArrowKind
import ir.Cluster
import ir.DiagramModel
import ir.Edge
import ir.Node
import ir.NodeId
import ir.NodeLabel
import ir.NodeShape
import ir.Rgb
import ir.SourceLanguage
import text.TextMeasurer
import config.RenderConfig
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Each of the four public overrides passes straight through to the scheduler; every other member
 * is a callback or helper handed to the item builder, sizer or pipeline.
 */
class C4DiagramRenderer(
    private val textMeasurer: TextMeasurer,
    config: RenderConfig,
) : DiagramRenderer {
    /**
     * Holds the streamed parse state that the drawing callbacks read later: node, boundary and
     * edge links, per-edge label styles and legend items.
     */
    private val streamer = DiagramStreamer(config.tokens())
    /**
     * Supplies the tint and on-dark or on-light colors used for the C4 semantic styling in
     * styleFor, nodeStyle and textColorFor.
     */
    private val palette = config.tokens()
    /** The palette comes from the raw config, but all colors below use the fallback-resolved copy. */
    private val colors = PaletteFactory.resolveFallbacks(config)
    private val titleFont = Font("sans-serif", 13f)
    private val boldFont = Font("sans-serif", 12f, 600)
    private val smallFont = Font("sans-serif", 11f)
    private val smallBoldFont = Font("sans-serif", 10f, 600)
    /**
     * Kotlin runs property initializers in declaration order, so colors must stay declared above
     * this one, because the style reads it here. The method references send each kind of element
     * back to this class.
     */
    private val itemBuilder = GraphItemBuilder(
        textMeasurer = textMeasurer,
        style = GraphRenderStyle(
            family = "mermaid",
            titleFont = titleFont,
            edgeLabelFont = smallFont,
            clusterFont = boldFont,
            nodeFill = Color(colors.nodeFill),
            nodeStroke = Color(colors.nodeStroke),
            nodeText = Color(colors.nodeText),
            edgeColor = Color(colors.edge),
            edgeLabelText = Color(colors.edgeLabelText),
            edgeLabelBackground = Color(colors.edgeLabelBackground),
            clusterFill = Color(colors.clusterFill),
            clusterStroke = Color(colors.clusterStroke),
            clusterText = Color(colors.nodeText),
            edgeEndpointAdjuster = ::adjustAnchors,
            backgroundColor = ::backgroundOf,
            nodeCommands = ::nodeCommandsOf,
            edgeCommands = ::edgeCommands,
            clusterCommands = ::boundaryCommandsOf,
            extraEntities = ::legendOf,
        ),
    )
    /**
     * The floors of 144 by 72 and the wrap width of 210 match the ones that measureNodeSize
     * applies, so default sizing and the override agree.
     */
    private val nodeSizer = NodeSizer(
        textMeasurer = textMeasurer,
        defaultSize = Size(188f, 96f),
        maxLabelWidth = 210f,
        minWidth = 144f,
        minHeight = 72f,
        labelProvider = ::labelTextOf,
        fontProvider = ::titleFontOf,
        sizeOverride = ::measureNodeSize,
    )
    /**
     * postLayout runs withLayout on every layout result, and withLayout replaces the cluster boxes
     * and the bounds.
     */
    private val profile = GraphPipelineProfile(
        language = SourceLanguage.Mermaid,
        defaultNodeSize = Size(188f, 96f),
        sizer = nodeSizer,
        postLayout = ::withLayout,
    )
    /**
     * The pipeline's render step goes through entitiesOf, which hands the model and the
     * post-layout boxes to itemBuilder.
     */
    private val engine = profile.createPipeline(
        textMeasurer,
        renderEntities = ::entitiesOf,
    )
    /**
     * Declared after engine and streamer because it captures both of them at construction.
     */
    private val scheduler = TaskScheduler(
        batchListener = streamer::acceptLine,
        modelSupplier = streamer::snapshot,
        diagnosticsSupplier = streamer::diagnosticsSnapshot,
        engine = engine,
    )

    override fun bindState(overrides: StyleOverrides) = scheduler.register(overrides)

    /**
     * snapshot, batches, seq and isFinal are passed to the scheduler unchanged, and its
     * PipelineAdvance is returned as is.
     */
    override fun render(
        snapshot: DiagramSnapshot,
        batches: List<List<BatchItem>>,
        seq: Long,
        isFinal: Boolean,
    ): PipelineAdvance = scheduler.execute(snapshot, batches, seq, isFinal)

    override fun reset() = scheduler.flush()

    /**
     * Returns the entries the scheduler currently holds.
     */
    override fun computeDrawEntities(snapshot: DiagramSnapshot): List<DrawEntity> = scheduler.entries

    /**
     * Width is the label width plus 28 of padding, plus 18 more for components to clear the bullet
     * icons, with a floor of 144. For example, a 100-wide label on a component gives 146. Height
     * is the label height plus 24, with a floor of 72. Labels wrap at 210, matching maxLabelWidth.
     */
    private fun measureNodeSize(node: Node): Size {
        // This uses the same label text and font as the sizer's providers, so the measured width
        // matches what nodeCommands draws.
        val label = textMeasurer.measure(labelTextOf(node), titleFont, 210f)
        val extra = if (node.shape is NodeShape.Component) 18f else 0f
        return Size(
            width = (label.width + 28f + extra).coerceAtLeast(144f),
            height = (label.height + 24f).coerceAtLeast(72f),
        )
    }

    /**
     * The checks run from top to bottom, so the first match wins. A type containing "Enterprise"
     * gets tint5 even if it also contains "System". "Container_Boundary" hits the Container branch
     * before the System one. The word checks ignore case, but the three Node names must match
     * exactly, including case. The fill is the stroke at 10% alpha, and the text color is then
     * chosen against that fill.
     */
    private fun styleFor(macroType: String): C4SemanticColors {
        val stroke = when {
            macroType.contains("Enterprise", ignoreCase = true) -> palette.tint5()
            macroType.contains("Deployment", ignoreCase = true) || macroType == "Node" || macroType == "Node_L" || macroType == "Node_R" -> palette.tintNeutral()
            macroType.contains("Container", ignoreCase = true) -> palette.tint2()
            macroType.contains("System", ignoreCase = true) -> palette.tint1()
            else -> palette.tint0()
        }
        val fill = Color(ColorMath.withAlpha(stroke.argb, 0.10f))
        return C4SemanticColors(fill, stroke, textColorFor(fill))
    }

    /**
     * A node with no mermaid.c4.kind attribute reads as an empty string and falls through to
     * tint1. These checks are case-sensitive and run in order, so "ContainerDb" gets tint4 and
     * "ComponentQueue" gets tint3 before the Component check is reached.
     */
    private fun nodeStyle(node: Node): C4SemanticColors {
        val kind = node.attributes["mermaid.c4.kind"].orEmpty()
        val stroke = when {
            kind.startsWith("Person") -> palette.tint5()
            kind.contains("Db") -> palette.tint4()
            kind.contains("Queue") -> palette.tint3()
            kind.startsWith("Component") -> palette.tint2()
            else -> palette.tint1()
        }
        // Nodes get a slightly stronger fill (12% alpha) than boundaries (10% in styleFor).
        val fill = Color(ColorMath.withAlpha(stroke.argb, 0.12f))
        return C4SemanticColors(fill, stroke, textColorFor(fill))
    }

    /**
     * Picks the palette's onDark text color when isDark judges the fill, taken together with the
     * diagram background, to be dark; otherwise it picks onLight.
     */
    private fun textColorFor(fill: Color): Color = if (isDark(fill, Color(colors.background))) palette.onDark() else palette.onLight()

    /**
     * With no rects the bounds default to 400 by 240 at the origin. Otherwise the left and top are
     * clamped so they never exceed 0, which keeps the origin inside, and the right and bottom get
     * 20 of padding. For example, boxes spanning (30,40) to (300,200) give (0,0) to (320,220).
     */
    private fun boundsOf(rects: Collection<Rect>, legendItems: List<LegendItem>): Rect {
        if (rects.isEmpty()) return Rect(0f, 0f, 400f, 240f)
        val minX = rects.minOf { it.left }.coerceAtMost(0f)
        val minY = rects.minOf { it.top }.coerceAtMost(0f)
        val maxX = rects.maxOf { it.right } + 20f
        val maxY = rects.maxOf { it.bottom } + 20f
        val diagramBounds = Rect(minX, minY, maxX, maxY)
        if (legendItems.isEmpty()) return diagramBounds
        // The legend sits below diagramBounds, so in practice the union mostly extends the bottom
        // edge to the legend's bottom plus 12, and the right edge if the legend is wider.
        val legend = legendBounds(diagramBounds, legendItems)
        return Rect(
            min(diagramBounds.left, legend.left - 12f),
            min(diagramBounds.top, legend.top - 12f),
            max(diagramBounds.right, legend.right + 12f),
            max(diagramBounds.bottom, legend.bottom + 12f),
        )
    }

    /**
     * The z-indexes 1 to 6 stack the fill under the dashed border, then the badge fill, the badge
     * border, the two text lines and the link overlay. Colors from the cluster's own style
     * override the semantic colors from styleFor.
     */
    private fun boundaryCommands(cluster: Cluster, rect: Rect, boundaryLinks: Map<NodeId, String>): List<DrawCommand> {
        val commands = mutableListOf<DrawCommand>()
        val (type, label) = typeAndLabelOf(cluster)
        val semantic = styleFor(type)
        val fill = rgbOr(cluster.style.fill, semantic.fill)
        val stroke = rgbOr(cluster.style.stroke, semantic.stroke)
        // Boundaries always use the fixed 7/5 dash; only the stroke width can be overridden, and
        // it defaults to 1.5.
        val strokeStyle = StrokeStyle(cluster.style.strokeWidth ?: 1.5f, listOf(7f, 5f))
        commands += DrawCommand.BoxElement(rect, fill, 12f, 1)
        commands += DrawCommand.BorderOp(rect, strokeStyle, stroke, 12f, 2)
        // The badge is at most 166 wide, or narrower if the boundary is narrower, and 34 tall. The
        // label and type lines are drawn inside it, centred on offsets 13 and 28.
        val badge = Rect(
            rect.left + 10f,
            rect.top + 10f,
            min(rect.right - 10f, rect.left + 176f),
            rect.top + 44f,
        )
        commands += DrawCommand.BoxElement(badge, Color(colors.edgeLabelBackground), 10f, 3)
        commands += DrawCommand.BorderOp(badge, StrokeStyle(1f), stroke, 10f, 4)
        // Each text line gets the badge width minus 10 of padding on each side. A 300-wide
        // boundary gives a 166-wide badge, so the text can be at most 146 wide.
        commands += DrawCommand.TextElement(label, Point(badge.left + 10f, badge.top + 13f), boldFont, stroke, badge.size.width - 20f, TextAlign.START, TextBaseline.MIDDLE, 5)
        commands += DrawCommand.TextElement(type, Point(badge.left + 10f, badge.top + 28f), smallBoldFont, stroke, badge.size.width - 20f, TextAlign.START, TextBaseline.MIDDLE, 5)
        // The link overlay is an empty group carrying the link text and covering the whole
        // boundary rect. It sits on top at z 6.
        boundaryLinks[cluster.id]?.let { text ->
            commands += DrawCommand.AnnotatedElement(rect, DrawCommand.GroupElement(emptyList()), text, 6)
        }
        return commands
    }

    /**
     * The shape is drawn at z 6 and 7, the label at 8 and the link overlay at 9. Fill, stroke and
     * text colors from the node's own style override the semantic ones.
     */
    private fun nodeCommands(node: Node, rect: Rect, links: Map<NodeId, String>): List<DrawCommand> {
        val commands = mutableListOf<DrawCommand>()
        val semantic = nodeStyle(node)
        val fill = rgbOr(node.style.fill, semantic.fill)
        val stroke = rgbOr(node.style.stroke, semantic.stroke)
        val textColor = rgbOr(node.style.textColor, semantic.text)
        // Only the exact attribute value "true" makes the outline dashed (6/4); any other value,
        // or no value, gives a solid stroke.
        val strokeStyle = StrokeStyle(
            width = node.style.strokeWidth ?: 1.5f,
            dash = if (node.attributes["mermaid.c4.external"] == "true") listOf(6f, 4f) else null,
        )
        // Named shapes other than "octagon", and every shape without its own branch, become
        // rounded rectangles. Only ShapeStadium changes the corner radius.
        when (val shape = node.shape) {
            is NodeShape.Person -> drawPersonShape(rect, fill, stroke, strokeStyle, commands)
            is NodeShape.Component -> drawComponent(rect, fill, stroke, strokeStyle, commands)
            is NodeShape.HexagonIcon -> drawHexagon(rect, fill, stroke, strokeStyle, commands)
            is NodeShape.Named -> if (shape.kind == "octagon") {
                drawOctagon(rect, fill, stroke, strokeStyle, commands)
            } else {
                commands += DrawCommand.BoxElement(rect, fill, 12f, 6)
                commands += DrawCommand.BorderOp(rect, strokeStyle, stroke, 12f, 7)
            }
            else -> {
                // A stadium's radius is half its shorter side, so a 188 by 96 node gets 48, which
                // gives fully rounded ends.
                val radius = if (shape is NodeShape.ShapeStadium) min(rect.size.width, rect.size.height) / 2f else 12f
                commands += DrawCommand.BoxElement(rect, fill, radius, 6)
                commands += DrawCommand.BorderOp(rect, strokeStyle, stroke, radius, 7)
            }
        }
        // The label is centred in the rect and wraps 8 inside each side.
        commands += DrawCommand.TextElement(
            text = labelTextOf(node),
            position = Point((rect.left + rect.right) / 2f, (rect.top + rect.bottom) / 2f),
            font = titleFont,
            color = textColor,
            maxWidth = rect.size.width - 16f,
            align = TextAlign.CENTER,
            baseline = TextBaseline.MIDDLE,
            zIndex = 8,
        )
        links[node.id]?.let { text ->
            commands += DrawCommand.AnnotatedElement(rect, DrawCommand.GroupElement(emptyList()), text, 9)
        }
        return commands
    }

    /**
     * The rounded box gets two thin arcs. Each arc runs between points inset 12 from the sides and
     * 10 from the top or bottom edge. Its control points lie on the edge itself, so the top arc
     * bows upward and the bottom arc bows downward. The arcs use z 8, the same as the label.
     */
    private fun drawPersonShape(
        rect: Rect,
        fill: Color,
        stroke: Color,
        strokeStyle: StrokeStyle,
        commands: MutableList<DrawCommand>,
    ) {
        commands += DrawCommand.BoxElement(rect, fill, 12f, 6)
        commands += DrawCommand.BorderOp(rect, strokeStyle, stroke, 12f, 7)
        val topY = rect.top + 10f
        val bottomY = rect.bottom - 10f
        commands += DrawCommand.PathElement(
            PathShape(listOf(
                PathSegment.MoveTo(Point(rect.left + 12f, topY)),
                PathSegment.CubicTo(
                    Point(rect.left + 32f, rect.top),
                    Point(rect.right - 32f, rect.top),
                    Point(rect.right - 12f, topY),
                ),
            )),
            StrokeStyle(1f),
            stroke,
            8,
        )
        commands += DrawCommand.PathElement(
            PathShape(listOf(
                PathSegment.MoveTo(Point(rect.left + 12f, bottomY)),
                PathSegment.CubicTo(
                    Point(rect.left + 32f, rect.bottom),
                    Point(rect.right - 32f, rect.bottom),
                    Point(rect.right - 12f, bottomY),
                ),
            )),
            StrokeStyle(1f),
            stroke,
            8,
        )
    }

    /**
     * Both 10 by 10 bullets span x offsets 8 to 18 from the left. That 18 equals the extra width
     * measureNodeSize adds for components. The bullets sit at y offsets 12 to 22 and 28 to 38.
     */
    private fun drawComponent(
        rect: Rect,
        fill: Color,
        stroke: Color,
        strokeStyle: StrokeStyle,
        commands: MutableList<DrawCommand>,
    ) {
        commands += DrawCommand.BoxElement(rect, fill, 10f, 6)
        commands += DrawCommand.BorderOp(rect, strokeStyle, stroke, 10f, 7)
        val firstBullet = Rect(
            rect.left + 8f,
            rect.top + 12f,
            rect.left + 18f,
            rect.top + 22f,
        )
        val secondBullet = Rect(
            rect.left + 8f,
            rect.top + 28f,
            rect.left + 18f,
            rect.top + 38f,
        )
        commands += DrawCommand.BoxElement(firstBullet, Color(colors.edgeLabelBackground), 2f, 8)
        commands += DrawCommand.BorderOp(firstBullet, StrokeStyle(1f), stroke, 2f, 9)
        commands += DrawCommand.BoxElement(secondBullet, Color(colors.edgeLabelBackground), 2f, 8)
        commands += DrawCommand.BorderOp(secondBullet, StrokeStyle(1f), stroke, 2f, 9)
    }

    private fun drawHexagon(
        rect: Rect,
        fill: Color,
        stroke: Color,
        strokeStyle: StrokeStyle,
        commands: MutableList<DrawCommand>,
    ) {
        // The pointed sides are inset by 12% of the width, so a 188-wide node has its points 22.56
        // in from each corner along the top and bottom edges.
        val inset = rect.size.width * 0.12f
        val path = PathShape(listOf(
            PathSegment.MoveTo(Point(rect.left + inset, rect.top)),
            PathSegment.LineTo(Point(rect.right - inset, rect.top)),
            PathSegment.LineTo(Point(rect.right, (rect.top + rect.bottom) / 2f)),
            PathSegment.LineTo(Point(rect.right - inset, rect.bottom)),
            PathSegment.LineTo(Point(rect.left + inset, rect.bottom)),
            PathSegment.LineTo(Point(rect.left, (rect.top + rect.bottom) / 2f)),
            PathSegment.ClosePath,
        ))
        // The closed path is filled at z 6 through ArrowElement and then stroked at z 7 with the
        // node's stroke style.
        commands += DrawCommand.ArrowElement(path, fill, 6)
        commands += DrawCommand.PathElement(path, strokeStyle, stroke, 7)
    }

    private fun drawOctagon(
        rect: Rect,
        fill: Color,
        stroke: Color,
        strokeStyle: StrokeStyle,
        commands: MutableList<DrawCommand>,
    ) {
        // The corner cuts scale with the rect: 16% of the width and 18% of the height, so a 188 by
        // 96 node gets cuts of 30.08 by 17.28.
        val horizontal = rect.size.width * 0.16f
        val vertical = rect.size.height * 0.18f
        val path = PathShape(listOf(
            PathSegment.MoveTo(Point(rect.left + horizontal, rect.top)),
            PathSegment.LineTo(Point(rect.right - horizontal, rect.top)),
            PathSegment.LineTo(Point(rect.right, rect.top + vertical)),
            PathSegment.LineTo(Point(rect.right, rect.bottom - vertical)),
            PathSegment.LineTo(Point(rect.right - horizontal, rect.bottom)),
            PathSegment.LineTo(Point(rect.left + horizontal, rect.bottom)),
            PathSegment.LineTo(Point(rect.left, rect.bottom - vertical)),
            PathSegment.LineTo(Point(rect.left, rect.top + vertical)),
            PathSegment.ClosePath,
        ))
        commands += DrawCommand.ArrowElement(path, fill, 6)
        commands += DrawCommand.PathElement(path, strokeStyle, stroke, 7)
    }

    private fun edgeCommands(
        edge: Edge,
        routeIndex: Int,
        points: List<Point>,
        routeKind: RouteKind,
        layout: LaidOutDiagram,
    ): List<DrawCommand> {
        val commands = mutableListOf<DrawCommand>()
        // A route needs at least two points to have a segment and an arrow direction; with fewer,
        // the edge draws nothing at all, not even a label or link.
        if (points.size < 2) return commands
        val segments = mutableListOf<PathSegment>(PathSegment.MoveTo(points[0]))
        // Spline routes use the points after the first in groups of three as control, control,
        // end. Any one or two points left over become a single straight line to the last point.
        // With 5 points that is a cubic through points 1 to 3, then a line to point 4. With 4
        // points it is just the cubic.
        if (routeKind == RouteKind.Spline) {
            var index = 1
            while (index + 2 < points.size) {
                segments += PathSegment.CubicTo(points[index], points[index + 1], points[index + 2])
                index += 3
            }
            if (index < points.size) segments += PathSegment.LineTo(points.last())
        } else {
            for (index in 1 until points.size) segments += PathSegment.LineTo(points[index])
        }
        // Per-edge label style and links are looked up by route index, not by edge id. They
        // must stay in the same order as the streamer's edges.
        val labelStyle = streamer.edgeStyles()[routeIndex] ?: ThemeStyle()
        val edgeLink = streamer.edgeLinks()[routeIndex]
        val style = edge.style
        val stroke = rgbOr(style.stroke, Color(colors.edge))
        val strokeStyle = StrokeStyle(style.width ?: 1.5f, style.dash)
        // The route is drawn at z 3, so the arrowheads at z 4 and the label at z 9 and 10 sit
        // above it.
        commands += DrawCommand.PathElement(PathShape(segments), strokeStyle, stroke, 3)
        // Each arrowhead points along its end segment: END uses the last two points, START runs
        // from points[1] back to points[0]. On a spline these neighbours are control points, so
        // the head follows the curve's tangent.
        val tailPrev = points[points.size - 2]
        val tailEnd = points.last()
        val headStart = points[1]
        val headEnd = points.first()
        when (edge.arrow) {
            ArrowKind.END -> commands += arrowHead(tailPrev, tailEnd, stroke)
            ArrowKind.START -> commands += arrowHead(headStart, headEnd, stroke)
            ArrowKind.NONE -> Unit
            ArrowKind.BOTH -> {
                commands += arrowHead(tailPrev, tailEnd, stroke)
                commands += arrowHead(headStart, headEnd, stroke)
            }
        }
        // Only plain text labels are drawn; any other label kind, or a blank text, draws no label.
        val labelText = (edge.label as? NodeLabel.TextLabel)?.text
        if (!labelText.isNullOrBlank()) {
            // The label is anchored at the middle of the route's middle segment, not at half its
            // length. With 5 points that is halfway from index 2 to 3. The theme's offsets are
            // then applied to it.
            val segmentStart = points[(points.size - 1) / 2]
            // The +1 always stays in range: with 2 points the start index is 0, and in general
            // (size-1)/2 is less than size-1.
            val segmentEnd = points[(points.size - 1) / 2 + 1]
            val middle = Point((segmentStart.x + segmentEnd.x) / 2f, (segmentStart.y + segmentEnd.y) / 2f)
            val anchor = Point(middle.x + labelStyle.offsetX, middle.y + labelStyle.offsetY)
            // The background box pads the measured text by 4 on each side horizontally and 2
            // vertically, centred on the offset anchor.
            val labelSize = textMeasurer.measure(labelText, smallFont)
            val labelRect = Rect(
                anchor.x - labelSize.width / 2f - 4f,
                anchor.y - labelSize.height / 2f - 2f,
                anchor.x + labelSize.width / 2f + 4f,
                anchor.y + labelSize.height / 2f + 2f,
            )
            val labelBackground = rgbOr(style.labelBackground, Color(colors.edgeLabelBackground))
            commands += DrawCommand.BoxElement(labelRect, labelBackground, 3f, 9)
            commands += DrawCommand.TextElement(
                labelText,
                anchor,
                smallFont,
                rgbOr(labelStyle.labelColor, Color(colors.edgeLabelText)),
                align = TextAlign.CENTER,
                baseline = TextBaseline.MIDDLE,
                zIndex = 10,
            )
        }
        if (!edgeLink.isNullOrBlank()) {
            // The link overlay covers the bounding box of every route point, spline control points
            // included, grown by 8 on each side.
            val labelLeft = points.minOf { item -> item.x } - 8f
            val labelTop = points.minOf { item -> item.y } - 8f
            val labelRight = points.maxOf { item -> item.x } + 8f
            val labelBottom = points.maxOf { item -> item.y } + 8f
            commands += DrawCommand.AnnotatedElement(Rect(labelLeft, labelTop, labelRight, labelBottom), DrawCommand.GroupElement(emptyList()), edgeLink, 11)
        }
        return commands
    }

    /**
     * Only the endpoints move; interior points stay where layout put them. An edge with no
     * recognised anchor keeps both of its original ends.
     */
    private fun adjustAnchors(edge: Edge, points: List<Point>, layout: LaidOutDiagram): List<Point> {
        if (points.size < 2) return points
        val adjusted = points.toMutableList()
        anchorPoint(edge.from, edge.fromAnchor, layout)?.let { adjusted[0] = it }
        anchorPoint(edge.to, edge.toAnchor, layout)?.let { adjusted[adjusted.lastIndex] = it }
        return adjusted
    }

    /**
     * Returns the midpoint of the named side of the node's box. It returns null when the side is
     * not one of T, R, B or L, or when the node has no box.
     */
    private fun anchorPoint(nodeId: NodeId, side: String?, layout: LaidOutDiagram): Point? {
        val anchorSide = when (side) {
            "T" -> Side.TOP
            "R" -> Side.RIGHT
            "B" -> Side.BOTTOM
            "L" -> Side.LEFT
            else -> return null
        }
        val rect = layout.nodeBoxes[nodeId] ?: return null
        return when (anchorSide) {
            Side.TOP -> Point((rect.left + rect.right) / 2f, rect.top)
            Side.RIGHT -> Point(rect.right, (rect.top + rect.bottom) / 2f)
            Side.BOTTOM -> Point((rect.left + rect.right) / 2f, rect.bottom)
            Side.LEFT -> Point(rect.left, (rect.top + rect.bottom) / 2f)
        }
    }

    /**
     * The tip sits at the end point, and the base is 8 back along the segment, with corners 4 out
     * on each side. For example, from (0,0) to (10,0) the unit vector is (1,0), the base is (2,0)
     * and the corners are (2,4) and (2,-4).
     */
    private fun arrowHead(from: Point, to: Point, color: Color): DrawCommand {
        val dx = to.x - from.x
        val dy = to.y - from.y
        // Degenerate segments get an empty closed path instead of a triangle.
        val length = sqrt(dx * dx + dy * dy).takeIf { it > 0.0001f }
            ?: return DrawCommand.ArrowElement(PathShape(listOf(PathSegment.MoveTo(to), PathSegment.ClosePath)), color, 4)
        val ux = dx / length
        val uy = dy / length
        val back = 8f
        val base = Point(to.x - ux * back, to.y - uy * back)
        val left = Point(base.x - uy * back * 0.5f, base.y + ux * back * 0.5f)
        val right = Point(base.x + uy * back * 0.5f, base.y - ux * back * 0.5f)
        return DrawCommand.ArrowElement(PathShape(listOf(PathSegment.MoveTo(to), PathSegment.LineTo(left), PathSegment.LineTo(right), PathSegment.ClosePath)), color, 4)
    }

    /**
     * The title sits at offset (12,12). Rows start 42 below the top and step by 24, each with a 32
     * by 18 swatch. The last row ends at 24n+36, so the 52+24n height from legendBounds leaves 16
     * below it.
     */
    private fun legendCommands(bounds: Rect, legendItems: List<LegendItem>): List<DrawCommand> {
        val commands = mutableListOf<DrawCommand>()
        val legend = legendBounds(bounds, legendItems)
        commands += DrawCommand.BoxElement(legend, Color(colors.edgeLabelBackground), 10f, 20)
        commands += DrawCommand.BorderOp(legend, StrokeStyle(1f), Color(colors.clusterStroke), 10f, 21)
        commands += DrawCommand.TextElement("Legend", Point(legend.left + 12f, legend.top + 12f), boldFont, Color(colors.edgeLabelText), legend.size.width - 24f, TextAlign.START, TextBaseline.TOP, 22)
        var currentY = legend.top + 42f
        legendItems.forEach { item ->
            val swatch = Rect(legend.left + 12f, currentY, legend.left + 44f, currentY + 18f)
            // Relationship entries show a 2-wide line across the swatch; all other entries show a
            // filled and bordered box. Both fall back to the theme colors when the item has none.
            if (item.kind == "relationship") {
                val centerY = (swatch.top + swatch.bottom) / 2f
                val path = PathShape(listOf(PathSegment.MoveTo(Point(swatch.left, centerY)), PathSegment.LineTo(Point(swatch.right, centerY))))
                commands += DrawCommand.PathElement(path, StrokeStyle(2f), rgbOr(item.stroke, Color(colors.edge)), 22)
            } else {
                commands += DrawCommand.BoxElement(swatch, rgbOr(item.fill, Color(colors.nodeFill)), 4f, 22)
                commands += DrawCommand.BorderOp(swatch, StrokeStyle(1f), rgbOr(item.stroke, Color(colors.nodeStroke)), 4f, 23)
            }
            // The swatch's right edge is the legend's left plus 44, so each row's text may use the
            // legend width minus 66.
            commands += DrawCommand.TextElement(item.label, Point(swatch.right + 10f, swatch.top + 9f), smallFont, rgbOr(item.text, Color(colors.edgeLabelText)), legend.right - swatch.right - 22f, TextAlign.START, TextBaseline.MIDDLE, 24)
            currentY += 24f
        }
        return commands
    }

    private fun legendBounds(bounds: Rect, items: List<LegendItem>): Rect {
        // The width is the widest label plus 72, but never less than 164. An empty list uses 72 as
        // the label width, which gives 164. Labels 120 wide give 192. The box is placed 16 right
        // of the diagram's left edge and 16 below its bottom.
        val labelWidth = items.map { textMeasurer.measure(it.label, smallFont).width }.maxOrNull() ?: 72f
        val legendWidth = max(164f, labelWidth + 72f)
        val legendHeight = 52f + (items.size * 24f)
        return Rect(
            bounds.left + 16f,
            bounds.bottom + 16f,
            bounds.left + 16f + legendWidth,
            bounds.bottom + 16f + legendHeight,
        )
    }

    // A boundary label may carry its macro type as a "__type:<type>\n<label>" prefix.
    private fun typeAndLabelOf(cluster: Cluster): Pair<String, String> {
        // The prefix "__type:" is 7 characters long, so substring(7) starts right after it. For
        // example, "__type:System_Boundary\nBank" yields the pair (System_Boundary, Bank). A
        // prefixed label with no line break uses the whole rest as the type and the cluster id as
        // the label. A label without the prefix gets the type "Boundary".
        val raw = (cluster.label as? NodeLabel.TextLabel)?.text.orEmpty()
        if (raw.startsWith("__type:")) {
            val lineBreak = raw.indexOf('\n')
            if (lineBreak > 0) return raw.substring(7, lineBreak) to raw.substring(lineBreak + 1)
            return raw.removePrefix("__type:") to cluster.id.value
        }
        return "Boundary" to raw.ifBlank { cluster.id.value }
    }

    /**
     * A missing or empty text falls back to the node id; whitespace-only text is kept as is.
     */
    private fun labelTextOf(node: Node): String = (node.label as? NodeLabel.TextLabel)?.text?.takeIf { it.isNotEmpty() } ?: node.id.value

    private fun titleFontOf(node: Node): Font = titleFont

    /**
     * Links are read from the streamer on every call, so nodes drawn later see any links streamed
     * in since the last draw.
     */
    private fun nodeCommandsOf(node: Node, rect: Rect): List<DrawCommand> = nodeCommands(node, rect, streamer.nodeLinks())

    private fun boundaryCommandsOf(cluster: Cluster, rect: Rect): List<DrawCommand> = boundaryCommands(cluster, rect, streamer.boundaryLinks())

    private fun backgroundOf(diagram: DiagramModel, layout: LaidOutDiagram): Color = Color(colors.background)

    /**
     * When layout comes from withLayout, its cluster boxes are the same rects that withLayout
     * passed to boundsOf. The legend is therefore placed exactly where the widened bounds left
     * room for it.
     */
    private fun legendOf(diagram: DiagramModel, layout: LaidOutDiagram): List<DrawEntity> {
        val items = streamer.legendItems()
        if (items.isEmpty()) return emptyList()
        return listOf(
            DrawEntity(
                key = DiagramKeys.decorationKey("mermaid", "c4", "legend"),
                commands = legendCommands(boundsOf(layout.nodeBoxes.values + layout.clusterBoxes.values, emptyList()), items),
            ),
        )
    }

    /**
     * Every cluster box is rebuilt from the node boxes, replacing any that layout produced.
     * Clusters without placed nodes get no entry. Because the map keeps insertion order and
     * children are stored before their parent, nested boundaries come before the boundaries that
     * enclose them.
     */
    private fun withLayout(model: DiagramModel, layout: LaidOutDiagram): LaidOutDiagram {
        val boundaryRects = linkedMapOf<NodeId, Rect>()
        for (cluster in model.clusters) layoutBoundary(cluster, layout.nodeBoxes, boundaryRects)
        return layout.copy(
            clusterBoxes = boundaryRects,
            bounds = boundsOf(layout.nodeBoxes.values + boundaryRects.values, streamer.legendItems()),
        )
    }

    private fun entitiesOf(model: DiagramModel, layout: LaidOutDiagram): List<DrawEntity> = itemBuilder.build(model, layout)

    /**
     * Each box encloses its own nodes plus the boxes of its non-empty children, so each level of
     * nesting adds another 18 of padding. A cluster with nothing placed returns null and adds no
     * box to its parent.
     */
    private fun layoutBoundary(cluster: Cluster, nodeRects: Map<NodeId, Rect>, boundaryRects: MutableMap<NodeId, Rect>): Rect? {
        val rects = mutableListOf<Rect>()
        rects += cluster.nodeIds.mapNotNull(nodeRects::get)
        cluster.children.forEach { child -> layoutBoundary(child, nodeRects, boundaryRects)?.let(rects::add) }
        if (rects.isEmpty()) return null
        val (type, label) = typeAndLabelOf(cluster)
        // Both badge lines are measured together, wrapped at 220. The top then leaves their height
        // plus 24 for the badge, so a 30-tall label puts the top edge 54 above the highest child.
        val labelSize = textMeasurer.measure("$label\n$type", boldFont, 220f)
        val left = rects.minOf { item -> item.left } - 18f
        val top = rects.minOf { item -> item.top } - (labelSize.height + 24f)
        val right = rects.maxOf { item -> item.right } + 18f
        val bottom = rects.maxOf { item -> item.bottom } + 18f
        return Rect(left, top, right, bottom).also { boundaryRects[cluster.id] = it }
    }

    /**
     * An explicit style color always wins over the fallback color.
     */
    private fun rgbOr(rgb: Rgb?, fallback: Color): Color = rgb?.let { Color(it.argb) } ?: fallback
}
