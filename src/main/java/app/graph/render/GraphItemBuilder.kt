/*
 * Turns a laid-out diagram into a flat list of keyed drawing entities, one per background,
 * cluster, edge and node, followed by whatever extra entities the style adds. The build method
 * walks the model in a fixed order and reads positions from the layout's node boxes, cluster boxes
 * and edge routes. Each shape, path, arrowhead and label is made by the private helpers further
 * down. The style object can replace the commands for a cluster, edge or node, and it supplies the
 * colours, fonts, arrowheads, corner radii and endpoint adjustment. Which item draws over which is
 * set by each command's zIndex, not by its place in the list.
 */
package app.graph.render

import app.textcache.DiagramKeys
import app.textcache.DrawEntity
import draw.ArrowHead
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
import ir.Cluster
import ir.DiagramModel
import ir.ArrowKind
import ir.Edge
import ir.EdgeKind
import ir.Node
import ir.NodeId
import ir.NodeShape
import layout.LaidOutDiagram
import layout.RouteKind
import text.TextMeasurer
import text.TextSize
import kotlin.math.sqrt

/**
 * Horizontal inset on each side of a node's label. A 100-wide node box gives its label a maxWidth
 * of 100 - 2 * 8 = 84.
 */
private const val DEFAULT_MARGIN = 8

/**
 * Holds no state between calls besides the measurer and the style, so one instance can build
 * several diagrams in turn. Every key it emits includes style.family.
 */
