package parsing

/**
 * Reads the `skinparam` lines, `skinparam scope {` blocks and `<style>` blocks of a PlantUML body
 * into [attributes]. A skinparam names one of [scopes] then a property of [skinparamProperties]; a
 * style block's selectors, nested, take `Property value` lines of [styleProperties] for the
 * innermost selector that is a scope. [key] gives the attribute key of a scope's property, from the
 * table it is known in. With [styleSyntax], skinparam values are read like style lines (a `:` after
 * the property and a `;` after the value are dropped), and both report as skinparams.
 */
class SkinparamReader(
    private val attributes: MutableMap<String, String>,
    private val scopes: Collection<String>,
    private val skinparamProperties: Map<String, String>,
    private val styleProperties: Map<String, String>,
    private val styleSyntax: Boolean = false,
    private val key: (scope: String, property: String, known: Map<String, String>) -> String,
) {
    /** The longest scope first, so `activitydiamond` wins over `activity`. */
    private val byLength = scopes.sortedByDescending { it.length }
    /** The scope of an open `skinparam scope {` block. */
    private var skinparamScope: String? = null
    private var inStyle = false
    private val styleSelectors = ArrayDeque<String>()

    /** Reads [text] when a skinparam or style block is open and returns true; false leaves it to the parser. */
    fun readOpen(text: String): Boolean {
        // While a style block is open, every line is taken, braces included.
        if (inStyle) {
            readStyleLine(text)
            return true
        }
        val scope = skinparamScope ?: return false
        // In a skinparam block, "}" closes it, blank lines are skipped, and any other line is a
        // property of its scope.
        if (text == "}") skinparamScope = null else if (text.isNotEmpty()) put(scope, text, style = false)
        return true
    }

    /** Reads a `<style>` or `skinparam` line and returns true; false for any other line. */
    fun readStart(text: String, lower: String): Boolean {
        when {
            // "<style>" alone, or followed by a space and attributes, opens a block.
            text.equals("<style>", ignoreCase = true) || lower.startsWith("<style ") -> inStyle = true
            lower.startsWith("skinparam") -> readSkinparamLine(text.substring("skinparam".length).trim())
            else -> return false
        }
        return true
    }

    /** The end of the text: an open block ends here. */
    fun close() {
        // Open blocks end without a diagnostic.
        inStyle = false
        skinparamScope = null
    }

    /** `componentBackgroundColor #ddd`, `ArrowColor red`, or `component {` opening a block. */
    private fun readSkinparamLine(rest: String) {
        // For "componentBackgroundColor #ddd", the longest scope that prefixes the lowercased
        // name, say component, leaves property BackgroundColor. A "{" stuck to the name is
        // dropped.
        val name = rest.substringBefore(' ').removeSuffix("{")
        val scope = byLength.firstOrNull { name.lowercase().startsWith(it) }
            ?: throw IllegalArgumentException("unknown skinparam: $name")
        val property = name.substring(scope.length)
        if (rest.endsWith("{") && property.isEmpty()) {
            skinparamScope = scope
        } else {
            put(scope, "$property ${rest.substringAfter(' ', "")}", style = false)
        }
    }

    /** Selectors `component {`, nested, with `Property value` lines, until `</style>`. */
    private fun readStyleLine(text: String) {
        // A property line goes to the innermost selector that is a scope; with none, it is
        // dropped.
        when {
            text.equals("</style>", ignoreCase = true) -> {
                inStyle = false
                styleSelectors.clear()
            }
            // Selectors are lowercased to match scopes; an extra "}" pops nothing and is not an
            // error.
            text.endsWith("{") -> styleSelectors.addLast(text.removeSuffix("{").trim().lowercase())
            text == "}" -> styleSelectors.removeLastOrNull()
            text.isEmpty() -> Unit
            else -> put(styleSelectors.lastOrNull { it in scopes } ?: return, text, style = true)
        }
    }

    private fun put(scope: String, text: String, style: Boolean) {
        val loose = style || styleSyntax
        // Loose reading turns "FontColor: red;" into property fontcolor and value red.
        val property = text.substringBefore(' ').let { if (loose) it.removeSuffix(":") else it }.lowercase()
        val value = text.substringAfter(' ', "").trim().let { if (loose) it.removeSuffix(";").trim() else it }
        // With styleSyntax, style lines also report as skinparams.
        require(value.isNotEmpty()) { "${if (style && !styleSyntax) "style property" else "skinparam"} without a value: $text" }
        // The table passed follows where the line came from, not styleSyntax.
        attributes[key(scope, property, if (style) styleProperties else skinparamProperties)] = value
    }

    companion object {
        /** The skinparam properties and the style field each sets. */
        val SKINPARAM_PROPERTIES = mapOf(
            "backgroundcolor" to "fill", "bordercolor" to "stroke", "fontcolor" to "text",
            "fontsize" to "fontSize", "fontname" to "fontName", "borderthickness" to "lineThickness",
            "shadowing" to "shadowing",
        )
        /** The `<style>` properties and the style field each sets. */
        val STYLE_PROPERTIES = mapOf(
            "backgroundcolor" to "fill", "linecolor" to "stroke", "fontcolor" to "text",
            "fontsize" to "fontSize", "fontname" to "fontName", "linethickness" to "lineThickness",
            "shadowing" to "shadowing",
        )
    }
}
