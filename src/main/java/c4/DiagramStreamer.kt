/*
 * acceptLine hands each line's batch items to lineReader, which calls readLine. The first line
 * must be a C4 header, and after it braces drive the boundary stack while every other line must be
 * a single Macro(...) call dispatched by name. Elements, boundaries and relations build the nodes,
 * a boundary tree and an edge list. Update...Style calls modify these in place, so a style line
 * only reaches things declared above it. Links, relation styles and the legend flag live in
 * separate maps and fields with their own getters, and edges in those maps are keyed by their
 * index in edges.
 */
package c4

import app.palette.ColorMath
import batch.BatchItem
import batch.BatchResult
import batch.Change
import config.ColorTokens
import config.RenderConfig
import diagram.util.ColorParser
import ir.ArrowKind
import ir.Cluster
import ir.Diagnostic
import ir.DiagramModel
import ir.Edge
import ir.Node
import ir.NodeId
import ir.NodeLabel
import ir.NodeShape
import ir.NodeStyle
import ir.Rgb
import parser.LineReader

/**
 * The Mermaid C4 parser, fed one source line at a time. Element macros (`Person`, `Container`, ...)
 * declare nodes, boundary macros opened with `{` group them, `Rel` macros join them, and the
 * `Update...Style` and `SHOW_LEGEND` macros style the picture. Arguments are positional or
 * `$name=value`. A line it cannot read becomes a diagnostic and the rest of the diagram still draws.
 */
class DiagramStreamer(private val tokens: ColorTokens = RenderConfig.default().tokens()) {
    /**
     * Holds nodes in order of first declaration, which also orders the legend rows; a redeclared
     * element replaces its node but keeps its position.
     */
    private val nodes = LinkedHashMap<NodeId, Node>()
    private val edges = mutableListOf<Edge>()
    private val lineReader = LineReader()
    /**
     * Holds every boundary at every depth by alias; snapshot builds the tree from those with no
     * parent.
     */
    private val boundaries = LinkedHashMap<NodeId, BoundaryBuilder>()
    private val openBoundaries = ArrayDeque<BoundaryBuilder>()
    /** A boundary declared without `{`, opened by a following `{` line. */
    private var pendingBoundary: BoundaryBuilder? = null
    /**
     * Keyed by edge index, which is the edge's position in edges when it was added; edges are
     * never removed, so the index stays valid.
     */
    private val edgeStyles = HashMap<Int, ThemeStyle>()
    private val edgeLinks = HashMap<Int, String>()
    private val nodeLinks = HashMap<NodeId, String>()
    private val boundaryLinks = HashMap<NodeId, String>()
    private var showLegend = false
    private var headerSeen = false

    private class BoundaryBuilder(val id: NodeId, val label: String, val parent: BoundaryBuilder?) {
        val nodeIds = mutableListOf<NodeId>()
        val children = mutableListOf<BoundaryBuilder>()
        /**
         * Starts empty and is changed only by UpdateElementStyle.
         */
        var style = NodeStyle()

        fun build(): Cluster = Cluster(id, NodeLabel.TextLabel(label), nodeIds.toList(), children.map { it.build() }, style)
    }

    /** One macro call's arguments: the positional ones in order, and the `$name=value` ones by name. */
    private class Arguments(val positional: List<String>, val named: Map<String, String>) {
        /**
         * A named value wins over a positional one, and a blank value counts as absent. Index -1
         * never matches a positional slot, so get(-1, "link") reads only $link.
         */
        fun get(index: Int, name: String): String? = (named[name] ?: positional.getOrNull(index))?.takeIf { it.isNotBlank() }
    }

    fun acceptLine(items: List<BatchItem>): BatchResult = lineReader.read(items) { line, changes -> readLine(line, changes) }

    /**
     * Returns a copy of the nodes and edges read so far, with the boundary tree built fresh from
     * the roots.
     */
    fun snapshot(): DiagramModel = DiagramModel(
        nodes = nodes.values.toList(),
        edges = edges.toList(),
        clusters = boundaries.values.filter { it.parent == null }.map { it.build() },
    )

    fun diagnosticsSnapshot(): List<Diagnostic> = lineReader.diagnostics.toList()

    /** Label placement and colour set by `UpdateRelStyle`, by edge index. */
    fun edgeStyles(): Map<Int, ThemeStyle> = edgeStyles.toMap()

    /** The `$link` of each relationship that has one, by edge index. */
    fun edgeLinks(): Map<Int, String> = edgeLinks.toMap()

