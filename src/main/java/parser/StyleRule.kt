/*
 * Reads the comma-separated style text of `classDef` and `style` lines into an immutable StyleRule
 * and files it in a StyleOverrides under class names or an id. readStyle builds the rule one entry
 * at a time and calls readColor for colour keys. readClassDef and readIdStyle take the split words
 * and the whole line, and read the styles from the text after the second word. Keys it does not
 * know go into extras, and a value it cannot read throws IllegalArgumentException.
 */
package parser

import diagram.mermaid.StyleOverrides
import diagram.util.ColorParser
import ir.NodeId
import ir.Rgb

/** One style declaration (`classDef`, `style`, `linkStyle`); a null field sets nothing. */
data class StyleRule(
    val fill: Rgb? = null,
    val stroke: Rgb? = null,
    val strokeWidth: Float? = null,
    val dashArray: List<Float>? = null,
    val textColor: Rgb? = null,
    val fontFamily: String? = null,
    val fontSize: Float? = null,
    val fontWeight: Int? = null,
    val italic: Boolean? = null,
    val extras: Map<String, String> = emptyMap(),
)

/** `fill:#f9f,stroke:#333,stroke-width:4px,color:#fff,stroke-dasharray: 5 5`. */
internal fun readStyle(text: String): StyleRule {
    /**
     * Each entry replaces rule with a copy that sets one more field, so a later entry for the same
     * key wins; a blank text gives the rule with every field null.
     */
    var rule = StyleRule()
    /**
     * The text is split at every comma before any key is read, so a dash list inside one entry can
     * only be separated by whitespace; blank pieces, such as one after a trailing comma, are
     * dropped.
     */
    text.split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { entry ->
        val key = entry.substringBefore(':').trim()
        // With no colon the value defaults to empty, so both `fill` and `fill:` fail the check
        // below.
        val value = entry.substringAfter(':', "").trim()
        require(value.isNotEmpty()) { "style entry without a value: $entry" }
        rule = when (key) {
            "fill" -> rule.copy(fill = readColor(value))
            "stroke" -> rule.copy(stroke = readColor(value))
            "color" -> rule.copy(textColor = readColor(value))
            "stroke-width" -> rule.copy(strokeWidth = requireNotNull(value.removeSuffix("px").toFloatOrNull()) { "not a width: $value" })
            "stroke-dasharray" -> rule.copy(dashArray = value.split(Regex("[\\s,]+")).map { requireNotNull(it.toFloatOrNull()) { "not a dash: $value" } })
            else -> rule.copy(extras = rule.extras + (key to value))
        }
    }
    return rule
}

/**
 * ColorParser.parse giving null turns into an IllegalArgumentException; otherwise its argb value
 * becomes the Rgb.
 */
internal fun readColor(value: String): Rgb =
    Rgb(requireNotNull(ColorParser.parse(value)) { "not a colour: $value" }.argb)

/** `classDef a,b fill:#f96`: the rule under each of the names, in [styles]. */
internal fun readClassDef(words: List<String>, line: String, styles: StyleOverrides) {
    // words[0] is the keyword, words[1] the name list, and at least one more word must carry
    // styles.
    require(words.size >= 3) { "classDef needs a name and styles" }
    // The style text is what follows the first occurrence of the name list, e.g. `classDef a,b
    // fill:#f96` gives `fill:#f96`.
    val rule = readStyle(line.substringAfter(words[1]).trim())
    // Every name in the list gets the same rule; a name already present is overwritten because map
    // plus replaces the entry.
    words[1].split(',').forEach { styles.namedStyles = styles.namedStyles + (it to rule) }
}

/** `style id fill:#f96`: the rule of one id, in [styles]; [what] names the ids (node, state, class). */
internal fun readIdStyle(words: List<String>, line: String, styles: StyleOverrides, what: String) {
    require(words.size >= 3) { "style needs a $what id and styles" }
    // The styles are read from the text after the id, e.g. `style n1 fill:#f96` stores the fill
    // under NodeId("n1").
    styles.idStyles = styles.idStyles + (NodeId(words[1]) to readStyle(line.substringAfter(words[1]).trim()))
}
