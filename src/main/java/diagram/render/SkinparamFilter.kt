package diagram.render

/**
 * Tells which `skinparam` lines a diagram kind understands: those whose parameter name begins with
 * one of the kind's scopes (`skinparam componentBackgroundColor`, `skinparam component {`). A kind
 * without a scope list takes every skinparam.
 */
class SkinparamFilter(private val scopesByKind: Map<DiagramType, Set<String>>) {
    fun accepts(kind: DiagramType, line: String): Boolean {
        val scopes = scopesByKind[kind] ?: return true
        // For example `skinparam component {` gives `component`. Scopes must be lower case to
        // match.
        val name = line.trim().removePrefix("skinparam").trim().substringBefore(' ').removeSuffix("{").lowercase()
        return name.isNotEmpty() && scopes.any { name.startsWith(it) }
    }
}
