package diagram.mermaid

/** The fill, outline and text colour (ARGB) a block is drawn with before its own style. */
data class BlockSemanticColors(val fill: Int, val stroke: Int, val text: Int)
