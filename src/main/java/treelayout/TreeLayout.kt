package treelayout

import draw.Font
import draw.Rect
import draw.Size
import ir.NodeId
import ir.NodeLabel
import ir.TreeIR
import ir.TreeNode
import layout.LaidOutDiagram
import layout.LayoutEngine
import options.LayoutOptions
import text.TextMeasurer

/**
 * How a tree is laid out: each box is its label plus [boxPaddingH] on the left and right and
 * [boxPaddingV] above and below; [levelGap] separates a node from its children, [siblingGap] one
 * sibling subtree from the next.
 */
data class TreeConfig(
    val boxPaddingH: Float,
    val boxPaddingV: Float,
    val levelGap: Float,
    val siblingGap: Float,
) {
    companion object {
        /** The root in the middle, its first children to the right and the rest to the left. */
        val MINDMAP = TreeConfig(boxPaddingH = 14f, boxPaddingV = 6f, levelGap = 48f, siblingGap = 14f)
    }
}

private const val MARGIN = 20f

/**
 * Places a tree: every node's children stand in a column beyond its outer side, the column centred
 * on the node, each child in a band as tall as its own subtree, so no two boxes overlap.
 */
class TreeLayout(
    private val textMeasurer: TextMeasurer,
    private val config: TreeConfig,
) : LayoutEngine<TreeIR> {
    private val font = Font("sans-serif", 12f)

    override fun layout(previous: LaidOutDiagram?, model: TreeIR, options: LayoutOptions): LaidOutDiagram {
        val root = model.root
        if (root.id.value.isBlank()) return LaidOutDiagram(bounds = Rect(0f, 0f, 0f, 0f), diagram = model)
        val sizes = HashMap<NodeId, Size>()
        val bands = HashMap<NodeId, Float>()
        measure(root, sizes, bands)
        val boxes = LinkedHashMap<NodeId, Rect>()
        val rootSize = sizes.getValue(root.id)
        boxes[root.id] = Rect(-rootSize.width / 2f, -rootSize.height / 2f, rootSize.width / 2f, rootSize.height / 2f)
        // The first half (rounded up) of the root's children go right, the rest left.
        val split = (root.children.size + 1) / 2
        placeColumn(root.children.subList(0, split), rootSize.width / 2f + config.levelGap, 0f, true, sizes, bands, boxes)
        placeColumn(root.children.subList(split, root.children.size), -rootSize.width / 2f - config.levelGap, 0f, false, sizes, bands, boxes)
        // Shift everything so the diagram starts at the margin.
        val dx = MARGIN - boxes.values.minOf { it.left }
        val dy = MARGIN - boxes.values.minOf { it.top }
        val placed = LinkedHashMap<NodeId, Rect>()
        boxes.forEach { (id, r) -> placed[id] = Rect(r.left + dx, r.top + dy, r.right + dx, r.bottom + dy) }
        val right = placed.values.maxOf { it.right } + MARGIN
        val bottom = placed.values.maxOf { it.bottom } + MARGIN
        return LaidOutDiagram(bounds = Rect(0f, 0f, right, bottom), nodeBoxes = placed, diagram = model)
    }

    /**
     * Fills each node's box size and the height of its subtree's band: its own box, or its
     * children's column if that is taller; returns the band.
     */
    private fun measure(node: TreeNode, sizes: MutableMap<NodeId, Size>, bands: MutableMap<NodeId, Float>): Float {
        val text = textMeasurer.measure(node.label.text(), font)
        val size = Size(text.width + config.boxPaddingH * 2f, text.height + config.boxPaddingV * 2f)
        sizes[node.id] = size
        val column = node.children.sumOf { measure(it, sizes, bands).toDouble() }.toFloat() +
            config.siblingGap * (node.children.size - 1).coerceAtLeast(0)
        return maxOf(size.height, column).also { bands[node.id] = it }
    }

    /**
     * Stacks [children] in a column whose inner edge is at [x] (their left edges when [right], their
     * right edges otherwise), centred on [centerY]; each child sits in the middle of its band.
     */
    private fun placeColumn(
        children: List<TreeNode>,
        x: Float,
        centerY: Float,
        right: Boolean,
        sizes: Map<NodeId, Size>,
        bands: Map<NodeId, Float>,
        boxes: MutableMap<NodeId, Rect>,
    ) {
        if (children.isEmpty()) return
        val band = children.map { bands.getValue(it.id) }
        var top = centerY - (band.sum() + config.siblingGap * (children.size - 1)) / 2f
        children.forEachIndexed { index, child ->
            val size = sizes.getValue(child.id)
            val cy = top + band[index] / 2f
            val left = if (right) x else x - size.width
            boxes[child.id] = Rect(left, cy - size.height / 2f, left + size.width, cy + size.height / 2f)
            val next = if (right) left + size.width + config.levelGap else left - config.levelGap
            placeColumn(child.children, next, cy, right, sizes, bands, boxes)
            top += band[index] + config.siblingGap
        }
    }
}
