/*
 * Turns a parsed diagram model into draw commands for nodes, clusters and relations, and plugs
 * into a shared graph pipeline. The class passes its own sizing, layout-option, post-layout and
 * drawing functions as callbacks to NodeSizer, GraphPipelineProfile and GraphItemBuilder.
 * createLayout reads the current model and diagnostics from ThemeSource and hands them to the
 * engine built from those callbacks. Relation markers come from ThemeSource's relation-kind list,
 * looked up by each edge's index. Edge-label placement runs twice, once to widen the diagram
 * bounds after layout and again while drawing, and both runs score the same candidate boxes
 * against node boxes and cluster title strips.
 */
package diagram.render

import app.api.DiagramSnapshot
import app.api.RenderedSubPipelineState
import batch.BatchResult
import config.RenderConfig
import draw.Color
import draw.DrawCommand
import draw.DrawCommand.ArrowElement
import draw.DrawCommand.BorderOp
import draw.DrawCommand.BoxElement
import draw.DrawCommand.PathElement
import draw.DrawCommand.ImageElement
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
import draw.Size
import draw.StrokeStyle
import draw.TextAlign
import draw.TextBaseline
import app.engine.GraphPipelineProfile
import app.graph.render.GraphItemBuilder
import app.graph.render.GraphRenderStyle
import app.graph.render.NodeSizer
import ir.ArrowKind
import ir.Cluster
import ir.DiagramModel
import ir.Edge
import ir.Node
import ir.NodeId
import ir.NodeLabel
import ir.SourceLanguage
import layout.EdgeLayout
import layout.LaidOutDiagram
import layout.RouteKind
import text.TextMeasurer
import options.LayoutOptions
import app.palette.PaletteFactory
import app.textcache.DrawEntity
import theme.ThemeSource

/**
 * Serves StructElementFactory requests; text and boolean blocks go straight to ThemeSource, and
 * layouts go through the pipeline engine built below, which owns the layout and caching state
 * until reset releases it.
 */
