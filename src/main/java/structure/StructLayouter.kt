package structure

import draw.Font
import draw.Point
import draw.Rect
import draw.Size
import ir.NodeId
import ir.StructElement
import ir.StructIR
import layout.EdgeLayout
import layout.LaidOutDiagram
import layout.LayoutEngine
import options.LayoutOptions
import text.TextMeasurer
import kotlin.math.ceil

private const val MARGIN = 20f
private const val PADDING_H = 12f
private const val PADDING_V = 6f
private const val COLUMN_GAP = 40f
private const val ROW_GAP = 8f

/**
 * Places a data tree from the root rightwards: a box `struct_<path>` per element, fitting its label
 * in monospace 12 (the root bold) with 12 px a side; the elements of one depth share a column, and
 * each element's children stand in that next column beside it, each in a band as tall as its own
 * subtree, so no two boxes overlap. An edge runs from a parent's right side to each child's left side.
 */
class StructLayouter(private val measurer: TextMeasurer) : LayoutEngine<StructIR> {
    private val font = Font("monospace", 12f)
    private val boldFont = font.copy(weight = 600)

    private class Placed(val path: String, val size: Size, val depth: Int, val band: Float, val children: List<Placed>)

    override fun layout(previous: LaidOutDiagram?, model: StructIR, options: LayoutOptions): LaidOutDiagram {
        val root = model.root()
        // A keyless root with an empty value gives an empty diagram; returning here also keeps
        // maxOf below from running on no boxes.
        if (root is StructElement.ValueElement && root.key() == null && root.value().isEmpty()) {
            return LaidOutDiagram(bounds = Rect(0f, 0f, 0f, 0f), diagram = model)
        }
        // Paths are joined by "||". With no attribute the set holds only "", which matches no
        // path, since every path starts with "root".
        val collapsible = model.meta().attributes()["plantuml.struct.collapsiblePaths"].orEmpty().split("||").toSet()
        val tree = measure(root, "root", 0, collapsible)
        val columnWidths = mutableListOf<Float>()
        widths(tree, columnWidths)
        // One more entry than there are columns: widths [80, 60] give lefts [20, 140, 240]. The
        // extra entry lets place find bendX for the deepest column.
        val columnLefts = columnWidths.runningFold(MARGIN) { left, width -> left + width + COLUMN_GAP }
        val boxes = LinkedHashMap<NodeId, Rect>()
        val edges = mutableListOf<EdgeLayout>()
        place(tree, MARGIN, columnLefts, boxes, edges)
        // The diagram is as wide as the rightmost box plus the margin, and as tall as the root's
        // band plus two margins.
        val right = boxes.values.maxOf { it.right } + MARGIN
        return LaidOutDiagram(
            bounds = Rect(0f, 0f, right, MARGIN * 2 + tree.band),
            nodeBoxes = boxes,
            edgeLayouts = edges,
            diagram = model,
        )
    }

    /** The label the renderer draws: `[-] ` for a container with children, then `key: ` and the value or count. */
    private fun label(element: StructElement, collapsed: Boolean): String {
        val prefix = element.key()?.let { "$it: " }.orEmpty()
        val mark = if (collapsed) "[-] " else ""
        return when (element) {
            is StructElement.ValueElement -> prefix + element.value()
            is StructElement.ArrayElement -> mark + prefix + "[${element.items().size}]"
            is StructElement.MapNode -> mark + prefix + "{${element.entries().size}}"
        }
    }

    private fun measure(element: StructElement, path: String, depth: Int, collapsible: Set<String>): Placed {
        val text = measurer.measure(label(element, path in collapsible), if (depth == 0) boldFont else font)
        // Text 37.2 wide becomes 38 + 24 = 62, so the label never overflows by a fraction.
        val size = Size(ceil(text.width) + PADDING_H * 2, ceil(text.height) + PADDING_V * 2)
        val children = when (element) {
            is StructElement.ArrayElement -> element.items()
            is StructElement.MapNode -> element.entries()
            is StructElement.ValueElement -> emptyList()
        }.mapIndexed { i, child -> measure(child, "$path.$i", depth + 1, collapsible) }
        // Children's bands plus one gap between each pair; coerceAtLeast keeps a leaf at 0 rather
        // than -8. Bands 30 and 40 give 78, so a 30-tall box gets a band of 78.
        val column = children.sumOf { it.band.toDouble() }.toFloat() + ROW_GAP * (children.size - 1).coerceAtLeast(0)
        return Placed(path, size, depth, maxOf(size.height, column), children)
    }

    private fun widths(node: Placed, columnWidths: MutableList<Float>) {
        // Depth grows by one per call and a parent is visited before its children, so appending
        // one entry is enough.
        if (columnWidths.size <= node.depth) columnWidths += 0f
        columnWidths[node.depth] = maxOf(columnWidths[node.depth], node.size.width)
        node.children.forEach { widths(it, columnWidths) }
    }

    /** Places [node] in the middle of its band starting at [top], and its children's bands in the next column. */
    private fun place(
        node: Placed,
        top: Float,
        columnLefts: List<Float>,
        boxes: MutableMap<NodeId, Rect>,
        edges: MutableList<EdgeLayout>,
    ): Rect {
        val left = columnLefts[node.depth]
        val centerY = top + node.band / 2f
        val box = Rect(left, centerY - node.size.height / 2f, left + node.size.width, centerY + node.size.height / 2f)
        // Built from the same path as measure uses, so "struct_root.0.2" is the third child of the
        // root's first child.
        val id = NodeId("struct_${node.path}")
        boxes[id] = box
        // The same sum as in measure; the children's column is centred on this box, and it fits
        // inside the band because the band is at least this tall.
        val column = node.children.sumOf { it.band.toDouble() }.toFloat() + ROW_GAP * (node.children.size - 1).coerceAtLeast(0)
        var childTop = centerY - column / 2f
        // The connectors bend halfway across the gap after this column.
        val bendX = columnLefts[node.depth + 1] - COLUMN_GAP / 2f
        for (child in node.children) {
            val childBox = place(child, childTop, columnLefts, boxes, edges)
            val childY = (childBox.top + childBox.bottom) / 2f
            edges += EdgeLayout(
                id,
                NodeId("struct_${child.path}"),
                listOf(Point(box.right, centerY), Point(bendX, centerY), Point(bendX, childY), Point(childBox.left, childY)),
            )
            childTop += child.band + ROW_GAP
        }
        return box
    }
}
