package options

import draw.Size
import ir.NodeId
import ir.PortDirection

/**
 * What a layout pass is asked to do: the rank direction, the gaps between nodes of a rank and
 * between ranks, whether edges bend at right angles or curve, the measured title of each
 * cluster that has one, for the room its box takes above its members, and the measured label of
 * each edge that has one, by the edge's index in the model, for the room it takes between ranks.
 */
data class LayoutOptions(
    val direction: PortDirection? = PortDirection.TopToBottom,
    val nodeSpacing: Float = 40f,
    val rankSpacing: Float = 60f,
    val orthogonalEdges: Boolean = false,
    val splineEdges: Boolean = false,
    val incremental: Boolean = false,
    val isFinal: Boolean = false,
    val clusterTitles: Map<NodeId, Size> = emptyMap(),
    val edgeLabels: Map<Int, Size> = emptyMap(),
)