internal class GraphItemBuilder(
    private val textMeasurer: TextMeasurer,
    private val style: GraphRenderStyle,
) {
    /**
     * The output order is background, then clusters with parents before children, then edges in
     * model order, then nodes, then the style's extras. A node or cluster with no box in the
     * layout produces no entity.
     */
    fun build(
        diagram: DiagramModel,
        layout: LaidOutDiagram,
    ): List<DrawEntity> {
        val items = mutableListOf<DrawEntity>()
        // The background entity exists only when the style returns a colour. It fills
        // layout.bounds at zIndex -10, beneath everything else here.
        style.backgroundColor(diagram, layout)?.let { background ->
            items += DrawEntity(
                DiagramKeys.backgroundKey(style.family),
                listOf(DrawCommand.BoxElement(rect = layout.bounds, color = background, zIndex = -10)),
            )
        }

        addClusterItems(diagram.clusters, layout, items)

        // associateBy keeps the last layout for each (from, to) pair, so every model edge with
        // those endpoints reuses that one route.
        val layoutByEndpoints =
            layout.edgeLayouts.associateBy { it.from to it.to }

        // The edge index goes into the key, so parallel edges between the same two nodes still get
        // distinct keys.
        diagram.edges.forEachIndexed { index, edge ->
            val routed = layoutByEndpoints[edge.from to edge.to]
            // With no routed layout, a straight two-point line is built from the node boxes. If
            // either node has no box, the edge is skipped entirely.
            val endpoints = routed?.points ?: edgeEndpoints(
                fromId = edge.from,
                toId = edge.to,
                nodeRects = layout.nodeBoxes,
            ) ?: return@forEachIndexed
            // The adjuster runs on routed and fallback points alike, and everything below (path,
            // arrowheads, labels) uses its result rather than the raw layout points.
            val adjusted = style.edgeEndpointAdjuster(edge, endpoints, layout)
            // Edges with no routed layout are always treated as polylines.
            val route = routed?.kind ?: RouteKind.Polyline
            // When the style supplies edgeCommands and the call returns non-null, those commands
            // replace the default path, arrowheads and labels completely. A null result falls back
            // to the defaults.
            val commands = style.edgeCommands?.invoke(edge, index, adjusted, route, layout)
                ?: createEdgeItems(edge, adjusted, route)
            items += DrawEntity(
                DiagramKeys.edgeKey(style.family, edge.from.value, edge.to.value, index),
                commands,
            )
        }

        // Nodes are iterated from the model, not from the layout, so boxes that do not match a
        // model node are never drawn.
        diagram.nodes.forEach { node ->
            val rect = layout.nodeBoxes[node.id] ?: return@forEach
            items += createNodeItem(node, rect)
        }

        // Style extras are appended last and take their place in the list, not their depth, from
        // that position.
        items.addAll(style.extraEntities(diagram, layout))
        return items
    }

    private fun addClusterItems(
        clusters: List<Cluster>,
        layout: LaidOutDiagram,
        out: MutableList<DrawEntity>,
    ) {
        clusters.forEach { cluster ->
            layout.clusterBoxes[cluster.id]?.let { rect ->
                val commands = style.clusterCommands?.invoke(cluster, rect)
                    ?: createClusterItems(cluster, rect)
                out += DrawEntity(
                    DiagramKeys.clusterKey(style.family, cluster.id.value),
                    commands,
                )
            }
            addClusterItems(cluster.children, layout, out)
        }
    }

    private fun createNodeItem(
        node: Node,
        rect: Rect,
    ): DrawEntity {
        // A custom nodeCommands hook replaces shape, label and hyperlink in one go. If it returns
        // null, the node still gets an entity under its key, just with no commands.
        style.nodeCommands?.let { custom ->
            return DrawEntity(DiagramKeys.nodeKey(style.family, node.id.value), custom(node, rect) ?: emptyList())
        }

        val commands = mutableListOf<DrawCommand>()
        // The node's own fill and stroke colours win over the style defaults. Stroke width
        // defaults to 1.2.
        val fill = node.style.fill?.let { Color(it.argb) } ?: style.nodeFill
        val stroke = node.style.stroke?.let { Color(it.argb) } ?: style.nodeStroke
        val strokeStyle = StrokeStyle(width = node.style.strokeWidth ?: 1.2f)

        // Depth order inside a node: fill at 7, outline at 8, label at 9, hyperlink annotation at
        // 10.
        when (node.shape) {
            NodeShape.ShapeEllipse,
            NodeShape.ShapeCircle,
            -> {
                // One path is shared by the fill and the outline, so both follow exactly the same
                // curve. The fill goes to ArrowElement, which takes no stroke style.
                val path = buildEllipsePath(rect)
                commands += DrawCommand.ArrowElement(path = path, color = fill, zIndex = 7)
                commands += DrawCommand.PathElement(
                    path = path,
                    style = strokeStyle,
                    color = stroke,
                    zIndex = 8,
                )
            }

            NodeShape.Diamond -> {
                // The diamond's corners are the midpoints of the four box edges. It starts at the
                // top and runs right, bottom, left.
                val centerX = (rect.left + rect.right) / 2f
                val centerY = (rect.top + rect.bottom) / 2f
                val path =
                    PathShape(
                        listOf(
                            PathSegment.MoveTo(Point(centerX, rect.top)),
                            PathSegment.LineTo(Point(rect.right, centerY)),
                            PathSegment.LineTo(Point(centerX, rect.bottom)),
                            PathSegment.LineTo(Point(rect.left, centerY)),
                            PathSegment.ClosePath,
                        ),
                    )
                commands += DrawCommand.ArrowElement(path = path, color = fill, zIndex = 7)
                commands += DrawCommand.PathElement(
                    path = path,
                    style = strokeStyle,
                    color = stroke,
                    zIndex = 8,
                )
            }

            else -> {
                // Every shape other than Ellipse, Circle and Diamond falls back to a rounded rect,
                // with its corner radius taken from the style.
                val cornerRadius = style.nodeCorner(node, rect)
                commands += DrawCommand.BoxElement(
                    rect = rect,
                    color = fill,
                    cornerRadius = cornerRadius,
                    zIndex = 7,
                )
                commands += DrawCommand.BorderOp(
                    rect = rect,
                    style = strokeStyle,
                    color = stroke,
                    cornerRadius = cornerRadius,
                    zIndex = 8,
                )
            }
        }

        // The label is centred on the box centre, whatever the shape.
        val label = style.nodeLabel(node)
        val textOrigin =
            Point(
                x = (rect.left + rect.right) / 2f,
                y = (rect.top + rect.bottom) / 2f,
            )
        val font = style.nodeFontOf(node, style)
        // The text colour is chosen in this order: the style override, then the node's own font
        // colour, then the default.
        val color =
            style.nodeTextColorOf(node, style)
                ?: node.style.textColor?.let { Color(it.argb) }
                ?: style.nodeText
        // maxWidth is the box width minus both margins, so a node narrower than 16 gets a negative
        // limit. This value is passed on unchanged to the measurer and the command.
        commands +=
            createTextItem(
                text = label,
                origin = textOrigin,
                font = font,
                color = color,
                maxWidth = rect.size.width - DEFAULT_MARGIN * 2f,
                align = TextAlign.CENTER,
                vAlign = TextBaseline.MIDDLE,
                z = 9,
            )

        // Only a non-blank link adds a command: an empty group, annotated with the link and
        // covering the whole node box.
        style.hyperlinkOf(node)?.let { link ->
            if (link.isNotBlank()) {
                commands += DrawCommand.AnnotatedElement(bounds = rect, command = DrawCommand.GroupElement(emptyList()), annotation = link, zIndex = 10)
            }
        }
        return DrawEntity(DiagramKeys.nodeKey(style.family, node.id.value), commands)
    }

    /**
     * Fill at 0, border at 1 and title at 2 all lie below edges (3 and up) and nodes (7 and up).
     * The corner radius is fixed at 12 and cannot be changed through the style.
     */
    private fun createClusterItems(
        cluster: Cluster,
        rect: Rect,
    ): List<DrawCommand> {
        val commands = mutableListOf<DrawCommand>()
        val fill = cluster.style.fill?.let { Color(it.argb) } ?: style.clusterFill
        commands += DrawCommand.BoxElement(rect = rect, color = fill, cornerRadius = 12f, zIndex = 0)
        commands +=
            DrawCommand.BorderOp(
                rect = rect,
                style = StrokeStyle(width = cluster.style.strokeWidth ?: 1.2f),
                color = cluster.style.stroke?.let { Color(it.argb) } ?: style.clusterStroke,
                cornerRadius = 12f,
                zIndex = 1,
            )
        // A blank title emits no text command. The title is anchored at its top-left corner, 12
        // right of and 10 below the box corner, with 12 reserved on each side (width - 24).
        val title = cluster.label.styleText()
        if (title.isNotBlank()) {
            commands +=
                createTextItem(
                    text = title,
                    origin = Point(rect.left + 12f, rect.top + 10f),
                    font = style.clusterFont,
                    color = style.clusterText,
                    maxWidth = rect.size.width - 24f,
                    align = TextAlign.START,
                    vAlign = TextBaseline.TOP,
                    z = 2,
                )
        }
        return commands
    }

    private fun createEdgeItems(
        edge: Edge,
        points: List<Point>,
        route: RouteKind,
    ): List<DrawCommand> {
        val color = edge.style.stroke?.let { Color(it.argb) } ?: style.edgeColor
        // An explicit edge width wins. Otherwise DOTTED edges get 2.2 and all other kinds 1.5.
        // This width also scales the arrowheads in createArrowhead.
        val baseWidth =
            edge.style.width ?: if (edge.kind == EdgeKind.DOTTED) {
                2.2f
            } else {
                1.5f
            }
        val stroke =
            StrokeStyle(
                width = baseWidth,
                dash = edge.style.dash,
            )
        val commands = mutableListOf<DrawCommand>()
        commands +=
            DrawCommand.PathElement(
                path = buildCurvePath(points, route),
                style = stroke,
                color = color,
                zIndex = 3,
            )
        // Arrowheads are added after the path, so both share the stroke colour and width.
        addArrowheads(edge, points, route, color, stroke, commands)
        // A blank label adds nothing, because orEmpty turns the missing pair into an empty list.
        // Otherwise a rounded box at 5 sits under the text at 6.
        commands +=
            edge.label
                .styleText()
                .takeIf(String::isNotBlank)
                ?.let { label ->
                    val anchor = labelAnchor(points, route)
                    // The measured size pads the label box by 4 on the left and right and 2 on the
                    // top and bottom. For a 40×12 label anchored at (100, 50), the box runs from
                    // (76, 42) with size 48×16.
                    val size =
                        textMeasurer.measure(
                            text = label,
                            font = style.edgeLabelFontOf(edge, "edge", style),
                            maxWidth = 160f,
                        )
                    val rect =
                        Rect(
                            origin =
                                Point(
                                    x = anchor.x - size.width / 2f - 4f,
                                    y = anchor.y - size.height / 2f - 2f,
                                ),
                            size = Size(size.width + 8f, size.height + 4f),
                        )
                    listOf(
                        DrawCommand.BoxElement(
                            rect = rect,
                            color = edge.style.labelBackground?.let { Color(it.argb) } ?: style.edgeLabelBackground,
                            cornerRadius = 4f,
                            zIndex = 5,
                        ),
                        createTextItem(
                            text = label,
                            origin = anchor,
                            font = style.edgeLabelFontOf(edge, "edge", style),
                            color =
                                style.edgeLabelColorOf(edge, "edge", style)
                                    ?: style.edgeLabelText,
                            maxWidth = 160f,
                            align = TextAlign.CENTER,
                            vAlign = TextBaseline.MIDDLE,
                            z = 6,
                        ),
                    )
                }.orEmpty()
        // Head and tail labels come from the edge's extension map and sit on the route's last and
        // first points, centred on the endpoint itself.
        addEdgeEndLabel(
            label = edge.extensions["dot.edge.headlabel"],
            at = points.last(),
            color = color,
            out = commands,
            edge = edge,
            port = "dot.edge.head",
        )
        addEdgeEndLabel(
            label = edge.extensions["dot.edge.taillabel"],
            at = points.first(),
            color = color,
            out = commands,
            edge = edge,
            port = "dot.edge.tail",
        )
        return commands
    }

    /**
     * Halfway along the route: the middle point (t = 0.5) of the middle cubic of a spline, else the
     * middle of the middle segment, so a two-point edge gets its label between its ends.
     */
    private fun labelAnchor(
        points: List<Point>,
        route: RouteKind,
    ): Point {
        // Spline points are read as a start point followed by groups of three (control, control,
        // end). The cubic picked here is the middle one.
        if (route == RouteKind.Spline && points.size >= 4) {
            // This is the start index of the middle cubic, computed with integer division. For 10
            // points there are 3 cubics: ((9/3) - 1) / 2 * 3 = 3, so points 3 to 6 are used. For 7
            // points, (2 - 1) / 2 = 0, so with two cubics the first one is chosen.
            val start = ((points.size - 1) / 3 - 1) / 2 * 3
            val (p0, c1, c2, p3) = points.subList(start, start + 4)
            // This is the cubic Bézier at t = 0.5, with weights 1, 3, 3, 1 over 8.
            return Point((p0.x + 3f * c1.x + 3f * c2.x + p3.x) / 8f, (p0.y + 3f * c1.y + 3f * c2.y + p3.y) / 8f)
        }
        // For an odd count, a and b are the same middle point. For an even count, they are the two
        // points around the middle. For example, 3 points give points[1] and 4 points give the
        // midpoint of points[1] and points[2].
        val a = points[(points.size - 1) / 2]
        val b = points[points.size / 2]
        return Point((a.x + b.x) / 2f, (a.y + b.y) / 2f)
    }

    /**
     * Port names the end ("dot.edge.head" or "dot.edge.tail") so the style can pick a font and
     * colour per end. The text falls back to the edge's stroke colour, not the style's label
     * colour.
     */
    private fun addEdgeEndLabel(
        label: String?,
        at: Point,
        color: Color,
        out: MutableList<DrawCommand>,
        edge: Edge,
        port: String,
    ) {
        // Null, empty or whitespace-only labels are skipped.
        if (label.isNullOrBlank()) return
        val font = style.edgeLabelFontOf(edge, port, style)
        val size = textMeasurer.measure(label, font, maxWidth = 120f)
        // The padding rule matches the main label (4 horizontal, 2 vertical), but the width cap is
        // 120. The background always uses the style's default, ignoring any labelBackground on the
        // edge.
        out +=
            DrawCommand.BoxElement(
                rect =
                    Rect(
                        origin =
                            Point(
                                x = at.x - size.width / 2f - 4f,
                                y = at.y - size.height / 2f - 2f,
                            ),
                        size = Size(size.width + 8f, size.height + 4f),
                    ),
                color = style.edgeLabelBackground,
                cornerRadius = 4f,
                zIndex = 5,
            )
        out +=
            createTextItem(
                text = label,
                origin = at,
                font = font,
                color = style.edgeLabelColorOf(edge, port, style) ?: color,
                maxWidth = 120f,
                align = TextAlign.CENTER,
                vAlign = TextBaseline.MIDDLE,
                z = 6,
            )
    }

    /**
     * Every text command built here carries precomputed bounds, so the label is measured once more
     * here even when the caller has already measured it.
     */
    private fun createTextItem(
        text: String,
        origin: Point,
        font: Font,
        color: Color,
        maxWidth: Float?,
        align: TextAlign,
        vAlign: TextBaseline,
        z: Int,
    ): DrawCommand.TextElement {
        // The measured size only feeds bounds, which culling reads. The draw command itself carries
        // the origin and alignment.
        val measured = textMeasurer.measure(text, font, maxWidth)
        return DrawCommand.TextElement(
            text = text,
            position = origin,
            font = font,
            color = color,
            maxWidth = maxWidth,
            align = align,
            baseline = vAlign,
            zIndex = z,
            bounds = alignTextBox(origin, measured, align, vAlign),
        )
    }

    /**
     * Converts an anchor point plus alignment into the top-left of the text box. For CENTER and
     * MIDDLE with a 40×12 size at (100, 50), the box starts at (80, 44).
     */
    private fun alignTextBox(
        origin: Point,
        size: TextSize,
        align: TextAlign,
        vAlign: TextBaseline,
    ): Rect {
        val left =
            when (align) {
                TextAlign.START -> origin.x
                TextAlign.CENTER -> origin.x - size.width / 2f
                TextAlign.END -> origin.x - size.width
            }
        val top =
            when (vAlign) {
                TextBaseline.TOP -> origin.y
                TextBaseline.MIDDLE -> origin.y - size.height / 2f
                TextBaseline.BOTTOM -> origin.y - size.height
                // ALPHABETIC treats origin.y as the baseline, so the top is one ascent above it.
                TextBaseline.ALPHABETIC -> origin.y - size.ascent
            }
        return Rect(origin = Point(left, top), size = Size(size.width, size.height))
    }

    /**
     * The fallback route always leaves from the middle of the source's right side and enters the
     * middle of the target's left side, whatever their relative positions.
     */
    private fun edgeEndpoints(
        fromId: NodeId,
        toId: NodeId,
        nodeRects: Map<NodeId, Rect>,
    ): List<Point>? {
        val fromRect = nodeRects[fromId] ?: return null
        val toRect = nodeRects[toId] ?: return null
        return listOf(
            Point(fromRect.right, (fromRect.top + fromRect.bottom) / 2f),
            Point(toRect.left, (toRect.top + toRect.bottom) / 2f),
        )
    }

    /**
     * The head tangent points forward along the last segment. The tail tangent points backward out
     * of the first segment. In both cases the shape therefore extends from the tip back into the
     * edge.
     */
    private fun addArrowheads(
        edge: Edge,
        points: List<Point>,
        route: RouteKind,
        color: Color,
        stroke: StrokeStyle,
        out: MutableList<DrawCommand>,
    ) {
        // A route with fewer than two points has no direction, so it gets no arrowheads.
        if (points.size < 2) return
        // The boolean says whether the edge's arrow kind marks this end. The style turns that into
        // a head type, and ArrowHead.None means nothing is drawn.
        val head = style.arrowHeadOf(
            edge,
            edge.arrow == ArrowKind.END || edge.arrow == ArrowKind.BOTH,
        )
        val tail = style.arrowHeadOf(
            edge,
            edge.arrow == ArrowKind.START || edge.arrow == ArrowKind.BOTH,
        )
        createArrowhead(
            head = head,
            tangent = endTangent(points, route),
            tip = points.last(),
            color = color,
            stroke = stroke,
        )?.let(out::add)
        createArrowhead(
            head = tail,
            tangent = startTangent(points, route),
            tip = points.first(),
            color = color,
            stroke = stroke,
        )?.let(out::add)
    }

    /**
     * Returns null for None and for a zero-length tangent. The latter happens when the two end
     * points coincide, because the direction cannot be normalised.
     */
    private fun createArrowhead(
        head: ArrowHead,
        tangent: Point,
        tip: Point,
        color: Color,
        stroke: StrokeStyle,
    ): DrawCommand? {
        if (head == ArrowHead.None) return null
        val length = sqrt(tangent.x * tangent.x + tangent.y * tangent.y)
        if (length <= 0.0001f) return null
        val ux = tangent.x / length
        val uy = tangent.y / length
        // Head size scales with stroke width, with a floor of 1. A 1.5 stroke gives 12, and a 2.2
        // stroke gives 17.6.
        val size = 8f * stroke.width.coerceAtLeast(1f)
        // (nx, ny) is the tangent rotated by 90°, used for the sideways offsets.
        val nx = -uy
        val ny = ux

        // Offsets from the tip: "along" goes back against the tangent, "across" along its normal.
        fun point(
            along: Float,
            across: Float,
        ): Point =
            Point(
                x = tip.x - ux * along + nx * across,
                y = tip.y - uy * along + ny * across,
            )

        // Triangle and OpenTriangle tips sit exactly at the endpoint and reach back by size, with
        // half that size on each side. Diamonds reach size back and a third of size to each side.
        return when (head) {
            ArrowHead.Triangle -> {
                val path =
                    PathShape(
                        listOf(
                            PathSegment.MoveTo(tip),
                            PathSegment.LineTo(point(size, -size / 2f)),
                            PathSegment.LineTo(point(size, size / 2f)),
                            PathSegment.ClosePath,
                        ),
                    )
                DrawCommand.ArrowElement(path = path, color = color, zIndex = 10)
            }

            // Open shapes are left unclosed or stroked with the edge's stroke style, dash
            // included. Filled shapes go through ArrowElement with the colour only.
            ArrowHead.OpenTriangle -> {
                val path =
                    PathShape(
                        listOf(
                            PathSegment.MoveTo(point(size, -size / 2f)),
                            PathSegment.LineTo(tip),
                            PathSegment.LineTo(point(size, size / 2f)),
                        ),
                    )
                DrawCommand.PathElement(path = path, style = stroke, color = color, zIndex = 10)
            }

            // The bar lies across the line exactly at the tip, spanning size/2 on each side.
            ArrowHead.Bar -> {
                val path =
                    PathShape(
                        listOf(
                            PathSegment.MoveTo(point(0f, -size / 2f)),
                            PathSegment.LineTo(point(0f, size / 2f)),
                        ),
                    )
                DrawCommand.PathElement(path = path, style = stroke, color = color, zIndex = 10)
            }

            // Two strokes cross at the tip, each reaching size/2 forward and back and size/2 to
            // each side.
            ArrowHead.Cross -> {
                val path =
                    PathShape(
                        listOf(
                            PathSegment.MoveTo(point(size / 2f, -size / 2f)),
                            PathSegment.LineTo(point(-size / 2f, size / 2f)),
                            PathSegment.MoveTo(point(size / 2f, size / 2f)),
                            PathSegment.LineTo(point(-size / 2f, -size / 2f)),
                        ),
                    )
                DrawCommand.PathElement(path = path, style = stroke, color = color, zIndex = 10)
            }

            ArrowHead.Diamond, ArrowHead.OpenDiamond -> {
                val path =
                    PathShape(
                        listOf(
                            PathSegment.MoveTo(tip),
                            PathSegment.LineTo(point(size / 2f, -size / 3f)),
                            PathSegment.LineTo(point(size, 0f)),
                            PathSegment.LineTo(point(size / 2f, size / 3f)),
                            PathSegment.ClosePath,
                        ),
                    )
                if (head == ArrowHead.Diamond) {
                    DrawCommand.ArrowElement(path = path, color = color, zIndex = 10)
                } else {
                    DrawCommand.PathElement(path = path, style = stroke, color = color, zIndex = 10)
                }
            }

            // The circle is centred size/2 back from the tip with radius size/2, so its edge just
            // touches the tip.
            ArrowHead.Circle, ArrowHead.OpenCircle -> {
                val path =
                    buildCirclePath(
                        point(size / 2f, 0f),
                        size / 2f,
                    )
                if (head == ArrowHead.Circle) {
                    DrawCommand.ArrowElement(path = path, color = color, zIndex = 10)
                } else {
                    DrawCommand.PathElement(path = path, style = stroke, color = color, zIndex = 10)
                }
            }

            ArrowHead.None -> null
        }
    }

    // Both route kinds currently take the direction of the last segment.
    private fun endTangent(
        points: List<Point>,
        route: RouteKind,
    ): Point =
        if (route == RouteKind.Spline && points.size >= 4) {
            Point(
                points.last().x - points[points.lastIndex - 1].x,
                points.last().y - points[points.lastIndex - 1].y,
            )
        } else {
            Point(
                points.last().x - points[points.lastIndex - 1].x,
                points.last().y - points[points.lastIndex - 1].y,
            )
        }

    // Both route kinds currently take the direction of the first segment.
    private fun startTangent(
        points: List<Point>,
        route: RouteKind,
    ): Point =
        if (route == RouteKind.Spline && points.size >= 4) {
            // The difference is first minus second, so for points (0,0) then (10,0) the tangent is
            // (-10,0). createArrowhead then places the tail shape at positive x, inside the edge.
            Point(
                points.first().x - points[1].x,
                points.first().y - points[1].y,
            )
        } else {
            Point(
                points.first().x - points[1].x,
                points.first().y - points[1].y,
            )
        }

    /**
     * Points must be non-empty, since first() throws otherwise. Polylines draw straight lines
     * through every point.
     */
    private fun buildCurvePath(
        points: List<Point>,
        route: RouteKind,
    ): PathShape {
        val commands =
            ArrayList<PathSegment>(points.size).apply {
                add(PathSegment.MoveTo(points.first()))
            }
        if (route == RouteKind.Spline) {
            var index = 1
            // Each cubic uses three points after the current end. For 7 points this gives two
            // cubics (1 to 3 and 4 to 6).
            while (index + 2 < points.size) {
                commands +=
                    PathSegment.CubicTo(
                        control1 = points[index],
                        control2 = points[index + 1],
                        end = points[index + 2],
                    )
                index += 3
            }
            // Points left over after the last full group of three become straight lines. For 6
            // points, one cubic uses 1 to 3, then lines go to 4 and 5.
            while (index < points.size) {
                commands += PathSegment.LineTo(points[index++])
            }
        } else {
            points.drop(1).forEach { commands += PathSegment.LineTo(it) }
        }
        return PathShape(commands)
    }

    /**
     * Four cubic quarters run from the top centre through the right, bottom and left midpoints and
     * back to the top, one quarter per quadrant of the box.
     */
    private fun buildEllipsePath(rect: Rect): PathShape {
        val centerX = (rect.left + rect.right) / 2f
        val centerY = (rect.top + rect.bottom) / 2f
        val radiusX = rect.size.width / 2f
        val radiusY = rect.size.height / 2f
        // Control point factor for approximating a quarter ellipse with a cubic Bezier.
        val k = 0.552f
        return PathShape(
            listOf(
                PathSegment.MoveTo(Point(centerX, rect.top)),
                PathSegment.CubicTo(
                    control1 = Point(centerX + radiusX * k, rect.top),
                    control2 = Point(rect.right, centerY - radiusY * k),
                    end = Point(rect.right, centerY),
                ),
                PathSegment.CubicTo(
                    control1 = Point(rect.right, centerY + radiusY * k),
                    control2 = Point(centerX + radiusX * k, rect.bottom),
                    end = Point(centerX, rect.bottom),
                ),
                PathSegment.CubicTo(
                    control1 = Point(centerX - radiusX * k, rect.bottom),
                    control2 = Point(rect.left, centerY + radiusY * k),
                    end = Point(rect.left, centerY),
                ),
                PathSegment.CubicTo(
                    control1 = Point(rect.left, centerY - radiusY * k),
                    control2 = Point(centerX - radiusX * k, rect.top),
                    end = Point(centerX, rect.top),
                ),
                PathSegment.ClosePath,
            ),
        )
    }

    /**
     * Starts at the rightmost point and goes round through center.y + radius, then the left, then
     * center.y - radius. Each quarter uses control points offset by k along the tangent.
     */
    private fun buildCirclePath(
        center: Point,
        radius: Float,
    ): PathShape {
        // k is the control-point distance for this radius. A radius of 6 gives about 3.31.
        val k = radius * 0.5522848f
        return PathShape(
            listOf(
                PathSegment.MoveTo(Point(center.x + radius, center.y)),
                PathSegment.CubicTo(
                    control1 = Point(center.x + radius, center.y + k),
                    control2 = Point(center.x + k, center.y + radius),
                    end = Point(center.x, center.y + radius),
                ),
                PathSegment.CubicTo(
                    control1 = Point(center.x - k, center.y + radius),
                    control2 = Point(center.x - radius, center.y + k),
                    end = Point(center.x - radius, center.y),
                ),
                PathSegment.CubicTo(
                    control1 = Point(center.x - radius, center.y - k),
                    control2 = Point(center.x - k, center.y - radius),
                    end = Point(center.x, center.y - radius),
                ),
                PathSegment.CubicTo(
                    control1 = Point(center.x + k, center.y - radius),
                    control2 = Point(center.x + radius, center.y - k),
                    end = Point(center.x + radius, center.y),
                ),
                PathSegment.ClosePath,
            ),
        )
    }
}
