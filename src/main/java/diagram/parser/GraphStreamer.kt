/*
 * Reads a Mermaid ER diagram into nodes and edges. acceptLine passes each line to readLine, which
 * grows the shared nodes and edges and adds a change to the list it is given for each node or edge
 * it creates. The header must come first. After it, a line opening an entity block sets
 * openEntity, and each line then goes to readAttribute until a lone "}". Outside a block a line is
 * tried as a style, then a relationship, then an entity declaration.
 */
package diagram.parser

import batch.BatchItem
import batch.BatchResult
import batch.Change
import diagram.util.ColorParser
import ir.ArrowKind
import ir.Diagnostic
import ir.DiagramModel
import ir.Edge
import ir.EdgeKind
import ir.EdgeStyle
import ir.Node
import ir.NodeId
import ir.NodeLabel
import ir.Rgb
import parser.LineReader

/**
 * The Mermaid ER diagram parser, fed one source line at a time. Entities and relationships become
 * nodes and labelled edges; each attribute in an entity's block becomes a node of its own, joined
 * to the entity by an unlabelled edge. A line it cannot read becomes a diagnostic and the rest of
 * the diagram still draws.
 */
class GraphStreamer {
    private val nodes = LinkedHashMap<NodeId, Node>()
    private val edges = mutableListOf<Edge>()
    private val lineReader = LineReader()
    private var headerSeen = false
    /** The entity whose `{` block is open, if any. */
    private var openEntity: NodeId? = null

    fun acceptLine(items: List<BatchItem>): BatchResult = lineReader.read(items) { line, changes -> readLine(line, changes) }

    /**
     * toList copies both collections, so lines read later do not alter a model already returned.
     */
    fun snapshot(): DiagramModel = DiagramModel(nodes = nodes.values.toList(), edges = edges.toList())

    fun diagnosticsSnapshot(): List<Diagnostic> = lineReader.diagnostics.toList()

    private fun readLine(line: String, changes: MutableList<Change>) {
        // Any line other than exactly "erDiagram" throws and leaves headerSeen false, so the next
        // line is checked as the header again.
        if (!headerSeen) {
            require(line == "erDiagram") { "expected an erDiagram header: $line" }
            headerSeen = true
            return
        }
        val entity = openEntity
        // Inside a block every line but "}" must read as an attribute, so a relationship or style
        // line there throws.
        if (entity != null) {
            if (line == "}") openEntity = null else readAttribute(entity, line, changes)
            return
        }
        if (line.startsWith("style ")) return readStyle(line.removePrefix("style ").trim())
        RELATIONSHIP.matchEntire(line)?.let { match ->
            val (from, fromLabel, cardinality, link, to, toLabel, name) = match.destructured
            val dashed = link == ".."
            val edge = Edge(
                from = entity(from, fromLabel, changes),
                to = entity(to, toLabel, changes),
                label = NodeLabel.TextLabel("$cardinality ${unquote(name.trim())}".trim()),
                kind = if (dashed) EdgeKind.DOTTED else EdgeKind.SOLID,
                arrow = ArrowKind.NONE,
                style = if (dashed) EdgeStyle(dash = listOf(5f, 4f)) else EdgeStyle(),
            )
            edges += edge
            changes += Change.EdgeAdded(edge)
            return
        }
        // The third ENTITY group is the optional "{", so "ORDER {" opens a block and "ORDER" only
        // declares the entity.
        val declared = ENTITY.matchEntire(line) ?: throw IllegalArgumentException("cannot read this line: $line")
        val id = entity(declared.groupValues[1], declared.groupValues[2], changes)
        if (declared.groupValues[3].isNotEmpty()) openEntity = id
    }