    fun nodeLinks(): Map<NodeId, String> = nodeLinks.toMap()

    fun boundaryLinks(): Map<NodeId, String> = boundaryLinks.toMap()

    /** After `SHOW_LEGEND()`, one row per element kind used, in order of first use, and one for relationships. */
    fun legendItems(): List<LegendItem> {
        if (!showLegend) return emptyList()
        // Only readElement sets this attribute, so boundaries and relations add no kinds; distinct
        // keeps the order of first use.
        val kinds = nodes.values.mapNotNull { it.attributes["mermaid.c4.kind"] }.distinct()
        return kinds.map { kind ->
            val stroke = tintOf(kind)
            // For example, System_Ext is labelled "System (external)". The fill is the stroke at
            // 0.12 alpha: 0.12 × 255 + 0.5 = 31.1, which gives alpha 31.
            LegendItem(kind, kind.replace("_Ext", " (external)"), Rgb(ColorMath.withAlpha(stroke, 0.12f)), Rgb(stroke))
        } + LegendItem("relationship", "relationship")
    }

    /** The renderer's tint for an element kind: person, database, queue, component, other. */
    private fun tintOf(kind: String): Int = when {
        // The first match wins, so ComponentDb takes the database tint rather than the component
        // tint, and ContainerQueue takes the queue tint.
        kind.startsWith("Person") -> tokens.tint5()
        kind.contains("Db") -> tokens.tint4()
        kind.contains("Queue") -> tokens.tint3()
        kind.startsWith("Component") -> tokens.tint2()
        else -> tokens.tint1()
    }.argb

    private fun readLine(line: String, changes: MutableList<Change>) {
        if (!headerSeen) {
            // Only the first word is checked, so a header line may carry more text after a space.
            require(line.substringBefore(' ') in HEADERS) { "expected a C4 header: $line" }
            headerSeen = true
            return
        }
        if (line == "}") {
            require(openBoundaries.isNotEmpty()) { "no boundary to close: $line" }
            openBoundaries.removeLast()
            return
        }
        // { opens the boundary declared on the line just before; any other line clears
        // pendingBoundary, which leaves that boundary unopened.
        if (line == "{") {
            openBoundaries.addLast(requireNotNull(pendingBoundary) { "no boundary to open: $line" })
            pendingBoundary = null
            return
        }
        pendingBoundary = null
        val match = requireNotNull(CALL.matchEntire(line)) { "unknown statement: $line" }
        val (macro, argumentText, brace) = match.destructured
        // A trailing { is accepted only after a boundary macro.
        require(brace.isEmpty() || macro in BOUNDARIES) { "only a boundary opens '{': $line" }
        val arguments = splitArguments(argumentText)
        when {
            // ELEMENT must match the whole macro name, so SystemDb_Ext is an element while Node
            // falls through to the boundary set.
            ELEMENT.matches(macro) -> readElement(macro, arguments, changes)
            macro in BOUNDARIES -> readBoundary(macro, arguments, brace.isNotEmpty())
            macro in RELATIONS -> readRelation(macro, arguments, changes)
            macro == "UpdateElementStyle" -> updateElementStyle(arguments)
            macro == "UpdateRelStyle" -> updateRelStyle(arguments)
            macro == "SHOW_LEGEND" -> showLegend = true
            else -> throw IllegalArgumentException("unknown macro '$macro': $line")
        }
    }

    /** `(alias, label, [techn,] descr)`: techn only for containers and components. */
    private fun readElement(macro: String, arguments: Arguments, changes: MutableList<Change>) {
        val alias = requireNotNull(arguments.get(0, "alias")) { "$macro needs an alias" }
        val hasTechnology = macro.startsWith("Container") || macro.startsWith("Component")
        val technology = if (hasTechnology) arguments.get(2, "techn") else null
        val description = arguments.get(if (hasTechnology) 3 else 2, "descr")
        // Example: Container(api, "API", "Kotlin", "Serves data") gives "API\n[Kotlin]\nServes
        // data", while Person(u) gives just "u".
        val label = listOfNotNull(arguments.get(1, "label") ?: alias, technology?.let { "[$it]" }, description).joinToString("\n")
        val shape = when {
            macro.startsWith("Person") -> NodeShape.Person
            macro.startsWith("Component") -> NodeShape.Component
            else -> NodeShape.ShapeRect
        }
        // external is stored as the text "true" or "false".
        val attributes = mapOf("mermaid.c4.kind" to macro, "mermaid.c4.external" to macro.endsWith("_Ext").toString())
        val id = NodeId(alias)
        // Keeps any style already set by an earlier declaration or by UpdateElementStyle.
        val node = Node(id, NodeLabel.TextLabel(label), shape, nodes[id]?.style ?: NodeStyle(), attributes)
        // put returns null only the first time, so only a first declaration joins the innermost
        // open boundary; a redeclared element stays where it was and still emits NodeAdded.
        if (nodes.put(id, node) == null) openBoundaries.lastOrNull()?.nodeIds?.add(id)
        arguments.get(-1, "link")?.let { nodeLinks[id] = it }
        changes += Change.NodeAdded(node)
    }

