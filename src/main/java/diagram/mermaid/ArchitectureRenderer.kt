/*
 * Renders Mermaid architecture diagrams by plugging sizing, post-layout and drawing callbacks into
 * a shared graph pipeline. Source lines go through the scheduler into the IR accumulator, and its
 * snapshots go to the engine. Inside the engine, nodes are sized by measureNodeSize, cluster
 * rectangles are built bottom-up by layoutCluster, and padLayout shifts everything into the
 * positive margin. The item builder then calls nodeCommands, clusterCommands and adjustAnchors per
 * element. Group-anchored edges resolve against the cluster boxes that padLayout stores, so those
 * boxes must exist before edges are adjusted.
 */
package diagram.mermaid

import app.api.DiagramSnapshot
import app.api.PipelineAdvance
import config.RenderConfig
import draw.Color
import draw.DrawCommand
import draw.Font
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
import ir.Cluster
import ir.Edge
import ir.Node
import ir.NodeId
import ir.NodeLabel
import ir.Side
import ir.SourceLanguage
import layout.LaidOutDiagram
import app.palette.PaletteFactory
import parser.IrAccumulator
import batch.BatchItem
import text.TextMeasurer
import app.textcache.DrawEntity
import kotlin.math.max
import kotlin.math.min

class ArchitectureRenderer(
    private val textMeasurer: TextMeasurer,
    config: RenderConfig
) : DiagramRenderer {

    /**
     * One accumulator per renderer; the scheduler gets bound references to its methods, so every
     * parse and snapshot goes through this single instance.
     */
    private val irAccumulator = IrAccumulator()
    /**
     * Property initializers run top to bottom, so theme and the fonts must stay declared above
     * itemBuilder, which reads their values while it is built.
     */
    private val theme = PaletteFactory.resolveFallbacks(config)
    /**
     * Node labels are measured and drawn with this same font, so a measured node size fits the
     * text that nodeCommands later draws.
     */
    private val titleFont = Font("sans-serif", 13f, weight = 600)
    private val groupLabelFont = Font("sans-serif", 12f, weight = 600)
    private val edgeLabelFont = Font("sans-serif", 11f)
    private val smallLabelFont = Font("sans-serif", 10f, weight = 600)
    /**
     * The theme colours are copied into the style once, here. The method references only capture
     * this renderer and run nothing during construction.
     */
    private val itemBuilder = GraphItemBuilder(
        textMeasurer = textMeasurer,
        style = GraphRenderStyle(
            family = "mermaid",
            titleFont = titleFont,
            edgeLabelFont = edgeLabelFont,
            clusterFont = groupLabelFont,
            nodeFill = Color(theme.nodeFill),
            nodeStroke = Color(theme.nodeStroke),
            nodeText = Color(theme.nodeText),
            edgeColor = Color(theme.edge),
            edgeLabelText = Color(theme.edgeLabelText),
            edgeLabelBackground = Color(theme.edgeLabelBackground),
            clusterFill = Color(theme.clusterFill),
            clusterStroke = Color(theme.clusterStroke),
            clusterText = Color(theme.nodeText),
            edgeEndpointAdjuster = this::adjustAnchors,
            backgroundColor = { _, laidOut -> Color(theme.background).takeIf { laidOut.bounds.size.width >= 0f } },
            nodeCommands = this::nodeCommands,
            clusterCommands = this::clusterCommands
        )
    )
    /**
     * sizeOverride routes every node through measureNodeSize; the 160 label width matches the
     * width that measureNodeSize measures with.
     */
    private val nodeSizer = NodeSizer(
        textMeasurer = textMeasurer,
        defaultSize = Size(172f, 72f),
        maxLabelWidth = 160f,
        minWidth = 128f,
        minHeight = 54f,
        labelProvider = this::labelTextOf,
        fontProvider = { titleFont },
        sizeOverride = this::measureNodeSize
    )
    /**
     * postLayout builds a fresh map on each run, so cluster rectangles from an earlier layout
     * never leak into a new one. Its result is whatever padLayout returns.
     */
    private val pipelineProfile = GraphPipelineProfile(
        language = SourceLanguage.Mermaid,
        defaultNodeSize = Size(172f, 72f),
        sizer = nodeSizer,
        postLayout = { graph, laidOut ->
            val clusterRects = LinkedHashMap<NodeId, Rect>()
            for (cluster in graph.clusters) {
                // Recursion inside layoutCluster stores nested clusters too; each entry is written
                // after its children, so the map holds children before parents.
                layoutCluster(cluster, laidOut.nodeBoxes, clusterRects)
            }
            padLayout(laidOut, clusterRects, laidOut.revision)
        }
    )
    /**
     * The trailing lambda turns each graph and its layout into drawable items through the shared
     * item builder.
     */
    private val engine = pipelineProfile.createPipeline(textMeasurer) { graph, laidOut -> itemBuilder.build(graph, laidOut) }
    private val scheduler = TaskScheduler(
        irAccumulator::acceptLine,
        irAccumulator::snapshot,
        irAccumulator::diagnosticsSnapshot,
        engine
    )

    /**
     * Style overrides are held by the scheduler, not by this renderer.
     */
    override fun bindState(overrides: StyleOverrides) { scheduler.register(overrides) }

    /**
     * All rendering work, including batching and the final pass, is delegated to the scheduler.
     */
    override fun render(
        snapshot: DiagramSnapshot,
        batches: List<List<BatchItem>>,
        seq: Long,
        isFinal: Boolean
    ): PipelineAdvance = scheduler.execute(snapshot, batches, seq, isFinal)

    override fun reset() { scheduler.flush() }

    /**
     * Junctions are fixed 18×18 dots. Other nodes get the label width plus 56 when an icon is
     * present (18 otherwise), plus 18 padding, with a floor of 128×54. For example, a 100×16 label
     * with an icon gives max(174, 128) × max(42, 54) = 174×54. A 60-wide label without one gives
     * 96, which is raised to 128.
     */
    private fun measureNodeSize(node: Node): Size {
        if (node.attributes["mermaid.architecture.kind"] == "junction") {
            return Size(18f, 18f)
        }
        val icon = node.attributes["mermaid.architecture.icon"]
        val labelSize = textMeasurer.measure(labelTextOf(node), titleFont, 160f)
        val iconWidth = if (icon != null) 56f else 18f
        return Size(max(labelSize.width + iconWidth + 18f, 128f), max(labelSize.height + 26f, 54f))
    }

    /**
     * Returns null for a cluster with no laid-out nodes and no non-empty subclusters, so that
     * cluster gets no rectangle and adds nothing to its parent's extent.
     */
    private fun layoutCluster(
        cluster: Cluster,
        nodeRects: Map<NodeId, Rect>,
        clusterRects: LinkedHashMap<NodeId, Rect>
    ): Rect? {
        // Node ids that have no box in the layout are dropped silently.
        val childNodeRects = cluster.nodeIds.mapNotNull { nodeId -> nodeRects[nodeId] }
        val childClusterRects = cluster.children.mapNotNull { layoutCluster(it, nodeRects, clusterRects) }
        val childRects = childNodeRects + childClusterRects
        if (childRects.isEmpty()) {
            return null
        }
        val iconAndLabel = clusterIconAndLabel(cluster)
        val labelText = iconAndLabel.second
        // Only the height of the title is used, to reserve room for the label box drawn above the
        // children.
        val title = textMeasurer.measure(labelText.ifBlank { cluster.id.value }, groupLabelFont, 220f)
        // reduce is safe because childRects was checked as non-empty. For children spanning x
        // 100..300 and y 50..150 with a 16-high title, the rectangle is (80, 8, 320, 168).
        val left = childRects.map { it.left }.reduce { acc, value -> min(acc, value) } - 20f
        val top = childRects.map { it.top }.reduce { acc, value -> min(acc, value) } - (title.height + 26f)
        val right = childRects.map { it.right }.reduce { acc, value -> max(acc, value) } + 20f
        val bottom = childRects.map { it.bottom }.reduce { acc, value -> max(acc, value) } + 18f
        val rect = Rect(left, top, right, bottom)
        clusterRects[cluster.id] = rect
        return rect
    }

    // Shifts everything so that no node or cluster starts closer than 12 to the origin.
    private fun padLayout(
        laidOut: LaidOutDiagram,
        clusters: Map<NodeId, Rect>,
        revision: Long
    ): LaidOutDiagram {
        // For example, a leftmost box at x −30 and a topmost at y 20 give dx 42 and dy 0. With no
        // boxes at all, both minimums default to 0, giving a 12/12 shift of nothing.
        val all = laidOut.nodeBoxes.values + clusters.values
        val minX = all.minOfOrNull { it.left } ?: 0f
        val minY = all.minOfOrNull { it.top } ?: 0f
        val dx = if (minX < 12f) 12f - minX else 0f
        val dy = if (minY < 12f) 12f - minY else 0f
        // Even without a shift, a copy is returned so the cluster boxes, fresh bounds and revision
        // are stored.
        if (dx == 0f && dy == 0f) {
            return laidOut.copy(
                nodeBoxes = laidOut.nodeBoxes,
                edgeLayouts = laidOut.edgeLayouts,
                clusterBoxes = clusters,
                bounds = boundsOf(laidOut.nodeBoxes.values + clusters.values),
                revision = revision
            )
        }
        // Edge points move by the same offset as the boxes, so routed lines stay attached to their
        // nodes.
        return laidOut.copy(
            nodeBoxes = laidOut.nodeBoxes.mapValues { translate(it.value, dx, dy) },
            edgeLayouts = laidOut.edgeLayouts.map { edge -> edge.copy(points = edge.points.map { point -> translate(point, dx, dy) }) },
            clusterBoxes = clusters.mapValues { translate(it.value, dx, dy) },
            bounds = boundsOf(laidOut.nodeBoxes.values.map { translate(it, dx, dy) } + clusters.values.map { translate(it, dx, dy) }),
            revision = revision
        )
    }

    /**
     * Bounds always start at the origin and add 20 past the furthest right and bottom edges; for
     * example, a right edge of 500 and a bottom of 300 give 0,0,520,320. An empty diagram gets a
     * 400×240 canvas.
     */
    private fun boundsOf(rects: Collection<Rect>): Rect {
        if (rects.isEmpty()) {
            return Rect(0f, 0f, 400f, 240f)
        }
        val width = rects.map { it.right }.reduce { acc, value -> max(acc, value) }
        val height = rects.map { it.bottom }.reduce { acc, value -> max(acc, value) }
        return Rect(0f, 0f, width + 20f, height + 20f)
    }

    /**
     * Keeps the size and moves only the top-left corner.
     */
    private fun translate(rect: Rect, dx: Float, dy: Float): Rect =
        Rect(Point(rect.left + dx, rect.top + dy), rect.size)

    private fun translate(point: Point, dx: Float, dy: Float): Point =
        Point(point.x + dx, point.y + dy)

    /**
     * Layer order is cluster fill 0, dashed border 1, label box 2–3, then icon 4 and text 5. Style
     * overrides win over theme colours.
     */
    private fun clusterCommands(cluster: Cluster, rect: Rect): List<DrawCommand> {
        val commands = ArrayList<DrawCommand>()
        val fill = cluster.style.fill?.let { Color(it.argb) } ?: Color(theme.clusterFill)
        val stroke = cluster.style.stroke?.let { Color(it.argb) } ?: Color(theme.clusterStroke)
        val dashed = StrokeStyle(cluster.style.strokeWidth ?: 1.5f, listOf(7f, 5f))
        commands += DrawCommand.BoxElement(rect, fill, 14f, 0)
        commands += DrawCommand.BorderOp(rect, dashed, stroke, 14f, 1)
        val (icon, label) = clusterIconAndLabel(cluster)
        // The label box is at most 120 wide and shrinks with the cluster. layoutCluster adds 20 on
        // each side, so a cluster is at least 40 wide and this width at least 16.
        val labelBox = Rect(
            rect.left + 12f,
            rect.top + 10f,
            rect.left + 12f + 120f.coerceAtMost(rect.size.width - 24f),
            rect.top + 10f + 24f
        )
        commands += DrawCommand.BoxElement(labelBox, Color(theme.edgeLabelBackground), 12f, 2)
        commands += DrawCommand.BorderOp(labelBox, StrokeStyle(1f), stroke, 12f, 3)
        // clusterIconAndLabel returns an empty icon when the label carries none.
        if (!icon.isBlank()) {
            val iconRect = Rect(
                labelBox.left + 6f,
                labelBox.top + 4f,
                labelBox.left + 22f,
                labelBox.bottom - 4f
            )
            commands += DrawCommand.ImageElement(iconRect, icon, 4)
            // A short text badge is drawn centred over the image one layer above it.
            commands += DrawCommand.TextElement(
                iconToken(icon),
                Point((iconRect.left + iconRect.right) / 2f, (iconRect.top + iconRect.bottom) / 2f),
                smallLabelFont,
                stroke,
                align = TextAlign.CENTER,
                baseline = TextBaseline.MIDDLE,
                zIndex = 5
            )
            // Text starts 6 right of the icon and may use the width that remains up to 12 short of
            // the box's right edge.
            commands += DrawCommand.TextElement(
                label.ifBlank { cluster.id.value },
                Point(iconRect.right + 6f, (labelBox.top + labelBox.bottom) / 2f),
                groupLabelFont,
                stroke,
                labelBox.right - iconRect.right - 12f,
                TextAlign.START,
                TextBaseline.MIDDLE,
                5
            )
        } else {
            // Without an icon, the text gets 10 padding on each side of the label box.
            commands += DrawCommand.TextElement(
                label.ifBlank { cluster.id.value },
                Point(labelBox.left + 10f, (labelBox.top + labelBox.bottom) / 2f),
                groupLabelFont,
                stroke,
                labelBox.size.width - 20f,
                TextAlign.START,
                TextBaseline.MIDDLE,
                5
            )
        }
        return commands
    }

    /**
     * Colours and stroke width come from the node's style, falling back to the theme. Node layers
     * 4–7 sit above cluster layers 0–5.
     */
    private fun nodeCommands(node: Node, rect: Rect): List<DrawCommand> {
        val commands = ArrayList<DrawCommand>()
        val fill = node.style.fill?.let { Color(it.argb) } ?: Color(theme.nodeFill)
        val stroke = node.style.stroke?.let { Color(it.argb) } ?: Color(theme.nodeStroke)
        val textColor = node.style.textColor?.let { Color(it.argb) } ?: Color(theme.nodeText)
        val border = StrokeStyle(node.style.strokeWidth ?: 1.5f)
        if (node.attributes["mermaid.architecture.kind"] == "junction") {
            // A corner radius of half the width turns the 18×18 junction box into a circle.
            commands += DrawCommand.BoxElement(rect, fill, rect.size.width / 2f, 4)
            commands += DrawCommand.BorderOp(rect, border, stroke, rect.size.width / 2f, 5)
            return commands
        }
        commands += DrawCommand.BoxElement(rect, fill, 12f, 4)
        commands += DrawCommand.BorderOp(rect, border, stroke, 12f, 5)
        val icon = node.attributes["mermaid.architecture.icon"]
        val label = labelTextOf(node)
        if (!icon.isNullOrBlank()) {
            // The 24×24 icon sits 10 in from the top-left, inside the 56 of width that
            // measureNodeSize reserves for it.
            val iconRect = Rect(rect.left + 10f, rect.top + 10f, rect.left + 34f, rect.top + 34f)
            commands += DrawCommand.ImageElement(iconRect, icon, 6)
            commands += DrawCommand.TextElement(
                iconToken(icon),
                Point((iconRect.left + iconRect.right) / 2f, (iconRect.top + iconRect.bottom) / 2f),
                smallLabelFont,
                stroke,
                align = TextAlign.CENTER,
                baseline = TextBaseline.MIDDLE,
                zIndex = 7
            )
            commands += DrawCommand.TextElement(
                label,
                Point(iconRect.right + 10f, (rect.top + rect.bottom) / 2f),
                titleFont,
                textColor,
                rect.right - iconRect.right - 18f,
                TextAlign.START,
                TextBaseline.MIDDLE,
                7
            )
        } else {
            // Without an icon, the label is centred, with 8 padding on each side.
            commands += DrawCommand.TextElement(
                label,
                Point((rect.left + rect.right) / 2f, (rect.top + rect.bottom) / 2f),
                titleFont,
                textColor,
                rect.size.width - 16f,
                TextAlign.CENTER,
                TextBaseline.MIDDLE,
                7
            )
        }
        return commands
    }

    /**
     * Endpoints are only rewritten when an anchor spec resolves; interior bend points are kept as
     * routed, and a resolved end gets a short stub straight out of its side, so the line leaves and
     * reaches the side it names. Paths of fewer than two points are returned unchanged because their
     * first and last point would coincide.
     */
    private fun adjustAnchors(edge: Edge, raw: List<Point>, laidOut: LaidOutDiagram): List<Point> {
        if (raw.size < 2) {
            return raw
        }
        // For raw [A, B] with both anchors resolving, the from-step gives [P0, s0, B]. The to-step
        // then gives [P0, s0, P1] and inserts its stub before the end, giving [P0, s0, s1, P1].
        // lastIndex is read after the first insertion, so the steps compose.
        val points = raw.toMutableList()
        endpointPoint(edge.from, edge.fromAnchor, laidOut)?.let { (point, side) ->
            points[0] = point
            points.add(1, stubPoint(point, side))
        }
        endpointPoint(edge.to, edge.toAnchor, laidOut)?.let { (point, side) ->
            points[points.lastIndex] = point
            points.add(points.lastIndex, stubPoint(point, side))
        }
        return points
    }

    // Anchor specs are either "NODE@<side>" or "GROUP@<group id>@<side>".
    private fun endpointPoint(nodeId: NodeId, spec: String?, laidOut: LaidOutDiagram): Pair<Point, Side>? {
        if (spec == null) {
            return null
        }
        // The last '@' splits group from side, so for "GROUP@a@b@R" the group is "a@b" and the
        // side is R. An empty group id or a missing separator yields null.
        return if (spec.startsWith("GROUP@")) {
            val rest = spec.removePrefix("GROUP@")
            val at = rest.lastIndexOf('@')
            if (at <= 0) {
                return null
            }
            val groupId = NodeId(rest.substring(0, at))
            val side = sideOf(rest.substring(at + 1)) ?: return null
            // Group anchors resolve against laidOut.clusterBoxes, so they only work once padLayout has
            // stored the cluster rectangles; an unknown group falls back to the routed endpoint.
            val rect = laidOut.clusterBoxes[groupId] ?: return null
            sidePoint(rect, side) to side
        } else if (spec.startsWith("NODE@")) {
            // A NODE spec names only a side; the box is the edge's own endpoint node.
            val side = sideOf(spec.removePrefix("NODE@")) ?: return null
            val rect = laidOut.nodeBoxes[nodeId] ?: return null
            sidePoint(rect, side) to side
        } else {
            null
        }
    }

    /**
     * Only the single uppercase letters are accepted; any other token leaves the endpoint as
     * routed.
     */
    private fun sideOf(token: String): Side? = when (token) {
        "B" -> Side.BOTTOM
        "L" -> Side.LEFT
        "R" -> Side.RIGHT
        "T" -> Side.TOP
        else -> null
    }

    /**
     * TOP subtracts from y, so y grows downward and each stub points away from the box.
     */
    private fun stubPoint(point: Point, side: Side): Point = when (side) {
        Side.TOP -> Point(point.x, point.y - ANCHOR_STUB)
        Side.RIGHT -> Point(point.x + ANCHOR_STUB, point.y)
        Side.BOTTOM -> Point(point.x, point.y + ANCHOR_STUB)
        Side.LEFT -> Point(point.x - ANCHOR_STUB, point.y)
    }

    /**
     * Each side anchors at its midpoint.
     */
    private fun sidePoint(rect: Rect, side: Side): Point = when (side) {
        Side.TOP -> Point((rect.left + rect.right) / 2f, rect.top)
        Side.RIGHT -> Point(rect.right, (rect.top + rect.bottom) / 2f)
        Side.BOTTOM -> Point((rect.left + rect.right) / 2f, rect.bottom)
        Side.LEFT -> Point(rect.left, (rect.top + rect.bottom) / 2f)
    }

    // A cluster label may carry an icon in the form "__icon:<icon>\n<label>".
    private fun clusterIconAndLabel(cluster: Cluster): Pair<String, String> {
        // A non-text label is treated as empty and falls back to the cluster id.
        val raw = (cluster.label as? NodeLabel.TextLabel)?.text ?: ""
        return if (raw.startsWith("__icon:")) {
            val newline = raw.indexOf('\n')
            if (newline > 0) {
                // The 7 skipped characters are the "__icon:" prefix. A label that is blank after
                // the newline is later replaced by the id in clusterCommands.
                raw.substring(7, newline) to raw.substring(newline + 1)
            } else {
                // With an icon but no newline, the whole remainder is the icon and the cluster id
                // becomes the label.
                raw.removePrefix("__icon:") to cluster.id.value
            }
        } else {
            "" to raw.ifBlank { cluster.id.value }
        }
    }

    /**
     * Only an empty label falls back to the id; a label of spaces is kept as is.
     */
    private fun labelTextOf(node: Node): String =
        (node.label as? NodeLabel.TextLabel)?.text?.takeIf { it.isNotEmpty() } ?: node.id.value

    // Short uppercase badge taken from the last segment of an icon name.
    private fun iconToken(icon: String): String {
        // For example, "cloud:storage-bucket" splits into cloud, storage and bucket, giving "BU".
        // "x" gives "X", and a name of only separators gives "I".
        val last = icon.split(':', '-', '_')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .lastOrNull() ?: ""
        return when {
            last.isEmpty() -> "I"
            last.length == 1 -> last.uppercase()
            else -> last.take(2).uppercase()
        }
    }

    /**
     * The snapshot argument is not used; the entities are the scheduler's current entries.
     */
    override fun computeDrawEntities(snapshot: DiagramSnapshot): List<DrawEntity> =
        scheduler.entries
}

/** How far an anchored edge runs straight out of the side it names before its routed bends. */
private const val ANCHOR_STUB = 16f
