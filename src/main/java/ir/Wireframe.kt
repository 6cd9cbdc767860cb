package ir

/** The root of a wireframe: one state node. */
data class WireframeRoot(private val node: StateNode) {
    fun node(): StateNode = node
}

/** A node of a wireframe: a composite of child nodes, or a set of tabs. */
sealed class StateNode {
    data class CompositeState(private val children: List<StateNode>) : StateNode() {
        fun children(): List<StateNode> = children
    }

    /**
     * Each tab is itself a StateNode, so a tab can hold a composite or a further set of tabs.
     */
    data class TabState(private val tabs: List<StateNode>) : StateNode() {
        fun tabs(): List<StateNode> = tabs
    }
}
