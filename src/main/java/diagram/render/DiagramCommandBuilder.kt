/*
 * Builds drawing commands for a boxes-and-arrows diagram from streamed text. Text blocks and the
 * end-of-input flag are handed to a GraphStore, and createLayout runs a LayoutPipeline over a
 * snapshot of that store. The pipeline is wired to measure node labels into nodeSizes, then to
 * place nodes in label-keyed columns inside full-width cluster bands, fit nested groups around
 * their members, and route each edge as a short orthogonal polyline. GraphItemBuilder then calls
 * back nodeCommands, edgeCommands and clusterCommands to turn the laid-out model into fills,
 * borders, paths and text. The theme colours are resolved once at construction, and nodeSizes is
 * kept between renders.
 */
package diagram.render

import app.api.DiagramSnapshot
import app.api.RenderedSubPipelineState
import app.engine.LayoutPipeline
import app.graph.render.GraphItemBuilder
import app.graph.render.GraphRenderStyle
import app.palette.PaletteFactory
import batch.BatchResult
import config.RenderConfig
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
import ir.ArrowKind
import ir.Cluster
import ir.Edge
import ir.DiagramModel
import ir.Node
import ir.NodeId
import ir.NodeLabel
import ir.NodeShape
import layout.EdgeLayout
import layout.LaidOutDiagram
import layout.RouteKind
import diagram.store.GraphStore
import text.TextMeasurer
import kotlin.math.min
import kotlin.math.sqrt

