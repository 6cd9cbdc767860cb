/*
 * Stores values under rectangles and returns those whose rectangles overlap a query area. A node
 * holds a list of entries until it has more than maxEntries and is below maxDepth. It then splits
 * into four equal quadrants and moves down each entry that lies wholly inside one quadrant. Later
 * inserts descend into the first child containing the rect. Queries skip nodes whose bounds miss
 * the area.
 */
package app.textcache

import draw.Rect

class QuadTree<T>(
    private val bounds: Rect,
    private val maxEntries: Int = 16,
    private val maxDepth: Int = 8,
) {

    private val root = QuadNode<T>(bounds, depth = 0)

    /**
     * Overlap is strict, so a rect that only touches bounds at an edge throws. A rect partly
     * outside bounds is accepted but fits no child and stays at the root.
     */
    fun insert(rect: Rect, value: T) {
        require(RectOps.intersects(bounds, rect)) {
            "rect $rect lies outside quadtree bounds $bounds"
        }
        root.insert(rect, value, maxEntries, maxDepth)
    }

    fun query(rect: Rect): List<T> {
        val out = ArrayList<T>()
        root.queryInto(rect, out)
        return out
    }

    private class QuadNode<T>(
        private val bounds: Rect,
        private val depth: Int,
    ) {
        private val items: MutableList<Entry<T>> = ArrayList()
        private var children: Array<QuadNode<T>>? = null

        fun insert(rect: Rect, value: T, maxEntries: Int, maxDepth: Int) {
            val existingChildren = children
            if (existingChildren != null) {
                // Entries that fit no single child stay at this node.
                val fit = existingChildren.firstOrNull { RectOps.contains(it.bounds, rect) }
                if (fit != null) {
                    fit.insert(rect, value, maxEntries, maxDepth)
                } else {
                    items.add(Entry(rect, value))
                }
                return
            }
            items.add(Entry(rect, value))
            // With the default of 16, the 17th entry triggers a split. Nodes at maxDepth never
            // split, so their lists are unbounded.
            if (items.size > maxEntries && depth < maxDepth) {
                subdivide(maxEntries, maxDepth)
            }
        }

        private fun subdivide(maxEntries: Int, maxDepth: Int) {
            // Bounds (0,0,100,100) give a centre of 50,50. Rect (10,10,20,20) moves to the first
            // child, while (40,10,60,20) crosses x=50 and stays here.
            val cx = (bounds.left + bounds.right) / 2f
            val cy = (bounds.top + bounds.bottom) / 2f
            // If a rect lies on a split line, it fits two children, and firstOrNull picks the
            // earlier one.
            val childRects = arrayOf(
                Rect(bounds.left, bounds.top, cx, cy),
                Rect(cx, bounds.top, bounds.right, cy),
                Rect(bounds.left, cy, cx, bounds.bottom),
                Rect(cx, cy, bounds.right, bounds.bottom),
            )
            val newChildren = Array(4) { i -> QuadNode<T>(childRects[i], depth + 1) }
            children = newChildren

            val kept = ArrayList<Entry<T>>(items.size)
            for (entry in items) {
                val fit = newChildren.firstOrNull { RectOps.contains(it.bounds, entry.rect) }
                if (fit != null) {
                    fit.items.add(entry)
                } else {
                    kept.add(entry)
                }
            }
            // Each entry lives in exactly one node, so a query reports it at most once.
            items.clear()
            items.addAll(kept)
        }

        fun queryInto(rect: Rect, out: MutableList<T>) {
            if (!RectOps.intersects(bounds, rect)) return
            for (entry in items) {
                if (RectOps.intersects(entry.rect, rect)) {
                    out.add(entry.value)
                }
            }
            children?.forEach { child -> child.queryInto(rect, out) }
        }

        data class Entry<T>(val rect: Rect, val value: T)
    }

    /**
     * Containment is inclusive, so a rect equal to a child's bounds fits that child.
     */
    private companion object RectOps {
        fun intersects(a: Rect, b: Rect): Boolean =
            a.left < b.right && a.right > b.left &&
                a.top < b.bottom && a.bottom > b.top

        fun contains(a: Rect, b: Rect): Boolean =
            a.left <= b.left && a.right >= b.right &&
                a.top <= b.top && a.bottom >= b.bottom
    }
}
