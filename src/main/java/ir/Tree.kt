package ir

/**
 * A tree diagram, such as a mindmap. Before the first node is read the root has a blank id and is
 * not placed. [metadata] carries what a parser read beside the nodes (styles, sides).
 */
data class TreeIR(val root: TreeNode, val metadata: TreeMetadata = TreeMetadata()) : DiagramSource

/** One node of a tree; [children] keep their source order. */
data class TreeNode(val id: NodeId, val label: NodeLabel, val children: List<TreeNode> = emptyList())

/** Per-diagram attributes of a tree, as `key` to `id|value||id|value` text. */
data class TreeMetadata(val attributes: Map<String, String> = emptyMap()) {
    /**
     * When LEFT_SIDE is absent, the root's children split half to each side, so readers must test
     * for the key itself.
     */
    companion object {
        /** The `||`-joined ids of the root's children drawn left of it; when absent, half go each way. */
        const val LEFT_SIDE = "tree.leftSide"
    }
}
