/*
 * Wraps a measurer in CachedRenderer unless it already is one, so caches are never nested.
 */
package app.textcache

import text.TextMeasurer

fun wrap(measurer: TextMeasurer): TextMeasurer =
    if (measurer is CachedRenderer) measurer else CachedRenderer(measurer)
