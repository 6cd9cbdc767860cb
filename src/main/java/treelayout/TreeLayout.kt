package treelayout

import draw.Font
import draw.Point
import draw.Rect
import draw.Size
import ir.NodeId
import ir.NodeLabel
import ir.TreeIR
import ir.TreeMetadata
import ir.TreeNode
import layout.LaidOutDiagram
import layout.LayoutEngine
import options.LayoutOptions
import text.TextMeasurer

/**
 * How a tree is laid out: each box is its label plus [boxPaddingH] on the left and right and
 * [boxPaddingV] above and below; [levelGap] separates a node from its children, [siblingGap] one
 * sibling subtree from the next. A tree that [hangsDown] has its root on top instead of in the middle.
 */
data class TreeConfig(
    val boxPaddingH: Float,
    val boxPaddingV: Float,
    val levelGap: Float,
    val siblingGap: Float,
    val hangsDown: Boolean = false,
) {
    companion object {
        /** The root in the middle, its first children to the right and the rest to the left. */
        val MINDMAP = TreeConfig(boxPaddingH = 14f, boxPaddingV = 6f, levelGap = 48f, siblingGap = 14f)

        /**
         * The root on top, as wide as the row of its children below it; under each of them its
         * descendants in a column, each indented by [siblingGap] from its parent.
         */
        val WBS = TreeConfig(boxPaddingH = 12f, boxPaddingV = 6f, levelGap = 24f, siblingGap = 16f, hangsDown = true)
    }
}

private const val MARGIN = 20f

/**
 * Places a tree: every node's children stand in a column beyond its outer side, the column centred
 * on the node, each child in a band as tall as its own subtree, so no two boxes overlap. A tree
 * whose config [TreeConfig.hangsDown] is placed from the top instead (see [TreeConfig.WBS]).
 * A label is measured in the font [fontOf] gives, the one its renderer draws it with; an outline
 * drawn inside its box takes [roomOf] times the text's width and height before the padding.
 */