class DiagramRenderer(private val textMeasurer: TextMeasurer, renderConfig: RenderConfig) :
    StructElementFactory {
    /**
     * The single source of the parsed model, diagnostics and relation kinds; createLayout and
     * relationKinds both read this one instance, so edge indices and the model come from the same
     * source.
     */
    private val themeSource = ThemeSource()

    /**
     * Every default colour below comes from this palette; explicit fill, stroke or text colours in
     * a node, cluster or edge style take precedence over it.
     */
    private val palette = PaletteFactory.buildArchimateColors(renderConfig)
    /**
     * Node sizing, node labels and cluster titles all use this font, so measured and drawn text
     * agree.
     */
    private val titleFont = Font(family = "sans-serif", size = 12f, weight = 600)
    private val smallFont = Font(family = "sans-serif", size = 10f)
    private val labelFont = Font(family = "sans-serif", size = 11f)
    /**
     * Node, cluster and edge drawing is delegated back to this class's commands functions; the
     * canvas colour ignores the model and layout and is always the palette's canvas colour.
     */
    private val itemBuilder = GraphItemBuilder(textMeasurer, GraphRenderStyle(
        family = "plantuml",
        titleFont = titleFont,
        edgeLabelFont = labelFont,
        clusterFont = titleFont,
        backgroundColor = { model, layout -> palette.canvas },
        nodeCommands = ::nodeCommands,
        clusterCommands = ::clusterCommands,
        edgeCommands = ::edgeCommands,
    ))
    /**
     * Sizing is routed through measureNodeSize and labelTextOf, so a node's box is computed from
     * the same label string and title font that nodeCommands later draws.
     */
    private val nodeSizer = NodeSizer(
        textMeasurer = textMeasurer,
        defaultSize = Size(150f, 70f),
        220f,
        150f,
        48f,
        sizeOverride = ::measureNodeSize,
        labelProvider = ::labelTextOf,
        fontProvider = { node -> titleFont },
    )
    /**
     * Ties the PlantUML source language to the sizer, layoutOptionsFor before layout and
     * withClusterBoxes after it.
     */
    private val pipelineProfile = GraphPipelineProfile(
        language = SourceLanguage.PlantUml,
        defaultNodeSize = Size(150f, 70f),
        sizer = nodeSizer,
        layoutOptions = ::layoutOptionsFor,
        postLayout = ::withClusterBoxes,
    )
    /**
     * Created once per renderer; buildEntities turns each laid-out model into drawable entities
     * through itemBuilder.
     */
    private val engine = pipelineProfile.createPipeline(textMeasurer = textMeasurer, renderEntities = ::buildEntities)

    /**
     * Read again on every edge, so the list reflects whatever ThemeSource holds at draw time.
     */
    private fun relationKinds(): List<String> = themeSource.relationKinds()

    override fun createTextBlock(text: String): BatchResult = themeSource.textBlock(text)

    override fun createBooleanBlock(isFinal: Boolean): BatchResult = themeSource.booleanBlock(isFinal)

    /**
     * The model is fetched from ThemeSource on each call rather than cached, so a new parse is
     * picked up by the next layout; seq and isFinal pass through unchanged.
     */
    override fun createLayout(snapshot: DiagramSnapshot, seq: Long, isFinal: Boolean): RenderedSubPipelineState {
        val parsed = themeSource.model()
        return engine.render(
            snapshot, seq, isFinal, parsed, themeSource.diagnosticsSnapshot(),
        )
    }

    /**
     * Releases the engine's held state; the engine object itself is kept.
     */
    override fun reset() {
        engine.release()
    }

    /**
     * Width is the largest of three values: title width plus 32 (the 14 left and 18 right insets
     * nodeCommands gives the label), stereotype width plus 68 (its 14 and 54 insets), and the 150
     * minimum. For example, a title 100 wide and a stereotype 90 wide give max(132, 158, 150) =
     * 158. Height stacks 8 top padding, stereotype height, a 4 gap, title height and 16 bottom
     * padding, so heights of 12 and 15 give 55.
     */
    private fun measureNodeSize(node: Node): Size {
        val label = labelTextOf(node)
        val stereotype = stereotypeWrap(node.attributes["plantuml.archimate.stereotype"].orEmpty())
        val title = textMeasurer.measure(label, titleFont, 220f)
        val stereo = textMeasurer.measure(stereotype, smallFont, 220f)
        val width = maxOf(title.width + 14f + 18f, stereo.width + 14f + 54f, NODE_WIDTH)
        val height = NODE_TOP_PADDING + stereo.height + NODE_STEREO_GAP + title.height + NODE_BOTTOM_PADDING
        return Size(width, height)
    }

    /**
     * Cluster boxes are computed first because their title strips are obstacles for edge-label
     * placement; the final bounds then cover nodes, clusters and label boxes, so labels pushed off
     * a route are not clipped.
     */
    private fun withClusterBoxes(model: DiagramModel, diagram: LaidOutDiagram): LaidOutDiagram {
        // Insertion order keeps clusters in the order layoutCluster finishes them, with children
        // before their parents.
        val clusterBoxes = LinkedHashMap<NodeId, Rect>()

        // Only top-level clusters are visited here; layoutCluster recurses into children itself.
        model.clusters.forEach { cluster -> layoutCluster(cluster, diagram.nodeBoxes, clusterBoxes) }
        val labelBoxes = edgeLabelBoxes(model, diagram.edgeLayouts, diagram.nodeBoxes.values, clusterTitleStrips(clusterBoxes.values))
        val bounds = enclosingBox(diagram.nodeBoxes.values + clusterBoxes.values + labelBoxes)
        return diagram.copy(clusterBoxes = clusterBoxes, bounds = bounds)
    }

    /**
     * Builds boxes depth-first: a cluster's box encloses its own laid-out nodes plus the boxes of
     * child clusters, so nested clusters always sit inside their parent. Sides get 22 padding, and
     * the top gets the title height plus 30. Example: members spanning left 40, top 100, right
     * 300, bottom 200 with a title 15 tall give Rect(18, 55, 322, 222).
     */
    private fun layoutCluster(
        cluster: Cluster,
        nodeBoxes: Map<NodeId, Rect>,
        clusterBoxes: MutableMap<NodeId, Rect>,
    ): Rect? {
        val ownBoxes = buildList {
            cluster.nodeIds.forEach { id ->
                nodeBoxes[id]?.let(::add)
            }
            cluster.children.forEach { child ->
                layoutCluster(child, nodeBoxes, clusterBoxes)?.let(::add)
            }
        }
        // A cluster with no placed nodes and no boxed children gets no entry and does not enlarge
        // its parent.
        if (ownBoxes.isEmpty()) return null
        val titleSize = textMeasurer.measure(clusterTitle(cluster), titleFont, 220f)
        val padding = CLUSTER_PADDING
        val box = Rect(
            left = ownBoxes.minOf { it.left } - padding,
            top = ownBoxes.minOf { it.top } - titleSize.height - 30f,
            right = ownBoxes.maxOf { it.right } + padding,
            bottom = ownBoxes.maxOf { it.bottom } + padding,
        )
        // Stored before returning, so every nested cluster that produced a box is recorded even
        // though only the parent's box is passed up.
        clusterBoxes[cluster.id] = box
        return box
    }

    /**
     * An empty diagram falls back to a fixed 420 by 260 canvas. Otherwise left and top are clamped
     * to at most 0 so the origin stays inside, and right and bottom get a 24 margin. Boxes
     * spanning x 30..400 and y 20..300 give Rect(0, 0, 424, 324).
     */
    private fun enclosingBox(elements: Collection<Rect>): Rect {
        if (elements.isEmpty()) return Rect(0f, 0f, 420f, 260f)
        val left = elements.minOf { it.left }.coerceAtMost(0f)
        val top = elements.minOf { it.top }.coerceAtMost(0f)
        val right = elements.maxOf { it.right } + DIAGRAM_MARGIN
        val bottom = elements.maxOf { it.bottom } + DIAGRAM_MARGIN
        return Rect(left, top, right, bottom)
    }

    /**
     * Returns one box per labelled edge that has a route; unlabelled edges, edges without a route
     * and edges with no candidate box are dropped.
     */
    private fun edgeLabelBoxes(
        model: DiagramModel,
        edges: List<EdgeLayout>,
        nodes: Collection<Rect>,
        titleStrips: Collection<Rect>,
    ): List<Rect> {
        // The layout drops edges it cannot place, so routes are found by their endpoints, not
        // by their index.
        val byEndpoints = edges.associateBy { it.from to it.to }
        // associateBy keeps the last layout for each (from, to) pair, so parallel edges between
        // the same nodes are all measured against that one route.
        return model.edges.mapNotNull { edge ->
            byEndpoints[edge.from to edge.to]?.let { layout -> edgeLabelBox(edge, layout, nodes, titleStrips) }
        }
    }

    /**
     * Each strip is inset 12 on both sides and runs from 10 to 34 below the cluster top; a cluster
     * at left 0, top 0, right 200 yields Rect(12, 10, 188, 34).
     */
    private fun clusterTitleStrips(rects: Collection<Rect>): List<Rect> = rects.map { box ->
        Rect(
            box.left + 12f,
            box.top + 10f,
            box.right - 12f,
            box.top + 10f + 24f,
        )
    }

    private fun buildEntities(model: DiagramModel, laid: LaidOutDiagram): List<DrawEntity> =
        itemBuilder.build(model, laid)

    /**
     * Emits fill, dashed border and title with z-indices 0 to 2, below the node commands, which
     * start at 3.
     */
    private fun clusterCommands(cluster: Cluster, box: Rect): List<DrawCommand> {
        val commands = mutableListOf<DrawCommand>()
        val fill = cluster.style.fill?.let { paint -> Color(paint.argb) } ?: palette.clusterFill
        val stroke = cluster.style.stroke?.let { paint -> Color(paint.argb) } ?: palette.clusterStroke
        val strokeWidth = cluster.style.strokeWidth ?: 1.2f
        commands.add(BoxElement(rect = box, color = fill, cornerRadius = 16f, zIndex = 0))
        // Dash pattern of 8 drawn and 5 gap, with the 16 corner radius matching the fill.
        commands.add(BorderOp(
            rect = box,
            style = StrokeStyle(width = strokeWidth, dash = listOf(8f, 5f)),
            color = stroke,
            cornerRadius = 16.0f,
            zIndex = 1,
        ))
        // Matches the strip clusterTitleStrips reserves, so edge labels are kept off the drawn
        // title.
        val header = Rect(
            box.left + 12f, box.top + 10f, box.right - 12f, box.top + 34f,
        )
        // Drawn from the header's top-left corner and limited to its width, which is the cluster
        // width minus 24.
        commands.add(TextElement(
            text = clusterTitle(cluster),
            position = Point(header.left, header.top),
            font = titleFont,
            color = palette.clusterText,
            maxWidth = header.size.width,
            baseline = TextBaseline.TOP,
            zIndex = 2,
        ))
        return commands
    }

    /**
     * Layers, lowest first: fill at z 3, border at 4, a 20-tall header overlay at 5, then element
     * code, stereotype, icon and label at 6. The stroke colour is reused for the code letter and
     * icon so they match the border.
     */
    private fun nodeCommands(node: Node, box: Rect): List<DrawCommand> {
        val commands = mutableListOf<DrawCommand>()
        val fill = node.style.fill?.let { paint -> Color(paint.argb) } ?: palette.nodeFill
        val stroke = node.style.stroke?.let { paint -> Color(paint.argb) } ?: palette.nodeStroke
        val text = node.style.textColor?.let { paint -> Color(paint.argb) } ?: palette.nodeText
        val stereotype = node.attributes["plantuml.archimate.stereotype"].orEmpty()
        val radius = 12f
        commands.add(BoxElement(rect = box, color = fill, cornerRadius = radius, zIndex = 3))
        commands.add(BorderOp(
            rect = box,
            style = StrokeStyle(width = node.style.strokeWidth ?: 1.4f),
            color = stroke,
            cornerRadius = radius,
            zIndex = 4,
        ))
        // The overlay uses the node's corner radius, so its top corners follow the rounded box.
        val header = Rect(box.left, box.top, box.right, box.top + 20f)
        commands.add(BoxElement(
            rect = header,
            color = palette.headerOverlay,
            cornerRadius = radius,
            zIndex = 5,
        ))
        // Centred 18 in from the right edge and 10 below the top, which is the vertical middle of
        // the 20-tall header band.
        commands.add(TextElement(
            text = elementCode(node),
            position = Point(box.right - 18f, box.top + 10f),
            font = smallFont,
            color = stroke,
            align = TextAlign.CENTER,
            baseline = TextBaseline.MIDDLE,
            zIndex = 6,
        ))
        // Tracks where the label goes; with a stereotype it starts at the top padding and moves
        // down past the stereotype, and without one the label sits at a fixed 30 below the top.
        var textTop = box.top + NODE_TOP_PADDING
        if (stereotype.isNotBlank()) {
            // The 68-wide allowance matches the stereotype width that measureNodeSize reserves, so
            // the wrapped height here agrees with the sized box.
            val size = textMeasurer.measure(
                stereotypeWrap(stereotype), smallFont, box.size.width - 14f - 54f,
            )
            commands.add(TextElement(
                text = stereotypeWrap(stereotype),
                position = Point(box.left + 14f, box.top + NODE_TOP_PADDING),
                font = smallFont,
                color = palette.stereotypeText,
                maxWidth = box.size.width - 14f - 54f,
                baseline = TextBaseline.TOP,
                zIndex = 6,
            ))
            // A stereotype 12 tall places the label at top + 8 + 12 + 4 = top + 24.
            textTop += size.height + NODE_STEREO_GAP
        }
        // Added before the label in the list, though both share z-index 6.
        addElementIcon(node, box, stroke, commands)
        // The label wraps at the node width minus 32, the same 14 and 18 insets measureNodeSize
        // added to the title width.
        commands.add(TextElement(
            text = labelTextOf(node),
            position = Point(box.left + 14f, if (stereotype.isNotBlank()) textTop else box.top + 30f),
            font = titleFont,
            color = text,
            maxWidth = box.size.width - 14f - 18f,
            baseline = TextBaseline.TOP,
            zIndex = 6,
        ))
        return commands
    }

    /**
     * Returns null for a blank label or when the route offers no candidates. Width is the measured
     * width plus 16, clamped to 64..156, so a 30-wide label gets a 64-wide box; height is the
     * measured height plus 8. Node boxes are grown by 8 and title strips by 6 before overlaps are
     * counted, so near misses count as collisions.
     */
    private fun edgeLabelBox(
        edge: Edge,
        layout: EdgeLayout,
        nodes: Collection<Rect>,
        titleStrips: Collection<Rect>,
    ): Rect? {
        val label = edge.label?.textOf().orEmpty()
        if (label.isBlank()) return null
        val measured = textMeasurer.measure(
            label, labelFont, LABEL_MAX_WIDTH,
        )
        val width = (measured.width + LABEL_HORIZONTAL_PADDING).coerceIn(LABEL_MIN_WIDTH, LABEL_MAX_WIDTH + LABEL_HORIZONTAL_PADDING)
        val height = measured.height + LABEL_VERTICAL_PADDING
        val nodeOccupied = nodes.map { box -> inflate(box, LABEL_NODE_CLEARANCE) }
        val stripOccupied = titleStrips.map { box -> inflate(box, LABEL_CLUSTER_CLEARANCE) }
        val occupied = nodeOccupied + stripOccupied
        // Fewest overlaps first, then closest to the edge midpoint.
        return layout.candidateLabelBoxes(width, height).minWithOrNull(
            compareBy<Rect> { occupied.count { other -> it.overlaps(other) } }
                .thenBy { squaredDistance(it.centerOf(), layout.edgeMidpoint()) },
        )
    }

    /**
     * Rebuilds an EdgeLayout from the routed points and uses the laid-out node boxes and cluster
     * strips as obstacles, the same inputs withClusterBoxes used, so the drawn label lands on the
     * box that the bounds already cover when the route points match.
     */
    private fun edgeCommands(
        edge: Edge, index: Int, linePts: List<Point>, kind: RouteKind, laid: LaidOutDiagram,
    ): List<DrawCommand> {
        val commands = mutableListOf<DrawCommand>()
        val layout = EdgeLayout(
            from = edge.from, to = edge.to, points = linePts, kind = kind,
        )
        addEdgeDecorations(
            edge = edge,
            index = index,
            layout = layout,
            blocked = laid.nodeBoxes.values,
            titleStrips = clusterTitleStrips(laid.clusterBoxes.values),
            commands = commands,
        )
        return commands
    }

    /**
     * With a null edge, only the path with default stroke, width and no dash and any relation
     * markers are drawn; there is no arrow head and no label. Routes with fewer than two points
     * produce nothing.
     */
    private fun addEdgeDecorations(
        edge: Edge?,
        index: Int,
        layout: EdgeLayout,
        blocked: Collection<Rect>,
        titleStrips: Collection<Rect>,
        commands: MutableList<DrawCommand>,
    ) {
        val pts = layout.points
        if (pts.size < 2) return
        val segments = mutableListOf<PathSegment>()
        segments.add(MoveTo(pts[0]))
        // Spline routes are read as a start point followed by triples (control1, control2, end).
        // Seven points give MoveTo p0, CubicTo(p1, p2, p3), CubicTo(p4, p5, p6); five points give
        // one cubic and then LineTo p4.
        if (layout.kind == RouteKind.Spline) {
            var i = 1
            while (i + 2 < pts.size) {
                segments.add(
                    CubicTo(
                        control1 = pts[i],
                        control2 = pts[i + 1],
                        end = pts[i + 2],
                    ),
                )
                i += 3
            }
            // Any one or two points left after the full triples cannot form a cubic, so the route
            // closes with a straight line to the last point; a second leftover point is skipped.
            if (i < pts.size) segments.add(LineTo(pts.last()))
        } else {
            // Non-spline routes are plain polylines through every point.
            for (i in 1 until pts.size) segments.add(LineTo(pts[i]))
        }
        // The edge's position in the model is used as an index into the relation kinds; a missing
        // entry yields an empty string, which matches no marker branch below, so only the plain
        // path and an optional arrow head are drawn.
        val relationKind = relationKinds().getOrNull(index).orEmpty()
        // Style overrides win; otherwise the palette edge colour, a 1.4 width and no dash are
        // used.
        val stroke = edge?.style?.stroke?.let { paint -> Color(paint.argb) } ?: palette.edge
        val width = edge?.style?.width ?: 1.4f
        val dashes = edge?.style?.dash
        // Drawn at z 1, under node fills at 3, so the parts of a route that run inside node boxes
        // are covered.
        commands.add(PathElement(
            path = PathShape(segments = segments),
            style = StrokeStyle(width = width, dash = dashes),
            color = stroke,
            zIndex = 1,
        ))

        // Source-end diamonds take their direction from the first route segment, pts[0] to pts[1].
        addRelationMarker(relationKind, pts[0], pts[1], stroke, commands)
        // Realization and specialization get a hollow closed triangle at the target; other
        // arrows get an open two-line head.
        if (edge?.arrow == ArrowKind.END) {
            commands.add(
                if (relationKind == "realization" || relationKind == "specialization") {
                    // On a route that ends in a cubic, the second-to-last point is that cubic's
                    // second control point, and the curve's end tangent points from it to the end,
                    // so the marker lines up with the curve.
                    endMarker(pts[pts.size - 2], pts.last(), stroke, filled = false)
                } else {
                    arrowHead(pts[pts.size - 2], pts.last(), stroke)
                },
            )
        }
        // Assignment and access dots sit at the route's midpoint and are added after the arrow
        // head.
        addAccessMarker(relationKind, pts, stroke, commands)
        if (edge == null) return
        val label = edge.label?.textOf().orEmpty()
        if (label.isBlank()) return
        // When there are no candidate boxes, the label is skipped rather than drawn without a box.
        val box = edgeLabelBox(edge, layout, blocked, titleStrips) ?: return
        val position = Point((box.left + box.right) / 2f, (box.top + box.bottom) / 2f)
        // Label background at z 7 and text at z 8 sit above every node layer, so labels stay
        // readable where they overlap nodes.
        commands.add(BoxElement(rect = box, color = palette.edgeLabelBackground, cornerRadius = 4f, zIndex = 7))
        commands.add(TextElement(
            text = label,
            position = position,
            font = labelFont,
            color = palette.nodeText,
            maxWidth = box.size.width - LABEL_HORIZONTAL_PADDING,
            align = TextAlign.CENTER,
            baseline = TextBaseline.MIDDLE,
            zIndex = 8,
        ))
    }

    /**
     * On splines with at least four points, only the first cubic is sampled, at t = 0.5. Other
     * routes average the two middle points: with 5 points the indices are 1 and 2, with 2 points 0
     * and 1, and a single point is averaged with itself.
     */
    private fun EdgeLayout.edgeMidpoint(): Point {
        if (kind == RouteKind.Spline && points.size >= 4) {
            return bezierPoint(points[0], points[1], points[2], points[3], 0.5f)
        }
        val beforeIndex = (points.size / 2 - 1).coerceAtLeast(0)
        val afterIndex = (points.size / 2).coerceAtMost(points.lastIndex)
        val before = points[beforeIndex]
        val after = points[afterIndex]
        return Point((before.x + after.x) / 2f, (before.y + after.y) / 2f)
    }

    // On cubic routes, samples several curve positions and offsets each to both sides of the curve.
    private fun EdgeLayout.candidateLabelBoxes(width: Float, height: Float): List<Rect> {
        if (kind != RouteKind.Spline || points.size < 4) {
            return listOf(boxAround(edgeMidpoint(), width, height))
        }
        // Seven curve positions times five offsets give 35 candidates, starting with the centre of
        // the curve at zero offset. Because minWithOrNull keeps the first of equal minima, full
        // ties favour earlier entries.
        val ts = listOf(0.50f, 0.35f, 0.65f, 0.25f, 0.75f, 0.42f, 0.58f)
        return ts.flatMap { t ->
            val point = bezierPoint(points[0], points[1], points[2], points[3], t)
            val tangent = bezierTangent(points[0], points[1], points[2], points[3], t)
            val length = kotlin.math.sqrt(tangent.x * tangent.x + tangent.y * tangent.y)
            // A near-zero tangent is divided by 1 instead, which avoids a division by zero; the
            // normal then stays about as tiny as the tangent, so every offset lands close to the
            // curve point.
            val divisor = if (length > 0.001f) length else 1f
            // The unit tangent rotated by 90 degrees, so the offsets move boxes sideways off the
            // curve.
            val normalX = -tangent.y / divisor
            val normalY = tangent.x / divisor
            curveOffsets.map { offset ->
                boxAround(Point(point.x + normalX * offset, point.y + normalY * offset), width, height)
            }
        }
    }

    /**
     * Grows a rectangle by padding on all four sides.
     */
    private fun inflate(rect: Rect, padding: Float): Rect = Rect(
        rect.left - padding,
        rect.top - padding,
        rect.right + padding,
        rect.bottom + padding,
    )

    private fun Rect.centerOf(): Point = Point((left + right) / 2f, (top + bottom) / 2f)

    /**
     * Squared distance ranks candidates in the same order as true distance without a square root.
     */
    private fun squaredDistance(first: Point, second: Point): Float {
        val dx = first.x - second.x
        val dy = first.y - second.y
        return dx * dx + dy * dy
    }

    /**
     * Cubic Bezier in Bernstein form; t = 0 gives start and t = 1 gives end, and at t = 0.5 the
     * weights are 0.125, 0.375, 0.375 and 0.125.
     */
    private fun bezierPoint(start: Point, control1: Point, control2: Point, end: Point, t: Float): Point {
        val u = 1f - t
        val tt = t * t
        val uu = u * u
        val uuu = uu * u
        val ttt = tt * t
        return Point(
            uuu * start.x + 3f * uu * t * control1.x + 3f * u * tt * control2.x + ttt * end.x,
            uuu * start.y + 3f * uu * t * control1.y + 3f * u * tt * control2.y + ttt * end.y,
        )
    }

    /**
     * First derivative of the same cubic; its direction is the curve's tangent at t.
     */
    private fun bezierTangent(start: Point, control1: Point, control2: Point, end: Point, t: Float): Point {
        val u = 1f - t
        val x = 3f * u * u * (control1.x - start.x) +
            6f * u * t * (control2.x - control1.x) +
            3f * t * t * (end.x - control2.x)
        val y = 3f * u * u * (control1.y - start.y) +
            6f * u * t * (control2.y - control1.y) +
            3f * t * t * (end.y - control2.y)
        return Point(x, y)
    }

    /**
     * Centres a rectangle of the given size on a point.
     */
    private fun boxAround(center: Point, width: Float, height: Float): Rect = Rect(
        center.x - width / 2f,
        center.y - height / 2f,
        center.x + width / 2f,
        center.y + height / 2f,
    )

    /**
     * Strict comparisons, so rectangles that only share an edge do not count as overlapping.
     */
    private fun Rect.overlaps(other: Rect): Boolean =
        left < other.right && right > other.left && top < other.bottom && bottom > other.top

    /**
     * Open V head: the base sits 8 back from the tip and the wings 4 to each side. For prev (0,0)
     * and tip (10,0), the base is (2,0) and the wings are (2,4) and (2,-4), joined through the
     * tip.
     */
    private fun arrowHead(prev: Point, tip: Point, color: Color): DrawCommand {
        val dx = tip.x - prev.x
        val dy = tip.y - prev.y
        val length = kotlin.math.sqrt(dx * dx + dy * dy)
        val divisor = if (length > 0.001f) length else 1f
        val ux = dx / divisor
        val uy = dy / divisor
        val size = 8f
        val baseX = tip.x - ux * size
        val baseY = tip.y - uy * size
        val px = -uy
        val py = ux
        return PathElement(
            path = PathShape(
                segments = listOf(
                    MoveTo(Point(baseX + px * size * 0.5f, baseY + py * size * 0.5f)),
                    LineTo(tip),
                    LineTo(Point(baseX - px * size * 0.5f, baseY - py * size * 0.5f)),
                ),
            ),
            style = StrokeStyle(1.4f),
            color = color,
            zIndex = 2,
        )
    }

    /**
     * Closed triangle with its apex at the tip, a base 10 back and a half-width of 5; filled
     * shapes become ArrowElement, and the others are stroked outlines.
     */
    private fun endMarker(prev: Point, tip: Point, color: Color, filled: Boolean): DrawCommand {
        val geometry = edgeGeometry(prev, tip, 10f)
        val shape = PathShape(
            segments = listOf(
                MoveTo(tip),
                LineTo(
                    Point(
                        geometry.baseX + geometry.nx * 5f,
                        geometry.baseY + geometry.ny * 5f,
                    ),
                ),
                LineTo(
                    Point(
                        geometry.baseX - geometry.nx * 5f,
                        geometry.baseY - geometry.ny * 5f,
                    ),
                ),
                ClosePath,
            ),
        )
        return if (filled) {
            ArrowElement(shape, color, 2)
        } else {
            PathElement(shape, StrokeStyle(1.4f), color, 2)
        }
    }

    /**
     * Only composition (filled) and aggregation (hollow) add a source-end diamond; every other
     * kind adds nothing.
     */
    private fun addRelationMarker(
        relationKind: String,
        start: Point,
        neighbor: Point,
        color: Color,
        commands: MutableList<DrawCommand>,
    ) {
        when (relationKind) {
            "composition" -> commands.add(diamondMarker(start, neighbor, color, filled = true))
            "aggregation" -> commands.add(diamondMarker(start, neighbor, color, filled = false))
        }
    }

    /**
     * Uses the same middle-point averaging as edgeMidpoint's straight branch, even on splines, so
     * the dot sits between the two middle route points. Assignment gets a filled dot and access a
     * hollow one.
     */
    private fun addAccessMarker(
        relationKind: String,
        pts: List<Point>,
        color: Color,
        commands: MutableList<DrawCommand>,
    ) {
        if (relationKind != "assignment" && relationKind != "access") return
        val beforeIndex = (pts.size / 2 - 1).coerceAtLeast(0)
        val afterIndex = (pts.size / 2).coerceAtMost(pts.lastIndex)
        val before = pts[beforeIndex]
        val after = pts[afterIndex]
        val mid = Point((before.x + after.x) / 2f, (before.y + after.y) / 2f)
        commands.add(dotMarker(mid, color, filled = relationKind == "assignment"))
    }

    /**
     * Only the direction and normal from edgeGeometry are used. The diamond runs from start to a
     * side point 6 along and 5 across, then to a far tip 12 along, then to the opposite side
     * point. For start (0,0) toward (20,0) the corners are (0,0), (6,5), (12,0) and (6,-5).
     */
    private fun diamondMarker(start: Point, neighbor: Point, color: Color, filled: Boolean): DrawCommand {
        val geometry = edgeGeometry(start, neighbor, -12f)
        val diamondMid = Point(
            start.x + geometry.ux * 6f,
            start.y + geometry.uy * 6f,
        )
        val side = 5f
        val back = 12f
        val shape = PathShape(
            listOf(
                MoveTo(start),
                LineTo(
                    Point(
                        diamondMid.x + geometry.nx * side,
                        diamondMid.y + geometry.ny * side,
                    ),
                ),
                LineTo(
                    Point(
                        start.x + geometry.ux * back,
                        start.y + geometry.uy * back,
                    ),
                ),
                LineTo(
                    Point(
                        diamondMid.x - geometry.nx * side,
                        diamondMid.y - geometry.ny * side,
                    ),
                ),
                ClosePath,
            ),
        )
        return if (filled) {
            ArrowElement(shape, color, 2)
        } else {
            PathElement(shape, StrokeStyle(1.4f), color, 2)
        }
    }

    private fun dotMarker(center: Point, color: Color, filled: Boolean): DrawCommand {
        // A circle of radius 4.2 centred on the given point.
        val box = Rect(center.x - 4.2f, center.y - 4.2f, center.x + 4.2f, center.y + 4.2f)
        val shape = ellipsePath(box)
        return if (filled) {
            ArrowElement(shape, color, 2)
        } else {
            PathElement(shape, StrokeStyle(1.3f), color, 2)
        }
    }

    /**
     * Unit direction from start to end, its normal (-uy, ux), and a base point baseDistance back
     * from end; a negative distance puts the base beyond end. Segments shorter than 0.001 are
     * divided by 1 so the result stays finite.
     */
    private fun edgeGeometry(start: Point, end: Point, baseDistance: Float): EdgeGeometry {
        val dx = end.x - start.x
        val dy = end.y - start.y
        val length = kotlin.math.sqrt(dx * dx + dy * dy)
        val divisor = if (length > 0.001f) length else 1f
        val ux = dx / divisor
        val uy = dy / divisor
        return EdgeGeometry(
            ux = ux,
            uy = uy,
            nx = -uy,
            ny = ux,
            baseX = end.x - ux * baseDistance,
            baseY = end.y - uy * baseDistance,
        )
    }

    /**
     * Direction, normal and base point shared by the marker builders.
     */
    private data class EdgeGeometry(
        val ux: Float,
        val uy: Float,
        val nx: Float,
        val ny: Float,
        val baseX: Float,
        val baseY: Float,
    )

    /**
     * A stroked ellipse 8 tall near the top of the icon box above a four-point outline from 12
     * below the top down to 2 above the bottom.
     */
    private fun addBusinessIcon(box: Rect, color: Color, commands: MutableList<DrawCommand>) {
        val roof = ellipsePath(
            Rect(
                box.left + 8f, box.top + 2f, box.right - 8f, box.top + 10f,
            ),
        )
        val body = PathShape(
            segments = listOf(
                MoveTo(Point(box.left + 5f, box.bottom - 2f)),
                LineTo(Point(box.left + 9f, box.top + 12f)),
                LineTo(Point(box.right - 9f, box.top + 12f)),
                LineTo(Point(box.right - 5f, box.bottom - 2f)),
            ),
        )
        commands.add(PathElement(roof, StrokeStyle(1.2f), color, 6))
        commands.add(PathElement(body, StrokeStyle(1.2f), color, 6))
    }

    /**
     * The icon box is 23 square, 12 in from the right edge and 24 below the top, just under the
     * 20-tall header. Recognised categories are drawn as vector icons; the generic case falls back
     * to a named image built from the element-type attribute.
     */
    private fun addElementIcon(
        node: Node,
        box: Rect,
        color: Color,
        commands: MutableList<DrawCommand>,
    ) {
        val iconBox = Rect(
            box.right - 35f, box.top + 24f, box.right - 12f, box.top + 47f,
        )
        when (elementCategory(node)) {
            "technology" -> addTechnologyIcon(iconBox, color, commands)
            "business" -> addBusinessIcon(iconBox, color, commands)
            "physical" -> addPhysicalIcon(iconBox, color, commands)
            "motivation" -> addMotivationIcon(iconBox, color, commands)
            "strategy" -> addStrategyIcon(iconBox, color, commands)
            "application" -> addApplicationIcon(iconBox, color, commands)
            "implementation" -> addImplementationIcon(iconBox, color, commands)
            else -> {
                val type = node.attributes["plantuml.archimate.elementType"].orEmpty()
                commands.add(ImageElement(name = "archimate:$type", bounds = iconBox, zIndex = 6))
            }
        }
    }

    /**
     * Matches substrings in the lowercased element type and stereotype joined by a space, and the
     * first hit in the order below wins. A type "ApplicationComponent" with stereotype "business"
     * is classed as business. "migration" also maps to implementation.
     */
    private fun elementCategory(node: Node): String {
        val type = node.attributes["plantuml.archimate.elementType"].orEmpty()
        val stereotype = node.attributes["plantuml.archimate.stereotype"].orEmpty()
        val text = "$type $stereotype".lowercase()
        return when {
            "business" in text -> "business"
            "application" in text -> "application"
            "technology" in text -> "technology"
            "physical" in text -> "physical"
            "motivation" in text -> "motivation"
            "strategy" in text -> "strategy"
            "implementation" in text || "migration" in text -> "implementation"
            else -> "generic"
        }
    }

    /**
     * The header letter for each category; "Ar" marks the generic case.
     */
    private fun elementCode(node: Node): String = when (elementCategory(node)) {
        "business" -> "B"
        "application" -> "A"
        "technology" -> "T"
        "physical" -> "P"
        "motivation" -> "M"
        "strategy" -> "S"
        "implementation" -> "I"
        else -> "Ar"
    }

    /**
     * Two rounded outlines 8 tall, stacked with a 1 gap, plus a small ".." text mark near the
     * top-right.
     */
    private fun addTechnologyIcon(box: Rect, color: Color, commands: MutableList<DrawCommand>) {
        val top = Rect(box.left + 2f, box.top + 4f, box.right - 2f, box.top + 12f)
        val bottom = Rect(
            box.left + 2f, box.top + 13f, box.right - 2f, box.top + 21f,
        )
        commands.add(BorderOp(
            rect = top,
            style = StrokeStyle(1.1f),
            color = color,
            cornerRadius = 2.0f,
            zIndex = 6,
        ))
        commands.add(BorderOp(
            rect = bottom,
            style = StrokeStyle(1.1f),
            color = color,
            cornerRadius = 2.0f,
            zIndex = 6,
        ))
        commands.add(TextElement(
            text = "..",
            position = Point(box.right - 8f, box.top + 8f),
            font = smallFont,
            color = color,
            align = TextAlign.CENTER,
            baseline = TextBaseline.MIDDLE,
            zIndex = 6,
        ))
    }

    /**
     * One closed stroked outline stepping up in two notches from the left side to the right side.
     */
    private fun addPhysicalIcon(box: Rect, color: Color, commands: MutableList<DrawCommand>) {
        commands.add(PathElement(
            path = PathShape(
                segments = listOf(
                    MoveTo(Point(box.left + 3f, box.bottom - 3f)),
                    LineTo(Point(box.left + 3f, box.top + 11f)),
                    LineTo(Point(box.left + 10f, box.top + 7f)),
                    LineTo(Point(box.left + 10f, box.top + 11f)),
                    LineTo(Point(box.left + 18f, box.top + 7f)),
                    LineTo(Point(box.left + 18f, box.bottom - 3f)),
                    ClosePath,
                ),
            ),
            style = StrokeStyle(1.2f),
            color = color,
            zIndex = 6,
        ))
    }

    /**
     * A closed four-point outline with corners at left, top, right and bottom.
     */
    private fun addMotivationIcon(box: Rect, color: Color, commands: MutableList<DrawCommand>) {
        commands.add(PathElement(
            path = PathShape(
                segments = listOf(
                    MoveTo(Point(box.left + 3f, box.top + 12f)),
                    LineTo(Point(box.left + 11f, box.top + 4f)),
                    LineTo(Point(box.right - 3f, box.top + 12f)),
                    LineTo(Point(box.left + 11f, box.bottom - 3f)),
                    ClosePath,
                ),
            ),
            style = StrokeStyle(1.2f),
            color = color,
            zIndex = 6,
        ))
    }

    /**
     * A horizontal bar along an L-shaped line, with a two-stroke arrow tip at its right end;
     * MoveTo restarts the path for the second tip stroke.
     */
    private fun addStrategyIcon(box: Rect, color: Color, commands: MutableList<DrawCommand>) {
        commands.add(PathElement(
            path = PathShape(
                segments = listOf(
                    MoveTo(Point(box.left + 4f, box.bottom - 4f)),
                    LineTo(Point(box.left + 4f, box.top + 7f)),
                    LineTo(Point(box.right - 4f, box.top + 7f)),
                    LineTo(Point(box.right - 9f, box.top + 3f)),
                    MoveTo(Point(box.right - 4f, box.top + 7f)),
                    LineTo(Point(box.right - 9f, box.top + 12f)),
                ),
            ),
            style = StrokeStyle(1.3f),
            color = color,
            zIndex = 6,
        ))
    }

    /**
     * A rounded square inset by 4, crossed by two diagonal strokes drawn as separate subpaths.
     */
    private fun addImplementationIcon(box: Rect, color: Color, commands: MutableList<DrawCommand>) {
        commands.add(BorderOp(
            rect = Rect(
                box.left + 4f, box.top + 4f, box.right - 4f, box.bottom - 4f,
            ),
            style = StrokeStyle(1.2f),
            color = color,
            cornerRadius = 2.0f,
            zIndex = 6,
        ))
        commands.add(PathElement(
            path = PathShape(
                segments = listOf(
                    MoveTo(Point(box.left + 8f, box.top + 10f)),
                    LineTo(Point(box.right - 8f, box.bottom - 10f)),
                    MoveTo(Point(box.right - 8f, box.top + 10f)),
                    LineTo(Point(box.left + 8f, box.bottom - 10f)),
                ),
            ),
            style = StrokeStyle(1.1f),
            color = color,
            zIndex = 6,
        ))
    }

    /**
     * Four cubic quarter arcs; kappa is the standard constant that makes a cubic approximate a
     * quarter circle. The path starts at the rightmost point and runs through the bottom, left and
     * top points (clockwise with y pointing down) before closing.
     */
    private fun ellipsePath(box: Rect): PathShape {
        val kappa = 0.5522848f
        val xr = box.size.width / 2f
        val yr = box.size.height / 2f
        val cx = box.left + xr
        val cy = box.top + yr
        return PathShape(
            segments = listOf(
                MoveTo(Point(cx + xr, cy)),
                CubicTo(
                    control1 = Point(cx + xr, cy + yr * kappa),
                    control2 = Point(cx + xr * kappa, cy + yr),
                    end = Point(cx, cy + yr),
                ),
                CubicTo(
                    control1 = Point(cx - xr * kappa, cy + yr),
                    control2 = Point(cx - xr, cy + yr * kappa),
                    end = Point(cx - xr, cy),
                ),
                CubicTo(
                    control1 = Point(cx - xr, cy - yr * kappa),
                    control2 = Point(cx - xr * kappa, cy - yr),
                    end = Point(cx, cy - yr),
                ),
                CubicTo(
                    control1 = Point(cx + xr * kappa, cy - yr),
                    control2 = Point(cx + xr, cy - yr * kappa),
                    end = Point(cx + xr, cy),
                ),
                ClosePath,
            ),
        )
    }

    /**
     * An outline over the whole icon box with two small rounded rectangles in opposite corners,
     * top-left and bottom-right.
     */
    private fun addApplicationIcon(box: Rect, color: Color, commands: MutableList<DrawCommand>) {
        commands.add(BorderOp(
            rect = box,
            style = StrokeStyle(1.2f),
            color = color,
            cornerRadius = 3.0f,
            zIndex = 6,
        ))
        commands.add(BorderOp(
            rect = Rect(box.left + 4f, box.top + 5f, box.left + 12f, box.top + 12f),
            style = StrokeStyle(1.0f),
            color = color,
            cornerRadius = 2.0f,
            zIndex = 6,
        ))
        commands.add(BorderOp(
            rect = Rect(
                box.right - 12f, box.bottom - 12f, box.right - 4f, box.bottom - 5f,
            ),
            style = StrokeStyle(1.0f),
            color = color,
            cornerRadius = 2.0f,
            zIndex = 6,
        ))
    }

    /**
     * A blank label falls back to the node id, so sizing and drawing never work with empty label
     * text.
     */
    private fun labelTextOf(node: Node): String = node.label.textOf().ifBlank { node.id.value }

    /**
     * Blank input stays empty so callers can skip it; anything else is wrapped in double angle
     * brackets.
     */
    private fun stereotypeWrap(value: String): String =
        if (value.isBlank()) "" else "<<$value>>"

    /**
     * Non-text labels use the cluster id. Multi-line text shows only its second line, so
     * "Layer\nCore" gives "Core", while single-line text is used whole.
     */
    private fun clusterTitle(cluster: Cluster): String {
        val text = (cluster.label as? NodeLabel.TextLabel)?.text ?: cluster.id.value
        val lines = text.lines()
        return if (lines.size >= 2) lines[1] else text
    }

    /**
     * Maps every label variant to plain text; the pie variants delegate to their own text().
     */
    private fun NodeLabel.textOf(): String = when (this) {
        is NodeLabel.TextLabel -> text
        is NodeLabel.PieTitleNone -> text()
        is NodeLabel.PieTitleRef -> text()
    }

    /**
     * Wide gaps between nodes and ranks leave room for relation labels; relations are routed as
     * curves, whose candidate label boxes edgeLabelBox chooses from.
     */
    private fun layoutOptionsFor(model: DiagramModel, isFinal: Boolean): LayoutOptions =
        LayoutOptions(
            direction = model.config.direction,
            nodeSpacing = 56f,
            rankSpacing = 128f,
            splineEdges = true,
            isFinal = isFinal,
        )

    /**
     * Shared layout constants; measureNodeSize and nodeCommands must use the same node paddings so
     * sized boxes fit their drawn text. curveOffsets are the sideways distances tried for spline
     * labels, with zero first so a centred box is preferred in ties.
     */
    companion object {
        private const val DIAGRAM_MARGIN = 24f
        private const val NODE_WIDTH = 150f
        private const val NODE_TOP_PADDING = 8f
        private const val NODE_STEREO_GAP = 4f
        private const val NODE_BOTTOM_PADDING = 16f
        private const val CLUSTER_PADDING = 22f
        private const val LABEL_MIN_WIDTH = 64f
        private const val LABEL_MAX_WIDTH = 140f
        private const val LABEL_HORIZONTAL_PADDING = 16f
        private const val LABEL_VERTICAL_PADDING = 8f
        private const val LABEL_NODE_CLEARANCE = 8f
        private const val LABEL_CLUSTER_CLEARANCE = 6f
        private val curveOffsets = listOf(0f, -28f, 28f, -48f, 48f)
    }
}