    /** `type name [PK|FK|UK[, ...]] ["comment"]`. */
    private fun readAttribute(entity: NodeId, line: String, changes: MutableList<Change>) {
        val match = ATTRIBUTE.matchEntire(line) ?: throw IllegalArgumentException("cannot read this attribute: $line")
        val (type, name, keys, comment) = match.destructured
        // An attribute id is "ENTITY.name". A name repeated within one entity replaces that node
        // but adds no second edge or change.
        val id = NodeId("${entity.value}.$name")
        val attributes = buildMap {
            put("mermaid.er.kind", "attribute")
            put("mermaid.er.attribute.type", type)
            if (keys.isNotEmpty()) put("mermaid.er.attribute.flags", keys.split(',').joinToString(",") { it.trim() })
            if (comment.isNotEmpty()) put("mermaid.er.attribute.comment", comment)
        }
        val node = Node(id, NodeLabel.TextLabel("$name: $type"), attributes = attributes)
        val known = nodes.put(id, node) != null
        if (known) return
        changes += Change.NodeAdded(node)
        val edge = Edge(entity, id, arrow = ArrowKind.NONE)
        edges += edge
        changes += Change.EdgeAdded(edge)
    }

    /** `NAME fill:#f9f,stroke:#333,stroke-width:2px,color:#000`. */
    private fun readStyle(text: String) {
        val name = text.substringBefore(' ')
        // The length test requires text after the name, as in "ORDER fill:#f9f".
        require(name.isNotEmpty() && text.length > name.length) { "style needs an entity and styles" }
        val id = NodeId(name)
        // A style must follow the entity's declaration, or it throws.
        var style = requireNotNull(nodes[id]) { "style names an unknown entity: $name" }.style
        text.substringAfter(' ').split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { entry ->
            val key = entry.substringBefore(':').trim()
            val value = entry.substringAfter(':', "").trim()
            require(value.isNotEmpty()) { "style entry without a value: $entry" }
            // Keys other than these four are skipped, though each entry still needs a value after
            // ':'.
            style = when (key) {
                "fill" -> style.copy(fill = readColor(value))
                "stroke" -> style.copy(stroke = readColor(value))
                "color" -> style.copy(textColor = readColor(value))
                "stroke-width" -> style.copy(strokeWidth = requireNotNull(value.removeSuffix("px").toFloatOrNull()) { "not a width: $value" })
                else -> style
            }
        }
        // The restyled node is stored without a change entry; only snapshot shows it.
        nodes[id] = nodes.getValue(id).copy(style = style)
    }

    /** The entity named [name], added on its first mention; an alias, when given, becomes its label. */
    private fun entity(name: String, alias: String, changes: MutableList<Change>): NodeId {
        val id = NodeId(name)
        val existing = nodes[id]
        if (existing == null) {
            val node = Node(id, NodeLabel.TextLabel(alias.ifEmpty { name }))
            nodes[id] = node
            changes += Change.NodeAdded(node)
        } else if (alias.isNotEmpty()) {
            nodes[id] = existing.copy(label = NodeLabel.TextLabel(alias))
        }
        return id
    }

    private fun readColor(value: String): Rgb =
        Rgb(requireNotNull(ColorParser.parse(value)) { "not a colour: $value" }.argb)

    private fun unquote(text: String): String =
        if (text.length >= 2 && text.startsWith("\"") && text.endsWith("\"")) text.substring(1, text.length - 1) else text

    private companion object {
        /**
         * NAME brings two groups, the name and its optional quoted alias, which is why
         * RELATIONSHIP destructures to seven values.
         */
        const val NAME = """([A-Za-z_][\w-]*)(?:\["([^"]*)"])?"""
        val ENTITY = Regex("""$NAME\s*(\{)?""")
        val RELATIONSHIP = Regex("""$NAME\s*((?:\|o|\|\||}o|}\|)(--|\.\.)(?:o\||\|\||o\{|\|\{))\s*$NAME\s*(?::\s*(.*))?""")
        /**
         * Groups are the type, the name, keys such as "PK, FK", and an optional quoted comment;
         * keys and comment are empty when absent.
         */
        val ATTRIBUTE = Regex("""(\S+)\s+([\w-]+)(?:\s+((?:PK|FK|UK)(?:\s*,\s*(?:PK|FK|UK))*))?(?:\s+"([^"]*)")?""")
    }
}
