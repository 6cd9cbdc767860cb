/*
 * Orders rect-tagged pairs by the primary comparator and breaks ties by the rect's left edge,
 * smallest first.
 */
package diagram.render

import draw.Rect

internal class ChainedMetricComparator<T>(
    private val primary: Comparator<Pair<T, Rect>>,
) : Comparator<Pair<T, Rect>> {
    override fun compare(
        a: Pair<T, Rect>,
        b: Pair<T, Rect>,
    ): Int {
        val primaryResult = primary.compare(a, b)
        if (primaryResult != 0) return primaryResult
        return compareValues(a.second.left, b.second.left)
    }
}
