/*
 * Produces keys for a pie chart: one title decoration key first, then three keys for each slice,
 * covering the slice itself, its legend entry and its label, in slice order.
 */
package app.diagram.keys

import app.textcache.DiagramKeys
import ir.NodeLabel
import ir.PieData

object PieKeys {

    fun pieKeys(slug: String, data: PieData): List<String> {
        val keys = ArrayList<String>()
        keys += DiagramKeys.decorationKey(slug, "pie", "title")

        data.slices.forEachIndexed { index, slice ->
            // Slices without a label fall back to their position
            val label = textOf(slice.label).ifBlank { "slice-$index" }
            val safeLabel = KeySanitizer.sanitize(label)
            // The index is kept in each key, so slices that share a label still get distinct keys.
            keys += "$slug.pie.slice.$index.$safeLabel"
            keys += "$slug.pie.legend.$index.$safeLabel"
            keys += "$slug.pie.label.$index.$safeLabel"
        }

        return keys
    }

    private fun textOf(label: NodeLabel): String {
        // This when is used as an expression and has no else branch, so it must list every
        // NodeLabel subtype; a new subtype needs a branch here.
        return when (label) {
            is NodeLabel.TextLabel -> label.text()
            is NodeLabel.PieTitleRef -> label.text()
            is NodeLabel.PieTitleNone -> label.text()
        }
    }
}
