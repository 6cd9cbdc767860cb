package app.graph.render

import draw.ArrowHead
import draw.Color
import draw.DrawCommand
import draw.Font
import draw.Path
import draw.PathCommand
import draw.Point
import draw.Rect
import draw.Size
import draw.Stroke
import draw.TextAlign
import draw.VerticalAlign
import layout.GraphLayout
import layout.RouteKind
import model.Cluster
import model.Diagram
import model.Edge
import model.EdgeDirection
import model.EdgeKind
import model.Node
import model.NodeId
import model.NodeShape
import scene.SceneItem
import scene.SceneItemId
import text.TextMeasurer
import text.TextMetrics
import kotlin.math.sqrt

private const val DEFAULT_MARGIN = 8

internal class GraphItemBuilder(
    private val textMeasurer: TextMeasurer,
    private val context: GraphRenderContext,
) {
    fun buildItems(
        diagram: Diagram,
        layout: GraphLayout,
    ): List<SceneItem> {
        val items = mutableListOf<SceneItem>()
        // z = -10 keeps the background under everything else. Clusters use z 0 to 2, edges 3 to 6,
        // node shapes 7 to 8, node text 9, and links and arrowheads 10.
        context.graphBackground(diagram, layout)?.let { background ->
            items += SceneItem(
                SceneItemId.graph(context.prefix),
                listOf(DrawCommand.FillRoundRect(rect = layout.canvas, color = background, z = -10)),
            )
        }

        // Clusters are added before edges and nodes, so at equal z they come earlier in the list.
        addClusterItems(diagram.clusters, layout, items)

        val layoutByEndpoints =
            layout.edges.associateBy { it.from to it.to }

        diagram.edges.forEachIndexed { index, edge ->
            if (edge.kind == EdgeKind.SPLINE) return@forEachIndexed
            // Routed edges are matched by their (from, to) pair only. When several diagram edges
            // share the same endpoints, associateBy keeps the last routed entry, so they all get
            // that one route.
            val routed = layoutByEndpoints[edge.from to edge.to]
            // Without a routed entry, the edge runs straight from the source's right-edge midpoint
            // to the target's left-edge midpoint. If either node has no rect, the edge is skipped.
            val endpoints = routed?.points ?: edgeEndpoints(
                fromId = edge.from,
                toId = edge.to,
                nodeRects = layout.nodes,
            ) ?: return@forEachIndexed
            val adjusted = context.edgeEndpointAdjuster(edge, endpoints, layout)
            val route = routed?.route ?: RouteKind.Straight
            // A custom edge renderer replaces the default commands entirely, including the
            // arrowheads and all labels.
            val commands = context.customEdgeCommands?.invoke(edge, index, adjusted, route, layout)
                ?: createEdgeItems(edge, adjusted, route)
            items += SceneItem(
                SceneItemId.edge(context.prefix, edge.from, edge.to, index),
                commands,
            )
        }

        diagram.nodes.forEach { node ->
            val rect = layout.nodes[node.id] ?: return@forEach
            items += createNodeItem(node, rect)
        }

        items.addAll(context.extraEntities(diagram, layout))
        return items
    }

    private fun addClusterItems(
        clusters: List<Cluster>,
        layout: GraphLayout,
        out: MutableList<SceneItem>,
    ) {
        clusters.forEach { cluster ->
            layout.clusters[cluster.id]?.let { rect ->
                val commands = context.customClusterCommands?.invoke(cluster, rect)
                    ?: createClusterItems(cluster, rect)
                out += SceneItem(
                    SceneItemId.cluster(context.prefix, cluster.id),
                    commands,
                )
            }
            // Children are visited even when the parent has no layout rect, and a child's item
            // comes after its parent's item.
            addClusterItems(cluster.children, layout, out)
        }
    }

    private fun createNodeItem(
        node: Node,
        rect: Rect,
    ): SceneItem {
        // A custom node renderer replaces shape, label and hyperlink together.
        context.customNodeCommands?.let { custom ->
            return SceneItem(SceneItemId.node(context.prefix, node.id), custom(node, rect))
        }

        val commands = mutableListOf<DrawCommand>()
        val fill = node.graphStyle.fillArgb?.let { Color(it.argb) } ?: context.nodeFill
        val stroke = node.graphStyle.strokeArgb?.let { Color(it.argb) } ?: context.nodeStroke
        val strokeStyle = Stroke(width = node.graphStyle.strokeWidth ?: 1.2f)

        when (node.shape) {
            NodeShape.Ellipse,
            NodeShape.Circle,
            -> {
                val path = buildEllipsePath(rect)
                commands += DrawCommand.FillPath(path = path, color = fill, z = 7)
                commands += DrawCommand.StrokePath(
                    path = path,
                    stroke = strokeStyle,
                    color = stroke,
                    z = 8,
                )
            }

            NodeShape.Diamond -> {
                // The diamond's corners are the midpoints of the four sides of the rect.
                val centerX = (rect.x1 + rect.x2) / 2f
                val centerY = (rect.y1 + rect.y2) / 2f
                val path =
                    Path(
                        listOf(
                            PathCommand.MoveTo(Point(centerX, rect.y1)),
                            PathCommand.LineTo(Point(rect.x2, centerY)),
                            PathCommand.LineTo(Point(centerX, rect.y2)),
                            PathCommand.LineTo(Point(rect.x1, centerY)),
                            PathCommand.Close,
                        ),
                    )
                commands += DrawCommand.FillPath(path = path, color = fill, z = 7)
                commands += DrawCommand.StrokePath(
                    path = path,
                    stroke = strokeStyle,
                    color = stroke,
                    z = 8,
                )
            }

            else -> {
                // Every shape other than Ellipse, Circle and Diamond falls back to a rounded rect,
                // with its corner radius taken from the context.
                val cornerRadius = context.nodeCorner(node, rect)
                commands += DrawCommand.FillRoundRect(
                    rect = rect,
                    color = fill,
                    cornerRadius = cornerRadius,
                    z = 7,
                )
                commands += DrawCommand.StrokeRoundRect(
                    rect = rect,
                    stroke = strokeStyle,
                    color = stroke,
                    cornerRadius = cornerRadius,
                    z = 8,
                )
            }
        }

        val label = context.nodeLabel(node)
        val textOrigin =
            Point(
                x = (rect.x1 + rect.x2) / 2f,
                y = (rect.y1 + rect.y2) / 2f,
            )
        val font = context.nodeFontOf(node, context)
        // The text colour is chosen in this order: the context override, then the node's own font
        // colour, then the default.
        val color =
            context.nodeTextColorOf(node, context)
                ?: node.graphStyle.fontColorArgb?.let { Color(it.argb) }
                ?: context.nodeText
        commands +=
            createTextItem(
                text = label,
                origin = textOrigin,
                font = font,
                color = color,
                maxWidth = rect.size.width - DEFAULT_MARGIN * 2f,
                align = TextAlign.Center,
                vAlign = VerticalAlign.Center,
                z = 9,
            )

        context.hyperlinkOf(node)?.let { link ->
            if (link.isNotBlank()) {
                commands += DrawCommand.Hyperlink(href = link, rect = rect, z = 10)
            }
        }
        return SceneItem(SceneItemId.node(context.prefix, node.id), commands)
    }

    private fun createClusterItems(
        cluster: Cluster,
        rect: Rect,
    ): List<DrawCommand> {
        val commands = mutableListOf<DrawCommand>()
        val fill = cluster.graphStyle.fillArgb?.let { Color(it.argb) } ?: context.clusterFill
        commands += DrawCommand.FillRoundRect(rect = rect, color = fill, cornerRadius = 12f, z = 0)
        commands +=
            DrawCommand.StrokeRoundRect(
                rect = rect,
                stroke = Stroke(width = cluster.graphStyle.strokeWidth ?: 1.2f),
                color = cluster.graphStyle.strokeArgb?.let { Color(it.argb) } ?: context.clusterStroke,
                cornerRadius = 12f,
                z = 1,
            )
        // Only a non-blank title draws text. It is placed 12 right and 10 down from the top-left
        // corner and kept to the width minus 12 on each side.
        val title = cluster.label.nonEmptyFormatted()
        if (title.isNotBlank()) {
            commands +=
                createTextItem(
                    text = title,
                    origin = Point(rect.x1 + 12f, rect.y1 + 10f),
                    font = context.clusterFont,
                    color = context.clusterText,
                    maxWidth = rect.size.width - 24f,
                    align = TextAlign.Left,
                    vAlign = VerticalAlign.Top,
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
        val color = edge.graphStyle.strokeArgb?.let { Color(it.argb) } ?: context.edgeColor
        val baseWidth =
            edge.graphStyle.strokeWidth ?: if (edge.kind == EdgeKind.DOTTED) {
                2.2f
            } else {
                1.5f
            }
        val stroke =
            Stroke(
                width = baseWidth,
                pattern = edge.graphStyle.strokePattern,
            )
        val commands = mutableListOf<DrawCommand>()
        commands +=
            DrawCommand.StrokePath(
                path = buildCurvePath(points, route),
                stroke = stroke,
                color = color,
                z = 3,
            )
        addArrowheads(edge, points, route, color, stroke, commands)
        commands +=
            edge.label
                .nonEmptyFormatted()
                .takeIf(String::isNotBlank)
                ?.let { label ->
                    val anchor = points[points.size / 2]
                    val size =
                        textMeasurer.measure(
                            text = label,
                            font = context.edgeLabelFontOf(edge, "edge", context),
                            maxWidth = 160f,
                        )
                    // The label background pads the measured text by 4 on each side horizontally
                    // and 2 vertically. Example: text measuring 40×12 gives a 48×16 box centred on
                    // the anchor.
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
                        DrawCommand.FillRoundRect(
                            rect = rect,
                            color = edge.graphStyle.bgArgb?.let { Color(it.argb) } ?: context.edgeLabelBg,
                            cornerRadius = 4f,
                            z = 5,
                        ),
                        createTextItem(
                            text = label,
                            origin = anchor,
                            font = context.edgeLabelFontOf(edge, "edge", context),
                            color =
                                context.edgeLabelColorOf(edge, "edge", context)
                                    ?: context.edgeLabelText,
                            maxWidth = 160f,
                            align = TextAlign.Center,
                            vAlign = VerticalAlign.Center,
                            z = 6,
                        ),
                    )
                }.orEmpty()
        // The head label goes at the last point and the tail label at the first, which matches
        // where the head and tail arrows are drawn.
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

    private fun addEdgeEndLabel(
        label: String?,
        at: Point,
        color: Color,
        out: MutableList<DrawCommand>,
        edge: Edge,
        port: String,
    ) {
        // Null, empty or blank labels draw nothing.
        if (label.isNullOrBlank()) return
        val font = context.edgeLabelFontOf(edge, port, context)
        val size = textMeasurer.measure(label, font, maxWidth = 120f)
        out +=
            DrawCommand.FillRoundRect(
                rect =
                    Rect(
                        origin =
                            Point(
                                x = at.x - size.width / 2f - 4f,
                                y = at.y - size.height / 2f - 2f,
                            ),
                        size = Size(size.width + 8f, size.height + 4f),
                    ),
                color = context.edgeLabelBg,
                cornerRadius = 4f,
                z = 5,
            )
        out +=
            createTextItem(
                text = label,
                origin = at,
                font = font,
                color = context.edgeLabelColorOf(edge, port, context) ?: color,
                maxWidth = 120f,
                align = TextAlign.Center,
                vAlign = VerticalAlign.Center,
                z = 6,
            )
    }

    private fun createTextItem(
        text: String,
        origin: Point,
        font: Font,
        color: Color,
        maxWidth: Float?,
        align: TextAlign,
        vAlign: VerticalAlign,
        z: Int,
    ): DrawCommand.TextRun {
        // The measured size only feeds debugBounds. The draw command itself carries the origin and
        // alignment.
        val measured = textMeasurer.measure(text, font, maxWidth)
        return DrawCommand.TextRun(
            text = text,
            origin = origin,
            font = font,
            color = color,
            maxWidth = maxWidth,
            align = align,
            vAlign = vAlign,
            z = z,
            debugBounds = alignTextBox(origin, measured, align, vAlign),
        )
    }

    /**
     * This returns the box the text covers for the given alignment. Example: Center/Center at (50,
     * 20) with 40×10 text gives a top-left corner of (30, 15). Baseline alignment moves up by the
     * ascent instead of half the height.
     */
    private fun alignTextBox(
        origin: Point,
        size: TextMetrics,
        align: TextAlign,
        vAlign: VerticalAlign,
    ): Rect {
        val left =
            when (align) {
                TextAlign.Left -> origin.x
                TextAlign.Center -> origin.x - size.width / 2f
                TextAlign.Right -> origin.x - size.width
            }
        val top =
            when (vAlign) {
                VerticalAlign.Top -> origin.y
                VerticalAlign.Center -> origin.y - size.height / 2f
                VerticalAlign.Bottom -> origin.y - size.height
                VerticalAlign.Baseline -> origin.y - size.ascent
            }
        return Rect(origin = Point(left, top), size = Size(size.width, size.height))
    }

    private fun edgeEndpoints(
        fromId: NodeId,
        toId: NodeId,
        nodeRects: Map<NodeId, Rect>,
    ): List<Point>? {
        val fromRect = nodeRects[fromId] ?: return null
        val toRect = nodeRects[toId] ?: return null
        return listOf(
            Point(fromRect.x2, (fromRect.y1 + fromRect.y2) / 2f),
            Point(toRect.x1, (toRect.y1 + toRect.y2) / 2f),
        )
    }

    private fun addArrowheads(
        edge: Edge,
        points: List<Point>,
        route: RouteKind,
        color: Color,
        stroke: Stroke,
        out: MutableList<DrawCommand>,
    ) {
        // Fewer than two points leave no segment to take a direction from, and both tangent
        // helpers read points[1] or the point before last, so this guard keeps them in range.
        if (points.size < 2) return
        val head = context.arrowHeadOf(
            edge,
            edge.direction == EdgeDirection.FORWARD || edge.direction == EdgeDirection.BOTH,
        )
        val tail = context.arrowHeadOf(
            edge,
            edge.direction == EdgeDirection.BACK || edge.direction == EdgeDirection.BOTH,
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

    private fun createArrowhead(
        head: ArrowHead,
        tangent: Point,
        tip: Point,
        color: Color,
        stroke: Stroke,
    ): DrawCommand? {
        if (head == ArrowHead.None) return null
        val length = sqrt(tangent.x * tangent.x + tangent.y * tangent.y)
        // A zero-length tangent means the end segment's two points coincide; normalising would
        // divide by zero, so that end gets no marker.
        if (length <= 0.0001f) return null
        val ux = tangent.x / length
        val uy = tangent.y / length
        // Markers grow with the line width but never below the size for width 1. Example: width
        // 1.5 gives size 12, and width 0.5 is raised to 1, giving 8.
        val size = 8f * stroke.width.coerceAtLeast(1f)
        // (nx, ny) is the unit tangent turned a quarter turn, so "across" offsets run
        // perpendicular to the edge. Example: tangent (3, 4) gives u = (0.6, 0.8) and n = (-0.8,
        // 0.6).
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

        // Normal and Vee tips sit exactly at the endpoint and reach back by size, with half that
        // size on each side. Diamonds reach size back and a third of size to each side.
        return when (head) {
            ArrowHead.Normal -> {
                val path =
                    Path(
                        listOf(
                            PathCommand.MoveTo(tip),
                            PathCommand.LineTo(point(size, -size / 2f)),
                            PathCommand.LineTo(point(size, size / 2f)),
                            PathCommand.Close,
                        ),
                    )
                DrawCommand.FillPath(path = path, color = color, z = 10)
            }

            ArrowHead.Vee -> {
                val path =
                    Path(
                        listOf(
                            PathCommand.MoveTo(point(size, -size / 2f)),
                            PathCommand.LineTo(tip),
                            PathCommand.LineTo(point(size, size / 2f)),
                        ),
                    )
                DrawCommand.StrokePath(path = path, stroke = stroke, color = color, z = 10)
            }

            ArrowHead.Tee -> {
                val path =
                    Path(
                        listOf(
                            PathCommand.MoveTo(point(0f, -size / 2f)),
                            PathCommand.LineTo(point(0f, size / 2f)),
                        ),
                    )
                DrawCommand.StrokePath(path = path, stroke = stroke, color = color, z = 10)
            }

            ArrowHead.Tick -> {
                val path =
                    Path(
                        listOf(
                            PathCommand.MoveTo(point(size / 2f, -size / 2f)),
                            PathCommand.LineTo(point(-size / 2f, size / 2f)),
                            PathCommand.MoveTo(point(size / 2f, size / 2f)),
                            PathCommand.LineTo(point(-size / 2f, -size / 2f)),
                        ),
                    )
                DrawCommand.StrokePath(path = path, stroke = stroke, color = color, z = 10)
            }

            ArrowHead.DiamondFilled, ArrowHead.DiamondOpen -> {
                val path =
                    Path(
                        listOf(
                            PathCommand.MoveTo(tip),
                            PathCommand.LineTo(point(size / 2f, -size / 3f)),
                            PathCommand.LineTo(point(size, 0f)),
                            PathCommand.LineTo(point(size / 2f, size / 3f)),
                            PathCommand.Close,
                        ),
                    )
                if (head == ArrowHead.DiamondFilled) {
                    DrawCommand.FillPath(path = path, color = color, z = 10)
                } else {
                    DrawCommand.StrokePath(path = path, stroke = stroke, color = color, z = 10)
                }
            }

            ArrowHead.Dot, ArrowHead.Odot -> {
                val path =
                    buildCirclePath(
                        point(size / 2f, 0f),
                        size / 2f,
                    )
                if (head == ArrowHead.Dot) {
                    DrawCommand.FillPath(path = path, color = color, z = 10)
                } else {
                    DrawCommand.StrokePath(path = path, stroke = stroke, color = color, z = 10)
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

    private fun buildCurvePath(
        points: List<Point>,
        route: RouteKind,
    ): Path {
        val commands =
            ArrayList<PathCommand>(points.size).apply {
                // points.first() throws on an empty list. Routed points are used as they come, and
                // the fallback from edgeEndpoints always has two points.
                add(PathCommand.MoveTo(points.first()))
            }
        if (route == RouteKind.Spline) {
            var index = 1
            // A spline route is read as a start point followed by groups of three (control,
            // control, end). Example: 7 points make two cubics, from index 1 and index 4. Any one
            // or two points left over are joined with straight lines instead of being dropped.
            while (index + 2 < points.size) {
                commands +=
                    PathCommand.CubicTo(
                        c1 = points[index],
                        c2 = points[index + 1],
                        end = points[index + 2],
                    )
                index += 3
            }
            while (index < points.size) {
                commands += PathCommand.LineTo(points[index++])
            }
        } else {
            points.drop(1).forEach { commands += PathCommand.LineTo(it) }
        }
        return Path(commands)
    }

    private fun buildEllipsePath(rect: Rect): Path {
        val centerX = (rect.x1 + rect.x2) / 2f
        val centerY = (rect.y1 + rect.y2) / 2f
        val radiusX = rect.size.width / 2f
        val radiusY = rect.size.height / 2f
        // Control point factor for approximating a quarter ellipse with a cubic Bezier.
        val k = 0.552f
        return Path(
            listOf(
                PathCommand.MoveTo(Point(centerX, rect.y1)),
                PathCommand.CubicTo(
                    c1 = Point(centerX + radiusX * k, rect.y1),
                    c2 = Point(rect.x2, centerY - radiusY * k),
                    end = Point(rect.x2, centerY),
                ),
                PathCommand.CubicTo(
                    c1 = Point(rect.x2, centerY + radiusY * k),
                    c2 = Point(centerX + radiusX * k, rect.y2),
                    end = Point(centerX, rect.y2),
                ),
                PathCommand.CubicTo(
                    c1 = Point(centerX - radiusX * k, rect.y2),
                    c2 = Point(rect.x1, centerY + radiusY * k),
                    end = Point(rect.x1, centerY),
                ),
                PathCommand.CubicTo(
                    c1 = Point(rect.x1, centerY - radiusY * k),
                    c2 = Point(centerX - radiusX * k, rect.y1),
                    end = Point(centerX, rect.y1),
                ),
                PathCommand.Close,
            ),
        )
    }

    private fun buildCirclePath(
        center: Point,
        radius: Float,
    ): Path {
        // This factor places cubic control points so that each quarter arc is close to a circle.
        // The ellipse path uses a shorter version of the same factor.
        val k = radius * 0.5522848f
        return Path(
            listOf(
                PathCommand.MoveTo(Point(center.x + radius, center.y)),
                PathCommand.CubicTo(
                    c1 = Point(center.x + radius, center.y + k),
                    c2 = Point(center.x + k, center.y + radius),
                    end = Point(center.x, center.y + radius),
                ),
                PathCommand.CubicTo(
                    c1 = Point(center.x - k, center.y + radius),
                    c2 = Point(center.x - radius, center.y + k),
                    end = Point(center.x - radius, center.y),
                ),
                PathCommand.CubicTo(
                    c1 = Point(center.x - radius, center.y - k),
                    c2 = Point(center.x - k, center.y - radius),
                    end = Point(center.x, center.y - radius),
                ),
                PathCommand.CubicTo(
                    c1 = Point(center.x + k, center.y - radius),
                    c2 = Point(center.x + radius, center.y - k),
                    end = Point(center.x + radius, center.y),
                ),
                PathCommand.Close,
            ),
        )
    }
}
