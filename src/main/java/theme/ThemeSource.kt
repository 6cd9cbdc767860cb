/*
 * Body lines pass through the line reader to readLine, which skips `<style>` blocks, comments and
 * the include, and handles direction lines and `}` itself. readStatement tries each remaining line
 * as an element, a grouping, a relation macro and then a plain arrow, stopping at the first that
 * matches. Nodes, edges with their parallel relation kinds, and the stack of open groupings are
 * shared state, and each addition is reported as a change. The caller must end the text with
 * booleanBlock(true) so an unclosed grouping is reported. model() rebuilds the clusters from the
 * builders on every call.
 */
package theme

import batch.BatchResult
import batch.Change
import ir.ArrowKind
import ir.Cluster
import ir.Diagnostic
import ir.DiagramModel
import ir.Edge
import ir.EdgeStyle
import ir.GraphConfig
import ir.Node
import ir.NodeId
import ir.NodeLabel
import ir.PortDirection
import parsing.LineReader

/**
 * The PlantUML ArchiMate parser, fed one body line at a time (`@startuml`/`@enduml` are read by
 * the engine). `archimate` lines declare elements, `Rel_Kind(from, to, "label")` macros and plain
 * arrows join them, and `rectangle ... {` bodies group them. Comments, the archimate `!include`
 * and `<style>` blocks are skipped; a line it cannot read becomes a diagnostic.
 */
class ThemeSource {
    /**
     * Kept in first-declaration order; declaring an element again replaces it in place.
     */
    private val nodes = LinkedHashMap<NodeId, Node>()
    /**
     * Index i here pairs with index i in relationKinds.
     */
    private val edges = mutableListOf<Edge>()
    /** The relation kind of each edge, by edge index; "" for a plain arrow. */
    private val relationKinds = mutableListOf<String>()
    private val lines = LineReader()
    /**
     * The outermost groupings; nested ones hang under their parent's children.
     */
    private val topGroups = mutableListOf<GroupBuilder>()
    /**
     * The groupings whose `{` is still open, innermost last.
     */
    private val openGroups = ArrayDeque<GroupBuilder>()
    private var direction = PortDirection.TopToBottom
    private var inStyle = false

    /**
     * Mutable while lines are read; build() turns the whole subtree into clusters.
     */
    private class GroupBuilder(val id: NodeId, val label: String) {
        val nodeIds = mutableListOf<NodeId>()
        val children = mutableListOf<GroupBuilder>()

        fun build(): Cluster = Cluster(id, NodeLabel.TextLabel(label), nodeIds.toList(), children.map { it.build() })
    }

    fun textBlock(line: String): BatchResult = lines.read(line, ::readLine)

    /** The end of the text: a grouping still open is closed, with a diagnostic. */
    fun booleanBlock(isFinal: Boolean): BatchResult = lines.end { changes ->
        if (isFinal) {
            // The open groupings stay attached to their parents, so they still appear in model().
            if (openGroups.isNotEmpty()) lines.report("'{' without a closing '}'", changes)
            openGroups.clear()
            inStyle = false
        }
    }

    /**
     * relationKinds() lines up with these edges by index.
     */
    fun model(): DiagramModel = DiagramModel(
        nodes = nodes.values.toList(),
        edges = edges.toList(),
        clusters = topGroups.map { it.build() },
        config = GraphConfig(direction = direction),
    )

    fun diagnosticsSnapshot(): List<Diagnostic> = lines.diagnostics()

    fun relationKinds(): List<String> = relationKinds.toList()

    private fun readLine(text: String, changes: MutableList<Change>) {
        // Inside a style block every line is skipped until `</style>`.
        if (inStyle) {
            if (text.equals("</style>", ignoreCase = true)) inStyle = false
            return
        }
        if (text.isEmpty() || text.startsWith("'") || INCLUDE.matches(text)) return
        val lower = text.lowercase()
        when {
            // Keywords are compared in lower case, while `}` must match exactly.
            lower == "<style>" || lower.startsWith("<style ") -> inStyle = true
            lower == "left to right direction" -> direction = PortDirection.LeftToRight
            lower == "top to bottom direction" -> direction = PortDirection.TopToBottom
            text == "}" -> {
                require(openGroups.isNotEmpty()) { "'}' without an open '{'" }
                // Popping only closes the grouping; it stays in its parent's children.
                openGroups.removeLast()
            }
            else -> readStatement(text, changes)
        }
    }

