package layout

import draw.Point
import draw.Rect
import ir.DiagramSource
import ir.NodeId
import options.LayoutOptions

/** How an edge route is drawn through its points: straight segments, or a start point followed by (control, control, end) triples. */
enum class RouteKind { Polyline, Spline }

/** The route of one edge, from its source node to its target node. */
data class EdgeLayout(
    val from: NodeId,
    val to: NodeId,
    val points: List<Point>,
    val kind: RouteKind = RouteKind.Polyline,
)

/**
 * Where everything of a diagram was placed; [bounds] encloses it all. [revision] is the streaming
 * step that produced it, and [diagram] the model it was laid out for.
 */
data class LaidOutDiagram(
    val bounds: Rect,
    val nodeBoxes: Map<NodeId, Rect> = emptyMap(),
    val edgeLayouts: List<EdgeLayout> = emptyList(),
    val clusterBoxes: Map<NodeId, Rect> = emptyMap(),
    val revision: Long = 0L,
    val diagram: DiagramSource? = null,
)

/** Places a model of type [M]; previous is the last layout of the same session, if any. */
interface LayoutEngine<M> {
    /**
     * An engine may ignore previous: LayeredLayout never reads it and builds everything anew on
     * each call.
     */
    fun layout(previous: LaidOutDiagram?, model: M, options: LayoutOptions): LaidOutDiagram
}
