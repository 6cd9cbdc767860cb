package app.graph

/** The two ends of an edge and its index among the edges, for keying the edge's draw entity. */
data class Anchor(val source: String, val target: String, val index: Int)
