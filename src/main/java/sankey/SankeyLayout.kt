package sankey

import draw.Font
import draw.Point
import draw.Rect
import draw.Size
import ir.NodeId
import ir.SankeyIR
import layout.LaidOutDiagram
import layout.LayoutEngine
import options.LayoutOptions
import text.TextMeasurer
import kotlin.math.max

private const val MARGIN = 20f
private const val NODE_WIDTH = 16f
private const val NODE_GAP = 14f
private const val LABEL_PAD = 6f
private const val TITLE_GAP = 12f
/** The room between two columns that ribbons get beyond the labels placed in it. */
private const val RIBBON_SPAN = 90f
/** The height of the fullest column's flow; every node shares the scale this gives. */
private const val FLOW_HEIGHT = 360f

/**
 * The sankey layout: each node in the column one past its furthest source (the first when nothing
 * flows in), columns left to right, and each node as tall as its flow at one shared scale. A label
 * sits beside its box, on the left in the last column; the title is above the nodes.
 */
class SankeyLayout(private val measurer: TextMeasurer) : LayoutEngine<SankeyIR> {
    private val titleFont = Font("sans-serif", 14f, 600)
    private val labelFont = Font("sans-serif", 11f)

    override fun layout(previous: LaidOutDiagram?, model: SankeyIR, options: LayoutOptions): LaidOutDiagram {
        val boxes = LinkedHashMap<NodeId, Rect>()
        var top = MARGIN
        model.title?.takeIf { it.isNotBlank() }?.let {
            val size = measurer.measure(it, titleFont)
            boxes[NodeId("sankey:title")] = Rect(Point(MARGIN, MARGIN), Size(size.width, size.height))
            top += size.height + TITLE_GAP
        }

        val inflow = HashMap<NodeId, Double>()
        val outflow = HashMap<NodeId, Double>()
        val sources = HashMap<NodeId, MutableList<NodeId>>()
        model.links.forEach {
            outflow[it.source] = (outflow[it.source] ?: 0.0) + it.value
            inflow[it.target] = (inflow[it.target] ?: 0.0) + it.value
            sources.getOrPut(it.target) { mutableListOf() } += it.source
        }
        val columnOf = HashMap<NodeId, Int>()
        // The links must form no cycle. column() recurses through sources and stores a result only
        // after it returns.
        fun column(id: NodeId): Int = columnOf[id]
            ?: (sources[id]?.maxOf { column(it) + 1 } ?: 0).also { columnOf[id] = it }
        // Every column up to the last holds a node: a node's furthest source sits one column before it.
        val columns = model.nodes.groupBy { column(it.id) }.toSortedMap().values.toList()
        // The larger of in and out flow, at least 1, as the renderer sizes the bands.
        val total = model.nodes.associate { it.id to max(inflow[it.id] ?: 0.0, max(outflow[it.id] ?: 0.0, 1.0)) }
        val fullest = columns.maxOfOrNull { column -> column.sumOf { total.getValue(it.id) } } ?: 1.0
        // If the fullest column totals 120 units, scale is 3 px per unit.
        val scale = FLOW_HEIGHT / fullest.toFloat()
        val heights = columns.map { column ->
            column.sumOf { total.getValue(it.id) }.toFloat() * scale + NODE_GAP * (column.size - 1)
        }
        val tallest = heights.maxOrNull() ?: 0f

        var x = MARGIN
        columns.forEachIndexed { index, column ->
            val last = index == columns.lastIndex
            val labels = column.map { measurer.measure(it.label.text(), labelFont) }
            // groupBy makes no empty column, so maxOf always has a label.
            val labelRoom = labels.maxOf { it.width } + 2 * LABEL_PAD
            // Labels in the last column sit left of the boxes, so x moves past their room first.
            if (last) x += labelRoom
            // Centres each column on the tallest.
            var y = top + (tallest - heights[index]) / 2f
            column.forEachIndexed { row, node ->
                val height = total.getValue(node.id).toFloat() * scale
                boxes[node.id] = Rect(x, y, x + NODE_WIDTH, y + height)
                val label = labels[row]
                val labelX = if (last) x - LABEL_PAD - label.width else x + NODE_WIDTH + LABEL_PAD
                boxes[NodeId("sankey:label:${node.id.value}")] =
                    Rect(Point(labelX, y + (height - label.height) / 2f), Size(label.width, label.height))
                y += height + NODE_GAP
            }
            // Steps past the box, its labels and the ribbon gap. The last column adds only the
            // box.
            x += NODE_WIDTH + if (last) 0f else labelRoom + RIBBON_SPAN
        }

        return LaidOutDiagram(
            bounds = Rect(
                0f,
                0f,
                (boxes.values.maxOfOrNull { it.right } ?: 0f) + MARGIN,
                (boxes.values.maxOfOrNull { it.bottom } ?: 0f) + MARGIN,
            ),
            nodeBoxes = boxes,
            diagram = model,
        )
    }
}
