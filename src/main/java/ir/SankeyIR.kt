package ir

/**
 * A sankey diagram: nodes in order of first appearance, and one link per `source,target,value`
 * row, each as wide as its value.
 */
data class SankeyIR(
    val title: String? = null,
    val nodes: List<Node> = emptyList(),
    val links: List<Link> = emptyList(),
) : DiagramSource {
    /**
     * source and target name entries of nodes by id rather than holding the nodes.
     */
    data class Link(val source: NodeId, val target: NodeId, val value: Double)
}
