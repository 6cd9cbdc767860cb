package diagram.mermaid

import draw.Font
import draw.Point
import draw.Rect
import draw.Size
import ir.BlockGrid
import ir.BlockItem
import ir.Cluster
import ir.DiagramModel
import ir.Edge
import ir.NodeId
import ir.Node
import ir.NodeLabel
import ir.NodeShape
import layout.EdgeLayout
import layout.LaidOutDiagram
import options.LayoutOptions
import text.TextMeasurer

/**
 * Lays out a block diagram's grids. Items fill rows of the grid's columns, an item that does not
 * fit the rest of a row starts the next one, the columns of a grid share one width and each row
 * one height, and a composite holds its own grid below its caption. Links run straight between
 * the borders of the boxes they join; the gap a link crosses between neighbours leaves room for
 * its heads, a stretch of line and its label.
 */
class BlockLayout(private val textMeasurer: TextMeasurer) {
    /**
     * Until setModel is called the grid is empty, and layout gives only the margins.
     */
    private var grid = BlockGrid()

    /** The grids to lay out; the model gives the labels that size them. */
    fun setModel(model: BlockGrid) {
        grid = model
    }

    /**
     * Builds the caption of every cluster, plans the grid from the top-left margin and joins each
     * edge's boxes with a straight line.
     */
    fun layout(previous: LaidOutDiagram?, model: DiagramModel, options: LayoutOptions): LaidOutDiagram {
        val nodes = model.nodes.associateBy { it.id }
        val captions = HashMap<NodeId, String>()
        fun collect(cluster: Cluster) {
            // A caption that is not text, or is blank, falls back to the cluster's id.
            captions[cluster.id] = ((cluster.label as? NodeLabel.TextLabel)?.text.orEmpty()).ifBlank { cluster.id.value }
            cluster.children.forEach(::collect)
        }
        model.clusters.forEach(::collect)

        val nodeBoxes = LinkedHashMap<NodeId, Rect>()
        val clusterBoxes = LinkedHashMap<NodeId, Rect>()
        val plan = Plan(grid, nodes, captions, model.edges)
        plan.place(MARGIN, MARGIN, nodeBoxes, clusterBoxes)

        val edgeLayouts = model.edges.map { edge ->
            val from = nodeBoxes[edge.from] ?: clusterBoxes[edge.from]
            val to = nodeBoxes[edge.to] ?: clusterBoxes[edge.to]
            // An edge whose end has no box keeps its ends but gets no points.
            if (from == null || to == null) return@map EdgeLayout(edge.from, edge.to, emptyList())
            val start = borderToward(from, center(to))
            val end = borderToward(to, center(from))
            // The middle point is the midpoint of the two border points; from (0, 0) to (100, 40)
            // it is (50, 20).
            EdgeLayout(edge.from, edge.to, listOf(start, Point((start.x + end.x) / 2f, (start.y + end.y) / 2f), end))
        }
        return LaidOutDiagram(
            bounds = Rect(Point(0f, 0f), Size(plan.width + 2 * MARGIN, plan.height + 2 * MARGIN)),
            nodeBoxes = nodeBoxes,
            edgeLayouts = edgeLayouts,
            clusterBoxes = clusterBoxes,
            diagram = model,
        )
    }

