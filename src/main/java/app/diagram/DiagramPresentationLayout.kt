/*
 * Carries the width and height, as floats, for presenting a diagram.
 */
package app.diagram

data class DiagramPresentationLayout(
    val width: Float,
    val height: Float,
)
