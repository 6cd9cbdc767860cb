package diagram.render

import ir.NodeId

/**
 * Groups node ids by themselves, so each distinct id forms its own group.
 */
internal class KeyGrouping(
    private val source: Iterable<NodeId>,
) : Grouping<NodeId, NodeId> {
    override fun sourceIterator(): Iterator<NodeId> = source.iterator()

    // Each id is its own key.
    override fun keyOf(element: NodeId): NodeId = element
}