    /** One grid's rows, cell width and row heights; composites hold the plans of their grids. */
    private inner class Plan(grid: BlockGrid, private val nodes: Map<NodeId, Node>, private val captions: Map<NodeId, String>, edges: List<Edge>) {
        private val inner = grid.items.filter { it.grid != null }.associate { it.id to Plan(it.grid!!, nodes, captions, edges) }
        /**
         * Without a column count, every span is summed so that all items fit one row. Spans 1, 2
         * and 1 give 4 columns.
         */
        private val columnCount = grid.columns ?: grid.items.sumOf { it.span }.coerceAtLeast(1)
        /** Each row's items with the column each starts in. */
        private val rows = mutableListOf<MutableList<Pair<BlockItem, Int>>>()
        private val cellWidth: Float
        private val rowHeights: List<Float>
        /** The gap after each column and after each row. */
        private val columnGaps = FloatArray(columnCount) { GAP }
        private val rowGaps: FloatArray
        val width: Float
        val height: Float

        init {
            var column = 0
            for (item in grid.items) {
                val span = spanOf(item)
                // An item that would pass the last column opens a new row. spanOf caps the span,
                // so an item always fits an empty row.
                if (rows.isEmpty() || column + span > columnCount) {
                    rows += mutableListOf<Pair<BlockItem, Int>>()
                    column = 0
                }
                rows.last() += item to column
                column += span
            }
            val needs = grid.items.associateWith(::need)
            // An item over n columns shares its width with the n - 1 gaps inside it. A need of 120
            // over 2 columns asks (120 - 16) / 2 = 52 per column.
            cellWidth = grid.items.maxOfOrNull { (needs.getValue(it).width - (spanOf(it) - 1) * GAP) / spanOf(it) }
                ?.coerceAtLeast(MIN_WIDTH) ?: MIN_WIDTH
            // A row is as tall as its tallest item, and never under MIN_HEIGHT.
            rowHeights = rows.map { row -> row.maxOf { needs.getValue(it.first).height }.coerceAtLeast(MIN_HEIGHT) }
            rowGaps = FloatArray(rows.size) { GAP }
            // A link between neighbours widens the gap it crosses, for its label as the renderer boxes it.
            val cells = rows.withIndex().flatMap { (row, items) -> items.mapNotNull { (item, column) -> item.id?.let { it to Triple(row, column, spanOf(item)) } } }.toMap()
            for (edge in edges) {
                val (r1, c1, s1) = cells[edge.from] ?: continue
                val (r2, c2, s2) = cells[edge.to] ?: continue
                val text = (edge.label as? NodeLabel.TextLabel)?.text.orEmpty()
                val label = if (text.isBlank()) Size(0f, 0f) else textMeasurer.measure(text, edgeLabelFont).let { Size(it.width + 8f, it.height + 4f) }
                // Side by side in one row: the widened gap is the one after the column just left
                // of the right item. Columns 0-1 then 2 widen gap 1.
                if (r1 == r2 && (c1 + s1 == c2 || c2 + s2 == c1)) {
                    columnGaps[maxOf(c1, c2) - 1] = maxOf(columnGaps[maxOf(c1, c2) - 1], label.width + LINK_ROOM)
                } else if (kotlin.math.abs(r1 - r2) == 1 && c1 < c2 + s2 && c2 < c1 + s1) {
                    rowGaps[minOf(r1, r2)] = maxOf(rowGaps[minOf(r1, r2)], label.height + LINK_ROOM)
                }
            }
            // The gap after the last column is not part of the width.
            width = columnX(columnCount - 1) + cellWidth
            // The gap after the last row is dropped. With no rows, the height is 0.
            height = rowHeights.sum() + rowGaps.dropLast(1).sum()
        }

        /**
         * A span wider than the grid is cut to the column count, so the item fills a whole row.
         */
        private fun spanOf(item: BlockItem) = item.span.coerceAtMost(columnCount)

        /**
         * Each column starts after the full cells and the gaps of all columns before it.
         */
        private fun columnX(column: Int) = column * cellWidth + columnGaps.take(column).sum()

        private fun need(item: BlockItem): Size {
            // An item without an id takes cells but asks for no size; it still gets the minimum
            // width and height.
            val id = item.id ?: return Size(0f, 0f)
            // A composite needs padding on both sides, its caption above and padding below only.
            inner[id]?.let { plan -> return Size(plan.width + 2 * PADDING, captionHeight(id) + plan.height + PADDING) }
            val node = nodes[id]
            val text = textMeasurer.measure((node?.label as? NodeLabel.TextLabel)?.text.orEmpty(), labelFont)
            val size = Size(text.width + 2 * LABEL_PADDING_X, text.height + 2 * LABEL_PADDING_Y)
            // A round block asks for a square of its longer side.
            return if (isRound(node)) maxOf(size.width, size.height).let { Size(it, it) } else size
        }

        private fun captionHeight(id: NodeId): Float =
            CAPTION_TOP + textMeasurer.measure(captions[id] ?: id.value, captionFont).height + CAPTION_GAP

        fun place(left: Float, top: Float, nodeBoxes: MutableMap<NodeId, Rect>, clusterBoxes: MutableMap<NodeId, Rect>) {
            var y = top
            for ((row, items) in rows.withIndex()) {
                for ((item, column) in items) {
                    val id = item.id ?: continue
                    val x = left + columnX(column)
                    // The box reaches to the right edge of its last column, covering the gaps
                    // inside its span.
                    val box = Rect(x, y, left + columnX(column + spanOf(item) - 1) + cellWidth, y + rowHeights[row])
                    val plan = inner[id]
                    if (plan == null) {
                        // A round block keeps a square box, centred in its cells.
                        val side = minOf(box.size.width, box.size.height)
                        val c = center(box)
                        nodeBoxes[id] = if (isRound(nodes[id])) Rect(c.x - side / 2f, c.y - side / 2f, c.x + side / 2f, c.y + side / 2f) else box
                    } else {
                        clusterBoxes[id] = box
                        // The inner grid is centred across the box and starts below the caption.
                        plan.place(box.left + (box.size.width - plan.width) / 2f, box.top + captionHeight(id), nodeBoxes, clusterBoxes)
                    }
                }
                y += rowHeights[row] + rowGaps[row]
            }
        }
    }

