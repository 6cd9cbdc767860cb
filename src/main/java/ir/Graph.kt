package ir

/** Identifies a node or cluster within one diagram. */
data class NodeId(val value: String)

/** A colour given in the source, as one ARGB integer. */
data class Rgb(val argb: Int)

/** The text shown on a node, edge or cluster. */
sealed class NodeLabel {
    /**
     * The text to show. PieTitleNone gives an empty string, so a blank check covers an untitled
     * pie too.
     */
    abstract fun text(): String

    data class TextLabel(val text: String) : NodeLabel() {
        override fun text(): String = text
    }

    /** A pie chart's title. */
    data class PieTitleRef(val title: String) : NodeLabel() {
        override fun text(): String = title
    }

    /** A pie chart without a title. */
    object PieTitleNone : NodeLabel() {
        override fun text(): String = ""
    }
}

/** The outline a node is drawn with. */
sealed class NodeShape {
    /**
     * Default is a separate object from ShapeRect, which is what a Node gets when no shape is
     * given.
     */
    object Default : NodeShape()
    object ShapeRect : NodeShape()
    object ShapeRounded : NodeShape()
    object ShapeStadium : NodeShape()
    object ShapeCircle : NodeShape()
    object DoubleCircle : NodeShape()
    object ShapeEllipse : NodeShape()
    object Diamond : NodeShape()
    object HexagonIcon : NodeShape()
    object Subroutine : NodeShape()
    object Cylinder : NodeShape()
    object ShapeRecord : NodeShape()
    object ShapeParallelogram : NodeShape()
    object ShapeTrapezoid : NodeShape()
    object InvTrapezoid : NodeShape()
    object ShapeCloud : NodeShape()
    object FilledCircle : NodeShape()
    object Document : NodeShape()
    object Folder : NodeShape()
    object Cloud : NodeShape()
    object Start : NodeShape()
    object Stop : NodeShape()
    object Bar : NodeShape()
    object Note : NodeShape()
    object Action : NodeShape()
    object Framed : NodeShape()
    object Badge : NodeShape()
    /** A C4 person: a box with a head and a foot curve. */
    object Person : NodeShape()
    /** A C4 component: a box with two bullets on its left edge. */
    object Component : NodeShape()
    object ShapeBox : NodeShape()
    object ShapeCutCorner : NodeShape()
    /** A shape known only by its name in the source, such as Mermaid's asymmetric `>text]`. */
    data class Named(val kind: String) : NodeShape()
}

/** Colours and line width set on a node or cluster in the source; null keeps the theme's. */
data class NodeStyle(
    val fill: Rgb? = null,
    val stroke: Rgb? = null,
    val strokeWidth: Float? = null,
    val textColor: Rgb? = null,
)

/** Line colour, width and dash pattern set on an edge, and the colour behind its label. */
data class EdgeStyle(
    val stroke: Rgb? = null,
    val width: Float? = null,
    val dash: List<Float>? = null,
    val arrow: Rgb? = null,
    val labelBackground: Rgb? = null,
)

/** How an edge's line is drawn. */
enum class EdgeKind { SOLID, DOTTED, THICK, SPLINE }

/** Which ends of an edge carry an arrowhead: none, the start, the end or both. */
enum class ArrowKind { NONE, START, END, BOTH }

/** The direction ranks follow; Unspecified leaves it to the layout's default, top to bottom. */
enum class PortDirection { LeftToRight, RightToLeft, TopToBottom, BottomToTop, Unspecified }

/**
 * With only an id, a node is a rectangle with an empty text label, no style overrides and no
 * attributes.
 */
data class Node(
    val id: NodeId,
    val label: NodeLabel = NodeLabel.TextLabel(""),
    val shape: NodeShape = NodeShape.ShapeRect,
    val style: NodeStyle = NodeStyle(),
    val attributes: Map<String, String> = emptyMap(),
)

/**
 * With only its ends given, an edge is a solid line with an arrowhead at the target, no label and
 * no style overrides.
 */
data class Edge(
    val from: NodeId,
    val to: NodeId,
    val label: NodeLabel? = null,
    val kind: EdgeKind = EdgeKind.SOLID,
    val arrow: ArrowKind = ArrowKind.END,
    val style: EdgeStyle = EdgeStyle(),
    val extensions: Map<String, String> = emptyMap(),
    /** Where each end attaches, as the diagram kind writes it (e.g. an architecture `NODE@R`); null lets the layout choose. */
    val fromAnchor: String? = null,
    val toAnchor: String? = null,
)

/** A titled group of nodes, which may hold further clusters. */
data class Cluster(
    val id: NodeId,
    val label: NodeLabel? = null,
    val nodeIds: List<NodeId> = emptyList(),
    val children: List<Cluster> = emptyList(),
    val style: NodeStyle = NodeStyle(),
)

/** Graph-wide settings: the rank direction, the gap between nodes, and style settings by key. */
data class GraphConfig(
    val direction: PortDirection = PortDirection.TopToBottom,
    val spacing: Float = 40f,
    val attributes: Map<String, String> = emptyMap(),
)

/** A graph diagram: nodes joined by edges, grouped in clusters. */
data class DiagramModel(
    val nodes: List<Node> = emptyList(),
    val edges: List<Edge> = emptyList(),
    val clusters: List<Cluster> = emptyList(),
    val config: GraphConfig = GraphConfig(),
) : DiagramSource
