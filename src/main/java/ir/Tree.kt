package ir

/**
 * A tree diagram, such as a mindmap. Before the first node is read the root has a blank id and is
 * not placed.
 */
data class TreeIR(val root: TreeNode) : DiagramSource

/** One node of a tree; [children] keep their source order. */
data class TreeNode(val id: NodeId, val label: NodeLabel, val children: List<TreeNode> = emptyList())