    /** `(alias, label, type)`: the type names a plain `Boundary`; the other macros are their own type. */
    private fun readBoundary(macro: String, arguments: Arguments, opens: Boolean) {
        val alias = requireNotNull(arguments.get(0, "alias")) { "$macro needs an alias" }
        val id = NodeId(alias)
        // A repeated alias throws instead of replacing the boundary.
        require(id !in boundaries) { "boundary '$alias' is declared twice" }
        val type = if (macro == "Boundary") arguments.get(2, "type") ?: macro else macro
        val parent = openBoundaries.lastOrNull()
        // The type goes into the label as a __type: line above the name; a plain Boundary without
        // a type is given the type "Boundary".
        val boundary = BoundaryBuilder(id, "__type:$type\n${arguments.get(1, "label") ?: alias}", parent)
        boundaries[id] = boundary
        parent?.children?.add(boundary)
        arguments.get(-1, "link")?.let { boundaryLinks[id] = it }
        if (opens) openBoundaries.addLast(boundary) else pendingBoundary = boundary
    }

    /** `(from, to, label, [techn])`; the directed forms anchor both ends on facing sides. */
    private fun readRelation(macro: String, arguments: Arguments, changes: MutableList<Change>) {
        val from = NodeId(requireNotNull(arguments.get(0, "from")) { "$macro needs a source" })
        val to = NodeId(requireNotNull(arguments.get(1, "to")) { "$macro needs a target" })
        // Both ends must be elements already declared; boundary aliases are not in nodes and are
        // refused.
        for (end in listOf(from, to)) require(end in nodes) { "no element '${end.value}' declared before $macro" }
        // With neither label nor techn the label is empty text.
        val label = listOfNotNull(arguments.get(2, "label"), arguments.get(3, "techn")?.let { "[$it]" }).joinToString("\n")
        val arrow = when (macro) {
            "BiRel" -> ArrowKind.BOTH
            "Rel_Back" -> ArrowKind.START
            else -> ArrowKind.END
        }
        // Rel and BiRel get no anchors. Rel_U and Rel_Up both reduce to U, which puts the source
        // on T and the target on B; Rel_Back is excluded although it starts with Rel_.
        val sides = ANCHORS[macro.removePrefix("Rel_").take(1)].takeIf { macro.startsWith("Rel_") && macro != "Rel_Back" }
        val edge = Edge(from, to, NodeLabel.TextLabel(label), arrow = arrow, fromAnchor = sides?.first, toAnchor = sides?.second)
        // edges.size before the append is the new edge's index.
        arguments.get(-1, "link")?.let { edgeLinks[edges.size] = it }
        edges += edge
        changes += Change.EdgeAdded(edge)
    }

    /** `(alias, bgColor, fontColor, borderColor)` on an element or a boundary. */
    private fun updateElementStyle(arguments: Arguments) {
        val id = NodeId(requireNotNull(arguments.get(0, "elementName")) { "UpdateElementStyle needs an element" })
        // An unparsable colour throws, while an absent one stays null and keeps the old value.
        fun color(index: Int, name: String) = arguments.get(index, name)?.let { Rgb(requireNotNull(ColorParser.parse(it)) { "unknown colour '$it'" }.argb) }
        val fill = color(1, "bgColor")
        val text = color(2, "fontColor")
        val stroke = color(3, "borderColor")
        val node = nodes[id]
        val boundary = boundaries[id]
        // If an element and a boundary share the alias, both are restyled.
        require(node != null || boundary != null) { "no element '${id.value}' declared before UpdateElementStyle" }
        if (node != null) {
            val style = node.style
            nodes[id] = node.copy(style = style.copy(fill = fill ?: style.fill, stroke = stroke ?: style.stroke, textColor = text ?: style.textColor))
        }
        boundary?.let { it.style = it.style.copy(fill = fill ?: it.style.fill, stroke = stroke ?: it.style.stroke, textColor = text ?: it.style.textColor) }
    }

