package options

import ir.PortDirection

/**
 * What a layout pass is asked to do: the rank direction, the gaps between nodes of a rank and
 * between ranks, and whether edges bend at right angles or curve.
 */
data class LayoutOptions(
    val direction: PortDirection? = PortDirection.TopToBottom,
    val nodeSpacing: Float = 40f,
    val rankSpacing: Float = 60f,
    val orthogonalEdges: Boolean = false,
    val splineEdges: Boolean = false,
    val incremental: Boolean = false,
    val isFinal: Boolean = false,
)