    private fun isRound(node: Node?) =
        node?.shape == NodeShape.ShapeCircle || node?.shape == NodeShape.DoubleCircle || node?.shape == NodeShape.FilledCircle

    private fun center(rect: Rect) = Point((rect.left + rect.right) / 2f, (rect.top + rect.bottom) / 2f)

    /** Where the line from the centre of [rect] toward [target] leaves the rect. */
    private fun borderToward(rect: Rect, target: Point): Point {
        val c = center(rect)
        val dx = target.x - c.x
        val dy = target.y - c.y
        // The smaller scale picks the side the line reaches first. A 100 x 40 rect toward dx =
        // 100, dy = 10 gives min(0.5, 2) = 0.5, so the point is 50 right and 5 down.
        val scale = minOf(
            if (dx == 0f) Float.MAX_VALUE else rect.size.width / 2f / kotlin.math.abs(dx),
            if (dy == 0f) Float.MAX_VALUE else rect.size.height / 2f / kotlin.math.abs(dy),
        )
        // A target at the centre gives the centre.
        if (scale == Float.MAX_VALUE) return c
        return Point(c.x + dx * scale, c.y + dy * scale)
    }

    private companion object {
        const val MARGIN = 20f
        const val GAP = 16f
        /** Two arrowheads of 8 and a stretch of line of 8 beside each. */
        const val LINK_ROOM = 32f
        const val PADDING = 12f
        const val LABEL_PADDING_X = 16f
        const val LABEL_PADDING_Y = 12f
        const val MIN_WIDTH = 48f
        const val MIN_HEIGHT = 40f
        /** The renderer draws a caption at top + 12, in semibold 12 sp. */
        const val CAPTION_TOP = 12f
        const val CAPTION_GAP = 8f
        val labelFont = Font(family = "sans-serif", size = 13f)
        val captionFont = Font(family = "sans-serif", size = 12f, weight = 600)
        /** The renderer's edge label font; it boxes the label 4 wider on each side and 2 taller. */
        val edgeLabelFont = Font(family = "sans-serif", size = 11f)
    }
}
