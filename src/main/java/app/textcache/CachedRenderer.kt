/*
 * Memoizes text measurement in an LruCache of up to maxEntries entries. The delegate is called
 * only when the key of text, font and maxWidth is not already cached.
 */
package app.textcache

import draw.Font
import text.TextMeasurer
import text.TextSize

class CachedRenderer(
    private val delegate: TextMeasurer,
    maxEntries: Int = 512,
) : TextMeasurer {
    private val cache = LruCache<TextSize>(maxEntries)

    override fun measure(text: String, font: Font, maxWidth: Float?): TextSize {
        val key = MeasureKey(text, font, maxWidth)
        return cache.getOrPut(key) {
            delegate.measure(it.text, it.font, it.maxWidth)
        }
    }
}