class TreeLayout(
    private val textMeasurer: TextMeasurer,
    private val config: TreeConfig,
    private val fontOf: (TreeIR, TreeNode) -> Font = { _, _ -> Font("sans-serif", 12f) },
    private val roomOf: (NodeId) -> Size = { Size(1f, 1f) },
) : LayoutEngine<TreeIR> {
    override fun layout(previous: LaidOutDiagram?, model: TreeIR, options: LayoutOptions): LaidOutDiagram {
        val root = model.root
        // A tree with a blank root id gives an empty diagram.
        if (root.id.value.isBlank()) return LaidOutDiagram(bounds = Rect(0f, 0f, 0f, 0f), diagram = model)
        val sizes = HashMap<NodeId, Size>()
        val bands = HashMap<NodeId, Float>()
        measure(model, root, sizes, bands)
        val boxes = LinkedHashMap<NodeId, Rect>()
        val rootSize = sizes.getValue(root.id)
        if (config.hangsDown) {
            // The root goes first so boxes keep the tree's order; its width is known after the row.
            boxes[root.id] = Rect(0f, 0f, rootSize.width, rootSize.height)
            // The children are laid left to right one row down, a sibling gap apart; the returned
            // x is the right edge of each subtree.
            var left = config.siblingGap
            root.children.forEach { child ->
                left = placeHanging(child, left, rootSize.height + config.levelGap, sizes, boxes).x + config.siblingGap
            }
            // The root widens to cover the row. Root 100 wide, subtrees 60 and 80: left goes 16,
            // 92, 188, so the root spans 0..172.
            boxes[root.id] = Rect(0f, 0f, maxOf(rootSize.width, left - config.siblingGap), rootSize.height)
        } else {
            // The root is centred on the origin; the shift below moves everything into positive
            // coordinates.
            boxes[root.id] = Rect(-rootSize.width / 2f, -rootSize.height / 2f, rootSize.width / 2f, rootSize.height / 2f)
            // The children the parser put on the left side go left; without sides, the first half
            // (rounded up) go right and the rest left.
            val leftSide = model.metadata.attributes[TreeMetadata.LEFT_SIDE]?.split("||")?.toSet()
            // Five children put 3 on the right and 2 on the left.
            val split = (root.children.size + 1) / 2
            val (rightChildren, leftChildren) = if (leftSide == null) {
                root.children.subList(0, split) to root.children.subList(split, root.children.size)
            } else {
                // partition keeps the children's order on each side.
                root.children.partition { it.id.value !in leftSide }
            }
            placeColumn(rightChildren, rootSize.width / 2f + config.levelGap, 0f, true, sizes, bands, boxes)
            placeColumn(leftChildren, -rootSize.width / 2f - config.levelGap, 0f, false, sizes, bands, boxes)
        }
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
    private fun measure(model: TreeIR, node: TreeNode, sizes: MutableMap<NodeId, Size>, bands: MutableMap<NodeId, Float>): Float {
        val text = textMeasurer.measure(node.label.text(), fontOf(model, node))
        val room = roomOf(node.id)
        // Text 50 × 14 with room 1.2 × 1 in MINDMAP gives 60 + 28 = 88 wide and 14 + 12 = 26 tall.
        val size = Size(text.width * room.width + config.boxPaddingH * 2f, text.height * room.height + config.boxPaddingV * 2f)
        sizes[node.id] = size
        // measure recurses inside sumOf, so every node gets a size and a band before any placing.
        val column = node.children.sumOf { measure(model, it, sizes, bands).toDouble() }.toFloat() +
            config.siblingGap * (node.children.size - 1).coerceAtLeast(0)
        return maxOf(size.height, column).also { bands[node.id] = it }
    }

    /**
     * Puts [node] with its top-left corner at ([left], [top]) and its descendants below it, each
     * child indented by the sibling gap; returns the right edge and the bottom of the subtree.
     */
    private fun placeHanging(node: TreeNode, left: Float, top: Float, sizes: Map<NodeId, Size>, boxes: MutableMap<NodeId, Rect>): Point {
        val size = sizes.getValue(node.id)
        boxes[node.id] = Rect(left, top, left + size.width, top + size.height)
        var right = left + size.width
        var bottom = top + size.height
        node.children.forEach { child ->
            val corner = placeHanging(child, left + config.siblingGap, bottom + config.siblingGap, sizes, boxes)
            right = maxOf(right, corner.x)
            bottom = corner.y
        }
        return Point(right, bottom)
    }

    /**
     * Stacks [children] in a column whose inner edge is at [x] (their left edges when [rightward],
     * their right edges otherwise), centred on [centerY]; each child sits in the middle of its band.
     */
    private fun placeColumn(
        children: List<TreeNode>,
        x: Float,
        centerY: Float,
        rightward: Boolean,
        sizes: Map<NodeId, Size>,
        bands: Map<NodeId, Float>,
        boxes: MutableMap<NodeId, Rect>,
    ) {
        // An empty column stops here, before its gap count could go negative.
        if (children.isEmpty()) return
        val band = children.map { bands.getValue(it.id) }
        // Bands 30 and 50 with a gap of 14 total 94, so the column starts 47 above centerY.
        var top = centerY - (band.sum() + config.siblingGap * (children.size - 1)) / 2f
        children.forEachIndexed { index, child ->
            val size = sizes.getValue(child.id)
            val cy = top + band[index] / 2f
            val left = if (rightward) x else x - size.width
            boxes[child.id] = Rect(left, cy - size.height / 2f, left + size.width, cy + size.height / 2f)
            // The grandchildren's column starts a level gap past this child's outer edge, mirrored
            // on the left.
            val next = if (rightward) left + size.width + config.levelGap else left - config.levelGap
            placeColumn(child.children, next, cy, rightward, sizes, bands, boxes)
            top += band[index] + config.siblingGap
        }
    }
}
