/*
 * Orders rect-tagged pairs by the rect's top edge, smallest first.
 */
package diagram.render

import draw.Rect

internal class PrimaryMetricComparator<T> : Comparator<Pair<T, Rect>> {
    override fun compare(
        a: Pair<T, Rect>,
        b: Pair<T, Rect>,
    ): Int = compareValues(a.second.top, b.second.top)
}
