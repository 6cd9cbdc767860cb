package text

import draw.Font

/** Measures text as it will be drawn. */
interface TextMeasurer {
    /** A null or non-positive maxWidth means the text is not wrapped. */
    fun measure(text: String, font: Font, maxWidth: Float? = null): TextSize
}

/** The measured box of a text; ascent is the distance from its top to the first baseline. */
data class TextSize(
    val width: Float,
    val height: Float,
    val ascent: Float = height,
    val lineCount: Int = 1,
)
