package app.textcache

import draw.Font

/**
 * Cache key; all three fields take part in equality, so a null maxWidth differs from any width.
 */
data class MeasureKey(
    val text: String,
    val font: Font,
    val maxWidth: Float?,
)
