package diagram.mermaid

import draw.Color

/** The fill, outline and text colour of one C4 element or boundary kind. */
data class C4SemanticColors(val fill: Color, val stroke: Color, val text: Color)

/**
 * True when [color], blended by its alpha over [background], is dark enough to want light text:
 * luma under the 0.2126/0.7152/0.0722 weights below 140 of 255.
 */
fun isDark(color: Color, background: Color = Color(0xFFFFFFFF.toInt())): Boolean {
    /**
     * Alpha 0 leaves the background alone to decide, and alpha 255 leaves only [color].
     */
    val alpha = ((color.argb ushr 24) and 0xFF) / 255f
    fun blend(channel: Int, under: Int) = channel * alpha + under * (1f - alpha)
    val red = blend(color.red, background.red)
    val green = blend(color.green, background.green)
    val blue = blend(color.blue, background.blue)
    return 0.2126f * red + 0.7152f * green + 0.0722f * blue < 140f
}