    /** `(from, to, textColor, lineColor, offsetX, offsetY)` on every relationship from one element to another. */
    private fun updateRelStyle(arguments: Arguments) {
        val from = NodeId(requireNotNull(arguments.get(0, "from")) { "UpdateRelStyle needs a source" })
        val to = NodeId(requireNotNull(arguments.get(1, "to")) { "UpdateRelStyle needs a target" })
        val textColor = arguments.get(2, "textColor")?.let { Rgb(requireNotNull(ColorParser.parse(it)) { "unknown colour '$it'" }.argb) }
        val lineColor = arguments.get(3, "lineColor")?.let { Rgb(requireNotNull(ColorParser.parse(it)) { "unknown colour '$it'" }.argb) }
        // A missing offset is 0, and text that is not a number throws.
        fun offset(index: Int, name: String) = arguments.get(index, name)?.let { requireNotNull(it.toFloatOrNull()) { "not a number: $it" } } ?: 0f
        val style = ThemeStyle(offset(4, "offsetX"), offset(5, "offsetY"), textColor)
        // Matches every edge with this exact direction; an edge from to back to from is not
        // touched.
        val indices = edges.indices.filter { edges[it].from == from && edges[it].to == to }
        require(indices.isNotEmpty()) { "no relationship from '${from.value}' to '${to.value}'" }
        for (index in indices) {
            // Replaces any earlier ThemeStyle as a whole, so a text colour set before is lost when
            // this call gives none; the line colour, by contrast, is written into the edge itself.
            edgeStyles[index] = style
            if (lineColor != null) edges[index] = edges[index].copy(style = edges[index].style.copy(stroke = lineColor))
        }
    }

    /** Splits at commas outside double quotes; `$name=value` arguments go by name, quotes are dropped. */
    private fun splitArguments(text: String): Arguments {
        val parts = mutableListOf<String>()
        val current = StringBuilder()
        var quoted = false
        for (char in text) {
            when {
                // Quotes only toggle the state and are never copied, so a comma inside quotes
                // stays part of its argument.
                char == '"' -> quoted = !quoted
                char == ',' && !quoted -> parts += current.toString().also { current.clear() }
                else -> current.append(char)
            }
        }
        require(!quoted) { "unclosed quote: $text" }
        // A blank text yields no arguments at all, while "a," yields a trailing empty part that
        // get treats as absent.
        if (text.isNotBlank()) parts += current.toString()
        val positional = mutableListOf<String>()
        val named = HashMap<String, String>()
        // Named parts are kept out of positional, so positions count only unnamed arguments:
        // Rel(a, b, $techn="Kotlin") has positional a and b and techn Kotlin.
        for (part in parts.map { it.trim() }) {
            val name = NAMED.matchEntire(part)
            if (name != null) named[name.groupValues[1]] = name.groupValues[2].trim() else positional += part
        }
        return Arguments(positional, named)
    }

    private companion object {
        val HEADERS = setOf("C4Context", "C4Container", "C4Component", "C4Dynamic", "C4Deployment")
        /** `Macro(arguments)`, optionally opening a boundary with `{`. */
        val CALL = Regex("""(\w+)\s*\((.*)\)\s*(\{)?""")
        /**
         * DOT_MATCHES_ALL lets a named value span any character, including line breaks.
         */
        val NAMED = Regex("""\$(\w+)\s*=(.*)""", RegexOption.DOT_MATCHES_ALL)
        val ELEMENT = Regex("""(Person|(System|Container|Component)(Db|Queue)?)(_Ext)?""")
        val BOUNDARIES = setOf("Boundary", "Enterprise_Boundary", "System_Boundary", "Container_Boundary", "Deployment_Node", "Node", "Node_L", "Node_R")
        /**
         * The long and short direction spellings sit side by side; readRelation reduces both to
         * the first letter.
         */
        val RELATIONS = setOf("Rel", "BiRel", "Rel_Back", "Rel_U", "Rel_Up", "Rel_D", "Rel_Down", "Rel_L", "Rel_Left", "Rel_R", "Rel_Right")
        /** The first letter of a directed relation's direction: the sides its source and target attach on. */
        val ANCHORS = mapOf("U" to ("T" to "B"), "D" to ("B" to "T"), "L" to ("L" to "R"), "R" to ("R" to "L"))
    }
}
