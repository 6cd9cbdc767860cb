package ir

/** Identifies a node or cluster within one diagram. */
data class NodeId(val value: String)

/** The text shown on a node, edge or cluster. */
sealed class NodeLabel {
    abstract fun text(): String

    data class TextLabel(val text: String) : NodeLabel() {
        override fun text(): String = text
    }
}

/** The outline a node is drawn with. */
sealed class NodeShape {
    object Box : NodeShape()
    data class Named(val kind: String) : NodeShape()
}

data class Node(
    val id: NodeId,
    val label: NodeLabel? = null,
    val shape: NodeShape = NodeShape.Box,
)

data class Edge(
    val from: NodeId,
    val to: NodeId,
    val label: NodeLabel? = null,
)

/** A graph diagram: nodes joined by edges. */
data class DiagramModel(
    val nodes: List<Node> = emptyList(),
    val edges: List<Edge> = emptyList(),
) : DiagramSource
