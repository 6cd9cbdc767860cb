package diagram.render

import draw.Color

/** The default colours of a tree diagram's nodes and connectors, given as ARGB slots. */
class NodePalette(
    defaultNodeFill: Int,
    defaultNodeStroke: Int,
    rootFill: Int,
    rootStroke: Int,
    textColor: Int,
    edgeColor: Int,
) {
    /**
     * Each slot is turned into a Color once, when the palette is made; the colours never change.
     */
    val defaultNodeFill = Color(defaultNodeFill)
    val defaultNodeStroke = Color(defaultNodeStroke)
    val rootFill = Color(rootFill)
    val rootStroke = Color(rootStroke)
    val textColor = Color(textColor)
    val edgeColor = Color(edgeColor)
}
