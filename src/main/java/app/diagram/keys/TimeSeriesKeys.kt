/*
 * Emits an axis decoration key, then one key per lane, then each item's key followed directly by
 * one key for each of its dependencies.
 */
package app.diagram.keys

import app.textcache.DiagramKeys
import ir.TimeSeriesData

object TimeSeriesKeys {

    fun timeSeriesKeys(slug: String, data: TimeSeriesData): List<String> {
        val keys = ArrayList<String>()
        keys += DiagramKeys.decorationKey(slug, "time-series", "axis")

        for (lane in data.lanes()) {
            keys += "$slug.time-series.lane.${KeySanitizer.sanitize(lane.name())}"
        }

        for (item in data.items()) {
            keys += "$slug.time-series.item.${KeySanitizer.sanitize(item.id())}"
            for (dep in item.dependencies()) {
                val fromId = dep.itemId()
                // A dependency key runs from the referenced item to the current item; for item "b"
                // depending on "a", the key ends with the sanitized "a", a hyphen and the
                // sanitized "b".
                keys += "$slug.time-series.dependency.${KeySanitizer.sanitize(fromId)}-${KeySanitizer.sanitize(item.id())}"
            }
        }

        return keys
    }
}