internal class DiagramCommandBuilder(
    private val measurer: TextMeasurer,
    config: RenderConfig,
) : StructElementFactory {
    /**
     * Holds the appended text; the pipeline reads its snapshot and diagnostics through the method
     * references below.
     */
    private val graph = GraphStore()
    /**
     * Resolved once from the config passed in, so every colour used below is fixed for the life of
     * this builder.
     */
    private val theme = PaletteFactory.resolveFallbacks(config)
    /**
     * Colour of the second and later label lines: the muted text colour, or the base neutral
     * colour when muted is null.
     */
    private val subLabelColor = config.text.muted ?: Color(config.base.neutral)
    /**
     * Written by measureNodes and read by layoutGraph. Entries are overwritten per node id, and
     * any node without an entry is laid out with defaultNodeSize.
     */
    private val nodeSizes = HashMap<NodeId, Size>()

    /**
     * The same font is used to measure labels and to draw node titles, so the measured box fits
     * the drawn title.
     */
    private val titleFont = Font("sans-serif", 12f, weight = 600)
    private val codeFont = Font("monospace", 10f)
    private val clusterTitleFont = Font("sans-serif", 12f, weight = 600)
    private val captionFont = Font("sans-serif", 10f)
    private val defaultNodeSize = Size(132f, 58f)

    /**
     * The three draw callbacks are this class's private functions, so the shapes of nodes, edges
     * and clusters are decided here. The background callback ignores both of its arguments.
     */
    private val itemBuilder = GraphItemBuilder(
        textMeasurer = measurer,
        style = GraphRenderStyle(
            family = "plantuml",
            titleFont = titleFont,
            edgeLabelFont = captionFont,
            clusterFont = clusterTitleFont,
            nodeFill = Color(theme.nodeFill),
            nodeStroke = Color(theme.nodeStroke),
            nodeText = Color(theme.nodeText),
            edgeColor = Color(theme.edge),
            edgeLabelText = Color(theme.edgeLabelText),
            edgeLabelBackground = Color(theme.edgeLabelBackground),
            clusterFill = Color(theme.clusterFill),
            clusterStroke = Color(theme.clusterStroke),
            clusterText = Color(theme.nodeText),
            nodeCommands = ::nodeCommands,
            edgeCommands = ::edgeCommands,
            clusterCommands = ::clusterCommands,
            backgroundColor = { _, _ -> Color(theme.background) },
        ),
    )

    /**
     * The model is passed through unchanged and postLayout returns the layout as given. The layout
     * step passes !isFinal as keepPriorBoxes, so non-final renders keep the earlier node positions
     * and only the final render places every node afresh.
     */
    private val pipeline: LayoutPipeline<DiagramModel, DiagramModel> = LayoutPipeline(
            snapshot = graph::snapshot,
            diagnostics = graph::diagnosticsSnapshot,
            layoutModel = { it },
            layout = { prior, model, _, sequence, isFinal ->
            layoutGraph(model, prior, sequence, !isFinal)
            },
            renderEntities = { model, _, layout, _ -> itemBuilder.build(model, layout) },
            beforeLayout = { model, _, _ -> measureNodes(model) },
            postLayout = { _, _, layout, _, _ -> layout },
        )

    override fun createTextBlock(text: String): BatchResult {
        return graph.append(text)
    }

    override fun createBooleanBlock(isFinal: Boolean): BatchResult {
        return graph.finish(isFinal)
    }

    /**
     * Sequence and finality are passed straight to the pipeline; the layout lambda above receives
     * them as its sequence and isFinal arguments.
     */
    override fun createLayout(snapshot: DiagramSnapshot, seq: Long, isFinal: Boolean): RenderedSubPipelineState {
        return pipeline.render(snapshot, seq, isFinal)
    }

    /**
     * The whole label, sub-lines included, is measured with titleFont at a wrap width of 180. Then
     * 32 is added to the width and 24 to the height, with floors of 118 and 52. Example: a label
     * measuring 60 by 16 gives 92 by 40, which the floors raise to 118 by 52. A label measuring
     * 150 by 40 gives 182 by 64.
     */
    private fun measureNodes(model: DiagramModel) {
        model.nodes.forEach { node ->
            val text = labelText(node)
            val measured = measurer.measure(text, titleFont, 180f)
            nodeSizes[node.id] = Size(
                width = (measured.width + 32f).coerceAtLeast(118f),
                height = (measured.height + 24f).coerceAtLeast(52f),
            )
        }
    }

    // Nodes are placed in columns keyed by the first line of their label; clusters stack vertically.
    private fun layoutGraph(model: DiagramModel, prior: LaidOutDiagram?, sequence: Long, keepPriorBoxes: Boolean): LaidOutDiagram {
        val nodeById = model.nodes.associateBy { it.id }
        // The column keys are header strings. Nodes whose labels share a first line share a
        // column, and columns are ordered with cluster members first.
        val columnKeys = orderedColumnKeys(model)
        // Each column is as wide as its widest member. A column whose members have no measured
        // size uses 132.
        val columnWidth = columnKeys.associateWith { columnKey ->
            model.nodes
                .filter { headerText(it) == columnKey }
                .maxOfOrNull { nodeSizes[it.id]?.width ?: defaultNodeSize.width }
                ?: defaultNodeSize.width
        }
        // Columns start at x 48, and each one advances the cursor by its width plus 46. Example:
        // widths 120 and 150 put the columns at 48 and 214 and leave the cursor at 410.
        // contentWidth is then 410 - 46 + 48 = 412, which is also the right edge of every band.
        val columnGap = 46f
        var xCursor = 48f
        val columnX = mutableMapOf<String, Float>()
        columnKeys.forEach { columnKey ->
            columnX[columnKey] = xCursor
            xCursor += (columnWidth[columnKey] ?: defaultNodeSize.width) + columnGap
        }
        val contentWidth = (xCursor - columnGap + 48f).coerceAtLeast(360f)

        val nodeRects = mutableMapOf<NodeId, Rect>()
        val clusterRects = mutableMapOf<NodeId, Rect>()
        // Advanced by each cluster band and then by each loose node, so everything stacks downward
        // in model order.
        var currentY = 32f

        // Each top-level cluster gets its own band, and nodes of nested groups are placed as
        // members of that band through collectMemberIds.
        model.clusters.forEach { cluster ->
            val memberIds = collectMemberIds(cluster)
            val members = memberIds.mapNotNull { nodeById[it] }
            // All members share one row, so the band is sized to the tallest of them.
            val memberHeight = members.maxOfOrNull { member -> nodeSizes[member.id]?.height ?: defaultNodeSize.height } ?: defaultNodeSize.height
            // A band holding groups leaves 30 more above its members for the groups' title chips.
            val groupRoom = if (cluster.children.isEmpty()) 0f else 30f
            // Example: members 58 high with no nested groups give 64 + 0 + 58 + 28 = 150. With
            // nested groups the result is 180.
            val clusterHeight = (64f + groupRoom + memberHeight + 28f).coerceAtLeast(128f)
            val clusterRect = Rect(24f, currentY, contentWidth, currentY + clusterHeight)
            clusterRects[cluster.id] = clusterRect
            // When the height is not floored, the slack is always 64 + 28 - 58 - 24 = 10, so
            // members sit 5 below top + 58 + groupRoom. Example: top + 63 with no groups, or top +
            // 93 with groups.
            val innerY = clusterRect.top + 58f + groupRoom + ((clusterHeight - groupRoom - 58f - 24f - memberHeight) / 2f).coerceAtLeast(0f)
            members.forEach { node ->
                val size = nodeSizes[node.id] ?: defaultNodeSize
                val columnKey = headerText(node)
                // A member is centred in its column. If its column key is missing, it falls back
                // to x 48 and its own width.
                val anchorX = columnX[columnKey] ?: 48f
                val columnSpan = columnWidth[columnKey] ?: size.width
                val fallback = Rect(
                    origin = Point(anchorX + ((columnSpan - size.width) / 2f), innerY),
                    size = size,
                )
                // When `keepPriorBoxes` is true a rect from the prior layout wins over the computed
                // one, and the computed one is used only for nodes new to the prior layout. A node
                // listed in several clusters keeps the rect from the last cluster that places it.
                nodeRects[node.id] = if (keepPriorBoxes) prior?.nodeBoxes?.get(node.id) ?: fallback else fallback
            }
            // Must run after this band's members have rects, because layoutCluster builds each
            // group's rect only from rects already in nodeRects.
            cluster.children.forEach { child ->
                layoutCluster(child, nodeRects, clusterRects, clusterRect)
            }
            // Leaves a gap of 24 between bands and between the last band and the loose nodes.
            currentY += clusterHeight + 24f
        }

        // Nodes in no cluster go into a single column at x 48, ignoring columnX, each taking its
        // height plus 24 of vertical space.
        model.nodes.forEach { node ->
            if (!nodeRects.containsKey(node.id)) {
                val size = nodeSizes[node.id] ?: defaultNodeSize
                val fallback = Rect(Point(48f, currentY), size)
                nodeRects[node.id] = if (keepPriorBoxes) prior?.nodeBoxes?.get(node.id) ?: fallback else fallback
                currentY += size.height + 24f
            }
        }

        // An edge is dropped when either end id has no rect. That happens only for ids that are
        // not in model.nodes.
        val edgeRouteList = model.edges.mapNotNull { edge ->
            buildEdgeRoute(edge.from, edge.to, nodeRects)
        }

        // The bounds cover every node and cluster rect. The revision is the pipeline's sequence
        // number.
        return LaidOutDiagram(
            diagram = model,
            bounds = boundingRect(nodeRects.values + clusterRects.values),
            nodeBoxes = nodeRects,
            edgeLayouts = edgeRouteList,
            clusterBoxes = clusterRects,
            revision = sequence,
        )
    }

    /**
     * Keys are kept in first-seen order with no duplicates. Members of clusters come first, in
     * cluster and depth-first order, and the remaining nodes follow in model order. Member ids
     * with no matching node are skipped.
     */
    private fun orderedColumnKeys(model: DiagramModel): List<String> {
        val ordered = mutableListOf<String>()
        model.clusters.forEach { cluster ->
            collectMemberIds(cluster).forEach { id ->
                model.nodes.firstOrNull { node -> node.id == id }?.let { node ->
                    val head = headerText(node)
                    if (head !in ordered) {
                        ordered.add(head)
                    }
                }
            }
        }
        model.nodes.forEach { node ->
            val head = headerText(node)
            if (head !in ordered) {
                ordered.add(head)
            }
        }
        return ordered
    }

    /**
     * Depth-first: a cluster's own ids come first, then each child's ids in turn. Duplicates are
     * kept.
     */
    private fun collectMemberIds(cluster: Cluster): List<NodeId> {
        val collected = mutableListOf<NodeId>()
        collected += cluster.nodeIds
        cluster.children.forEach { child ->
            collected += collectMemberIds(child)
        }
        return collected
    }

    /**
     * Works bottom-up. Each group's rect encloses its own members and the rects of its child
     * groups, so a parent grows around its children. A group with nothing placed returns null and
     * does not widen its parent. The same top-level band is passed to every depth, so the clamp
     * below always refers to that band.
     */
    private fun layoutCluster(cluster: Cluster, nodeRects: Map<NodeId, Rect>, clusterRects: MutableMap<NodeId, Rect>, band: Rect): Rect? {
        val childRects = cluster.nodeIds.mapNotNull { nodeRects[it] }.toMutableList()
        cluster.children.forEach { child ->
            layoutCluster(child, nodeRects, clusterRects, band)?.let(childRects::add)
        }
        if (childRects.isEmpty()) return null
        // There are 16 of padding on the left, right and bottom sides.
        val left = childRects.minOf { it.left } - 16f
        // The 40 above the members leaves room for the title chip. The top is clamped to the
        // band's top + 44, which keeps it below the band's chip, whose bottom is at top + 36.
        val top = (childRects.minOf { it.top } - 40f).coerceAtLeast(band.top + 44f)
        val right = childRects.maxOf { it.right } + 16f
        val bottom = childRects.maxOf { it.bottom } + 16f
        val rect = Rect(left, top, right, bottom)
        clusterRects[cluster.id] = rect
        return rect
    }

    /**
     * If the centres are within 1 unit horizontally, the edge is a straight vertical line. If they
     * are within 1 unit vertically, it is a straight horizontal line. Otherwise it is a
     * three-segment elbow whose middle segment is vertical at the midpoint x. Example: centres
     * (114,124) and (289,229) on boxes 48..180 and 214..364 give (180,124), (197,124), (197,229),
     * (214,229).
     */
    private fun buildEdgeRoute(fromId: NodeId, toId: NodeId, nodeRects: Map<NodeId, Rect>): EdgeLayout? {
        val fromRect = nodeRects[fromId] ?: return null
        val toRect = nodeRects[toId] ?: return null
        val from = centerOf(fromRect)
        val to = centerOf(toRect)
        val points = when {
            kotlin.math.abs(from.x - to.x) < 1f -> verticalRoute(fromRect, toRect)
            kotlin.math.abs(from.y - to.y) < 1f -> sideRoute(fromRect, toRect)
            else -> {
                val (start, end) = routeAnchors(fromRect, toRect)
                val midX = (start.x + end.x) / 2f
                listOf(
                    start,
                    Point(midX, start.y),
                    Point(midX, end.y),
                    end,
                )
            }
        }
        // Every route built here is marked as a polyline.
        return EdgeLayout(
            from = fromId,
            to = toId,
            points = points,
            kind = RouteKind.Polyline,
        )
    }

    /**
     * Runs from the right side of the left box to the left side of the right box. Equal centre x
     * counts as left-to-right.
     */
    private fun sideRoute(fromRect: Rect, toRect: Rect): List<Point> {
        val fromCenter = centerOf(fromRect)
        val toCenter = centerOf(toRect)
        return if (fromCenter.x <= toCenter.x) {
            listOf(
                Point(fromRect.right, fromCenter.y),
                Point(toRect.left, toCenter.y),
            )
        } else {
            listOf(
                Point(fromRect.left, fromCenter.y),
                Point(toRect.right, toCenter.y),
            )
        }
    }

    /**
     * Runs from the bottom of the upper box to the top of the lower box. Equal centre y counts as
     * top-to-bottom.
     */
    private fun verticalRoute(fromRect: Rect, toRect: Rect): List<Point> {
        val fromCenter = centerOf(fromRect)
        val toCenter = centerOf(toRect)
        return if (fromCenter.y <= toCenter.y) {
            listOf(
                Point(fromCenter.x, fromRect.bottom),
                Point(toCenter.x, toRect.top),
            )
        } else {
            listOf(
                Point(fromCenter.x, fromRect.top),
                Point(toCenter.x, toRect.bottom),
            )
        }
    }

    /**
     * Uses side anchors when the centres are farther apart in x than in y; ties use top and bottom
     * anchors. With top and bottom anchors, the elbow's first segment runs along the box edge to
     * the midpoint x.
     */
    private fun routeAnchors(fromRect: Rect, toRect: Rect): Pair<Point, Point> {
        val fromCenter = centerOf(fromRect)
        val toCenter = centerOf(toRect)
        return when {
            kotlin.math.abs(fromCenter.x - toCenter.x) > kotlin.math.abs(fromCenter.y - toCenter.y) -> {
                if (fromCenter.x <= toCenter.x) {
                    Point(fromRect.right, fromCenter.y) to Point(toRect.left, toCenter.y)
                } else {
                    Point(fromRect.left, fromCenter.y) to Point(toRect.right, toCenter.y)
                }
            }
            fromCenter.y <= toCenter.y -> {
                Point(fromCenter.x, fromRect.bottom) to Point(toCenter.x, toRect.top)
            }
            else -> {
                Point(fromCenter.x, fromRect.top) to Point(toCenter.x, toRect.bottom)
            }
        }
    }

    /**
     * The left and top are clamped to at most 0, so the origin is always inside the bounds, and 24
     * is added on the right and bottom. Example: rects spanning x 24..412 and y 32..182 give (0,
     * 0, 436, 206). With no rects at all, the bounds are a fixed 360 by 220.
     */
    private fun boundingRect(rects: Collection<Rect>): Rect {
        if (rects.isEmpty()) {
            return Rect(0f, 0f, 360f, 220f)
        }
        val left = rects.minOf { it.left }.coerceAtMost(0f)
        val top = rects.minOf { it.top }.coerceAtMost(0f)
        val right = rects.maxOf { it.right } + 24f
        val bottom = rects.maxOf { it.bottom } + 24f
        return Rect(left, top, right, bottom)
    }

    /**
     * Colours from the node's own style override the theme. The fill goes at z 4, the outline at z
     * 5 and the text at z 6. Only the ShapeRect case and the default case use the node's
     * strokeWidth, with corner radii of 2 and 10; the other shapes draw with a fixed 1.5 width.
     */
    private fun nodeCommands(node: Node, rect: Rect): List<DrawCommand> {
        val commands = mutableListOf<DrawCommand>()
        val fill = node.style.fill?.let { Color(it.argb) } ?: Color(theme.nodeFill)
        val stroke = node.style.stroke?.let { Color(it.argb) } ?: Color(theme.nodeStroke)
        val textColor = node.style.textColor?.let { Color(it.argb) } ?: Color(theme.nodeText)

        when (node.shape) {
            is NodeShape.Framed -> addRectCommands(rect, fill, stroke, commands)
            is NodeShape.HexagonIcon -> addPolygonCommands(rect, fill, stroke, commands)
            is NodeShape.ShapeCircle -> addCircleCommands(rect, fill, stroke, commands)
            is NodeShape.ShapeRect -> {
                commands += DrawCommand.BoxElement(rect, fill, 2f, 4)
                commands += DrawCommand.BorderOp(rect, StrokeStyle(node.style.strokeWidth ?: 1.5f), stroke, 2f, 5)
            }
            is NodeShape.Cloud -> addCloudCommands(rect, fill, stroke, commands)
            is NodeShape.Badge -> addBadgeCommands(rect, fill, stroke, commands)
            else -> {
                commands += DrawCommand.BoxElement(rect, fill, 10f, 4)
                commands += DrawCommand.BorderOp(rect, StrokeStyle(node.style.strokeWidth ?: 1.5f), stroke, 10f, 5)
            }
        }

        // Both lines come from labelText, so a blank label shows the node id as its title.
        val title = labelText(node).split('\n').firstOrNull().orEmpty()
        val subLabel = labelText(node).split('\n').drop(1).joinToString("\n")
        // The title starts 14 in and 10 down. A maxWidth of width - 28 keeps the same 14 of
        // padding on the right.
        commands += DrawCommand.TextElement(
            text = title,
            position = Point(rect.left + 14f, rect.top + 10f),
            font = titleFont,
            color = textColor,
            maxWidth = rect.size.width - 28f,
            align = TextAlign.START,
            baseline = TextBaseline.TOP,
            zIndex = 6,
        )
        if (subLabel.isNotBlank()) {
            commands += DrawCommand.TextElement(
                text = subLabel,
                position = Point(rect.left + 14f, rect.top + 30f),
                font = codeFont,
                color = subLabelColor,
                maxWidth = rect.size.width - 28f,
                align = TextAlign.START,
                baseline = TextBaseline.TOP,
                zIndex = 6,
            )
        }
        return commands
    }

    /**
     * Besides the rounded outline, draws an 18-high outlined strip along the top edge of the box.
     */
    private fun addRectCommands(rect: Rect, fill: Color, stroke: Color, commands: MutableList<DrawCommand>) {
        commands += DrawCommand.BoxElement(rect, fill, 10f, 4)
        commands += DrawCommand.BorderOp(rect, StrokeStyle(1.5f), stroke, 10f, 5)
        commands += DrawCommand.BorderOp(Rect(Point(rect.left, rect.top), Size(rect.size.width, 18f)), StrokeStyle(1f), stroke, 9f, 6)
    }

    private fun addPolygonCommands(rect: Rect, fill: Color, stroke: Color, commands: MutableList<DrawCommand>) {
        // The slanted ends cut in by 18% of the shorter side. Example: a 132 by 58 box gets an
        // inset of 10.44.
        val inset = min(rect.size.width, rect.size.height) * 0.18f
        val midY = rect.top + (rect.size.height / 2f)
        val path = PathShape(
            listOf(
                PathSegment.MoveTo(Point(rect.left + inset, rect.top)),
                PathSegment.LineTo(Point(rect.right - inset, rect.top)),
                PathSegment.LineTo(Point(rect.right, midY)),
                PathSegment.LineTo(Point(rect.right - inset, rect.bottom)),
                PathSegment.LineTo(Point(rect.left + inset, rect.bottom)),
                PathSegment.LineTo(Point(rect.left, midY)),
                PathSegment.ClosePath,
            ),
        )
        // The same closed path is passed twice: once with the fill colour at z 4, and once stroked
        // at z 5.
        commands += DrawCommand.ArrowElement(path, fill, 4)
        commands += DrawCommand.PathElement(path, StrokeStyle(1.5f), stroke, 5)
    }

    private fun addCircleCommands(rect: Rect, fill: Color, stroke: Color, commands: MutableList<DrawCommand>) {
        // The corner radius is half the height, so a square becomes a circle and a wider box gets
        // fully rounded ends.
        val radius = rect.size.height / 2f
        commands += DrawCommand.BoxElement(rect, fill, radius, 4)
        commands += DrawCommand.BorderOp(rect, StrokeStyle(1.5f), stroke, radius, 5)
    }

    private fun addBadgeCommands(rect: Rect, fill: Color, stroke: Color, commands: MutableList<DrawCommand>) {
        commands += DrawCommand.BoxElement(rect, fill, 8f, 4)
        commands += DrawCommand.BorderOp(rect, StrokeStyle(1.5f), stroke, 8f, 5)
        // An 18 by 18 square set 8 in from the right edge and 10 down from the top.
        val notch = Rect(rect.right - 26f, rect.top + 10f, rect.right - 8f, rect.top + 28f)
        commands += DrawCommand.BorderOp(notch, StrokeStyle(1f), stroke, 3f, 6)
    }

    private fun addCloudCommands(rect: Rect, fill: Color, stroke: Color, commands: MutableList<DrawCommand>) {
        // The outline is built from three cubic lobes whose points are fixed fractions of the box
        // width and height. A straight line then returns to the start point, which sits 18% in and
        // 28% up from the bottom-left corner.
        val w = rect.size.width
        val h = rect.size.height
        val path = PathShape(
            listOf(
                PathSegment.MoveTo(Point(rect.left + w * 0.18f, rect.bottom - h * 0.28f)),
                PathSegment.CubicTo(
                    Point(rect.left, rect.bottom - h * 0.38f),
                    Point(rect.left + w * 0.08f, rect.top + h * 0.24f),
                    Point(rect.left + w * 0.30f, rect.top + h * 0.34f),
                ),
                PathSegment.CubicTo(
                    Point(rect.left + w * 0.36f, rect.top + h * 0.08f),
                    Point(rect.left + w * 0.66f, rect.top + h * 0.08f),
                    Point(rect.left + w * 0.72f, rect.top + h * 0.34f),
                ),
                PathSegment.CubicTo(
                    Point(rect.right, rect.top + h * 0.28f),
                    Point(rect.right, rect.bottom - h * 0.22f),
                    Point(rect.left + w * 0.76f, rect.bottom - h * 0.22f),
                ),
                PathSegment.LineTo(Point(rect.left + w * 0.18f, rect.bottom - h * 0.28f)),
                PathSegment.ClosePath,
            ),
        )
        commands += DrawCommand.ArrowElement(path, fill, 4)
        commands += DrawCommand.PathElement(path, StrokeStyle(1.5f), stroke, 5)
    }

    /**
     * Returns nothing for fewer than two points. The line is drawn at z 2, arrowheads at z 3, and
     * the label at z 3 and 4, so labels sit above lines.
     */
    private fun edgeCommands(edge: Edge, index: Int, points: List<Point>, routeKind: RouteKind, layout: LaidOutDiagram?): List<DrawCommand> {
        val commands = mutableListOf<DrawCommand>()
        if (points.size < 2) return commands
        // Non-spline routes become one straight segment per point after the first.
        val segments = buildList<PathSegment>(points.size) {
            add(PathSegment.MoveTo(points.first()))
            // Spline routes carry control points in groups of three after the start point.
            if (routeKind == RouteKind.Spline) {
                // Points after the start are read in groups of three as control, control, end.
                // When the count does not divide evenly, only the last point is used for a
                // straight closing line. For example, 6 points give one cubic followed by a line
                // to point 5, and point 4 is skipped.
                val middle = points.subList(1, points.size)
                var i = 0
                while (i + 2 < middle.size) {
                    add(PathSegment.CubicTo(middle[i], middle[i + 1], middle[i + 2]))
                    i += 3
                }
                if (i < middle.size) {
                    add(PathSegment.LineTo(middle.last()))
                }
            } else {
                points.drop(1).forEach { point ->
                    add(PathSegment.LineTo(point))
                }
            }
        }
        val path = PathShape(segments)
        val color = edge.style.stroke?.let { Color(it.argb) } ?: Color(theme.edge)
        commands += DrawCommand.PathElement(
            path = path,
            style = StrokeStyle(edge.style.width ?: 1.4f, edge.style.dash),
            color = color,
            zIndex = 2,
        )

        when (edge.arrow) {
            // Each head points along the last (or first) segment, so its direction comes from the
            // neighbouring point, not from the node centre.
            ArrowKind.END -> commands += arrowHead(points[points.size - 2], points.last(), color)
            ArrowKind.START -> commands += arrowHead(points[1], points.first(), color)
            ArrowKind.BOTH -> {
                commands += arrowHead(points[points.size - 2], points.last(), color)
                commands += arrowHead(points[1], points.first(), color)
            }
            else -> {}
        }

        (edge.label?.let(::textOf) ?: "").takeIf { it.isNotBlank() }?.let { label ->
            val mid = polylineMidpoint(points)
            commands += DrawCommand.BoxElement(
                rect = Rect(Point(mid.x - 42f, mid.y - 10f), Size(84f, 20f)),
                color = Color(theme.edgeLabelBackground),
                cornerRadius = 4f,
                zIndex = 3,
            )
            commands += DrawCommand.TextElement(
                text = label,
                position = mid,
                font = captionFont,
                color = Color(theme.edgeLabelText),
                maxWidth = 80f,
                align = TextAlign.CENTER,
                baseline = TextBaseline.MIDDLE,
                zIndex = 4,
            )
        }
        return commands
    }

    /**
     * Finds the point halfway along the route by length. Example: segments of 17, 105 and 17 total
     * 139, so half is 69.5. After the first segment 17 has been walked, and the second reaches
     * 122, so the ratio is (69.5 - 17) / 105 = 0.5. For (180,124), (197,124), (197,229), (214,229)
     * this gives (197, 176.5).
     */
    private fun polylineMidpoint(points: List<Point>): Point {
        if (points.size == 2) {
            return Point((points[0].x + points[1].x) / 2f, (points[0].y + points[1].y) / 2f)
        }
        val lengths = points.zipWithNext { a, b ->
            sqrt(((b.x - a.x) * (b.x - a.x)) + ((b.y - a.y) * (b.y - a.y)))
        }
        val total = lengths.sum()
        val half = total / 2f
        var walked = 0f
        lengths.forEachIndexed { index, length ->
            if (walked + length >= half) {
                // A zero-length segment yields its start point instead of dividing by zero.
                val ratio = if (length > 0f) (half - walked) / length else 0f
                val a = points[index]
                val b = points[index + 1]
                return Point(a.x + ((b.x - a.x) * ratio), a.y + ((b.y - a.y) * ratio))
            }
            walked += length
        }
        // Reached only if no running sum reaches half, for instance a single point with no
        // segments.
        return points[points.size / 2]
    }

    /**
     * Draws an open chevron of two strokes, 8 long and 4 to each side of the line. Example: from
     * (197,229) to (214,229) the unit direction is (1,0), so the base is (206,229) and the strokes
     * run (206,233) → (214,229) → (206,225). A zero-length direction uses a length of 1, which
     * collapses every point onto `to`.
     */
    private fun arrowHead(from: Point, to: Point, color: Color): DrawCommand {
        val dx = to.x - from.x
        val dy = to.y - from.y
        val len = sqrt((dx * dx) + (dy * dy)).takeIf { it > 0.001f } ?: 1f
        val ux = dx / len
        val uy = dy / len
        val head = 8f
        val baseX = to.x - (ux * head)
        val baseY = to.y - (uy * head)
        val px = -uy
        val py = ux
        val path = PathShape(
            listOf(
                PathSegment.MoveTo(Point(baseX + (px * head * 0.5f), baseY + (py * head * 0.5f))),
                PathSegment.LineTo(to),
                PathSegment.LineTo(Point(baseX - (px * head * 0.5f), baseY - (py * head * 0.5f))),
            ),
        )
        return DrawCommand.PathElement(path, StrokeStyle(1.4f), color, 3)
    }

    private fun clusterCommands(cluster: Cluster, rect: Rect): List<DrawCommand> {
        val commands = mutableListOf<DrawCommand>()
        val fill = cluster.style.fill?.let { Color(it.argb) } ?: Color(theme.clusterFill)
        val stroke = cluster.style.stroke?.let { Color(it.argb) } ?: Color(theme.clusterStroke)
        // The fill goes at z 0 and the dashed 8/5 border at z 1, under nested groups and nodes.
        commands += DrawCommand.BoxElement(rect, fill, 14f, 0)
        commands += DrawCommand.BorderOp(rect, StrokeStyle(cluster.style.strokeWidth ?: 1.4f, listOf(8f, 5f)), stroke, 14f, 1)
        val label = clusterTitle(cluster)
        // The chip spans the cluster width less 12 on each side and is 26 high. It ends at top +
        // 36, which is the bottom that layoutCluster keeps group rects below.
        val chip = Rect(
            left = rect.left + 12f,
            top = rect.top + 10f,
            right = rect.right - 12f,
            bottom = rect.top + 36f,
        )
        commands += DrawCommand.BoxElement(chip, Color(theme.edgeLabelBackground), 13f, 2)
        commands += DrawCommand.TextElement(
            text = label,
            position = Point(chip.left + 12f, chip.top + (chip.size.height / 2f)),
            font = clusterTitleFont,
            color = Color(theme.nodeText),
            maxWidth = chip.size.width - 24f,
            align = TextAlign.START,
            baseline = TextBaseline.MIDDLE,
            zIndex = 3,
        )
        return commands
    }

    /**
     * Falls back to the node id when the label text is blank.
     */
    private fun labelText(node: Node): String {
        return when (val label = node.label) {
            is NodeLabel.TextLabel -> label.text
            is NodeLabel.PieTitleRef -> label.text()
            is NodeLabel.PieTitleNone -> label.text()
        }.ifBlank { node.id.value }
    }

    /**
     * Unlike labelText, this has no fallback, so a blank edge label leads to no label being drawn.
     */
    private fun textOf(label: NodeLabel): String {
        return when (label) {
            is NodeLabel.TextLabel -> label.text
            is NodeLabel.PieTitleRef -> label.text()
            is NodeLabel.PieTitleNone -> label.text()
        }
    }

    /**
     * Example: "Api\nGET /x" gives "Api". A label whose first line is blank, such as "\nfoo",
     * gives the node id.
     */
    private fun headerText(node: Node): String {
        return labelText(node).lineSequence().firstOrNull()?.takeIf { it.isNotBlank() } ?: node.id.value
    }

    private fun centerOf(rect: Rect): Point {
        return Point(rect.left + (rect.size.width / 2f), rect.top + (rect.size.height / 2f))
    }

    // Multi-line cluster labels show their second and third lines.
    private fun clusterTitle(cluster: Cluster): String {
        // Labels that are not plain text use the cluster id.
        val raw = (cluster.label as? NodeLabel.TextLabel)?.text
            ?: cluster.id.value
        val lines = raw.split('\n')
        // A one-line label is shown whole. With two or more lines, the first line is never shown,
        // and lines two and three are joined by two spaces.
        return when {
            lines.size >= 3 -> "${lines[1]}  ${lines[2]}"
            lines.size >= 2 -> lines[1]
            else -> raw
        }
    }
}
