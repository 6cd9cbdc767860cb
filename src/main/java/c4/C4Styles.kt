package c4

import ir.Rgb

/** How a relationship's label sits: moved by offsetX/offsetY from its place, in labelColor when set. */
data class ThemeStyle(
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
    val labelColor: Rgb? = null,
)

/** One legend row: an element kind's swatch colours, or a line swatch when kind is "relationship". */
data class LegendItem(
    val kind: String,
    val label: String,
    val fill: Rgb? = null,
    val stroke: Rgb? = null,
    val text: Rgb? = null,
)