    private fun readStatement(text: String, changes: MutableList<Change>) {
        // For `archimate #Business "Customer" as cust <<actor>>` the layer is `Business`, the id
        // is `cust` and the label is `Customer`. An absent group yields "".
        ELEMENT.matchEntire(text)?.let { match ->
            val (_, layer, name, alias, stereotype) = match.groupValues
            val attributes = linkedMapOf(ELEMENT_TYPE to layer)
            if (stereotype.isNotBlank()) attributes[STEREOTYPE] = stereotype.trim()
            return addNode(Node(NodeId(unquote(alias.ifEmpty { name })), NodeLabel.TextLabel(display(unquote(name))), attributes = attributes), changes)
        }
        GROUPING.matchEntire(text)?.let { match ->
            val name = unquote(match.groupValues[1])
            // The id comes from the alias or else the name, and the label carries a `rectangle`
            // line above the name.
            val group = GroupBuilder(NodeId(unquote(match.groupValues[2].ifEmpty { name })), "rectangle\n${display(name)}")
            (openGroups.lastOrNull()?.children ?: topGroups) += group
            openGroups.addLast(group)
            return
        }
        RELATION.matchEntire(text)?.let { match ->
            val kind = match.groupValues[1].lowercase()
            // The kind is the lower-cased word after `Rel_`: `Rel_Flow_Up(a, b)` gives `flow`,
            // which is dashed with an arrowhead, while `composition` gets no head.
            val arrow = if (kind in UNDIRECTED) ArrowKind.NONE else ArrowKind.END
            val style = if (kind in DASHED) EdgeStyle(dash = listOf(6f, 4f)) else EdgeStyle()
            return addEdge(kind, match.groupValues[2], match.groupValues[3], match.groupValues[4], arrow, style, changes)
        }
        val arrow = ARROW.matchEntire(text) ?: throw IllegalArgumentException("cannot read this line: $text")
        val shaft = arrow.groupValues[2]
        // For the shaft `..>` the line is dashed with a head; for `--` it is solid with no head.
        val ends = if (shaft.endsWith(">")) ArrowKind.END else ArrowKind.NONE
        val style = if ('.' in shaft) EdgeStyle(dash = listOf(6f, 4f)) else EdgeStyle()
        // The kind "" marks a plain arrow in relationKinds.
        addEdge("", arrow.groupValues[1], arrow.groupValues[3], arrow.groupValues[4].trim(), ends, style, changes)
    }

    private fun addNode(node: Node, changes: MutableList<Change>) {
        // A redeclared element keeps its place and its grouping, and no NodeAdded change is
        // reported.
        if (node.id in nodes) {
            nodes[node.id] = node
            return
        }
        nodes[node.id] = node
        // A new element joins the innermost open grouping.
        openGroups.lastOrNull()?.nodeIds?.add(node.id)
        changes += Change.NodeAdded(node)
    }

    @Suppress("LongParameterList")
    private fun addEdge(
        kind: String,
        from: String,
        to: String,
        label: String,
        arrow: ArrowKind,
        style: EdgeStyle,
        changes: MutableList<Change>,
    ) {
        // Endpoints are resolved first, so any NodeAdded change comes before the EdgeAdded change.
        val edge = Edge(
            endpoint(from, changes),
            endpoint(to, changes),
            label.ifEmpty { null }?.let { NodeLabel.TextLabel(display(it)) },
            arrow = arrow,
            style = style,
        )
        edges += edge
        relationKinds += kind
        changes += Change.EdgeAdded(edge)
    }

    /** A relation end: a known element or grouping, or an element made on first use. */
    private fun endpoint(text: String, changes: MutableList<Change>): NodeId {
        val name = unquote(text.trim())
        val id = NodeId(name)
        // A grouping id is a valid endpoint and is not made into an element; an element made here
        // joins the innermost open grouping.
        if (id !in nodes && !isGroup(id, topGroups)) addNode(Node(id, NodeLabel.TextLabel(name)), changes)
        return id
    }

    private fun isGroup(id: NodeId, groups: List<GroupBuilder>): Boolean =
        groups.any { it.id == id || isGroup(id, it.children) }

    private fun unquote(text: String): String = text.removeSurrounding("\"")

    /** Shown text: PlantUML writes a line break inside a label as `\n`. */
    private fun display(text: String): String = text.replace("\\n", "\n")

    companion object {
        private const val ELEMENT_TYPE = "plantuml.archimate.elementType"
        private const val STEREOTYPE = "plantuml.archimate.stereotype"

        /** Relations drawn without an arrowhead. */
        private val UNDIRECTED = setOf("composition", "aggregation", "association")
        /** Relations drawn with a dashed line. */
        private val DASHED = setOf("realization", "access", "influence", "flow")

        // A name is either a non-empty quoted string or a run of word characters and dots.
        private const val NAME = """(?:"[^"]+"|[\w.]+)"""
        private val INCLUDE = Regex("""!include\s*<archimate/[^>]*>""", RegexOption.IGNORE_CASE)
        private val ELEMENT = Regex(
            """archimate\s+(?:#([\w-]+)\s+)?($NAME)(?:\s+as\s+($NAME))?\s*(?:<<([^>]*)>>)?""",
            RegexOption.IGNORE_CASE,
        )
        private val GROUPING = Regex(
            """rectangle\s+($NAME)(?:\s+as\s+($NAME))?\s*(?:<<[^>]*>>)?\s*(?:#\S+)?\s*\{""",
            RegexOption.IGNORE_CASE,
        )
        // Unlike the other patterns this one is case-sensitive; a direction suffix such as `_Up`
        // is matched and ignored.
        private val RELATION = Regex("""Rel_([A-Za-z]+)(?:_\w+)?\s*\(\s*($NAME)\s*,\s*($NAME)\s*(?:,\s*"([^"]*)"\s*)?\)""")
        // The text after `:` becomes the edge label, trimmed by the caller.
        private val ARROW = Regex("""($NAME)\s*([-.]+>?)\s*($NAME)\s*(?::\s*(.*))?""")
    }
}
