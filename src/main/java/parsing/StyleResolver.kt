/*
 * LineReader hands each trimmed line to readLine, which tries its cases in a fixed order: a
 * pending note, an open skinparam or style block, blanks and comments, skinparam or style starts,
 * direction, `}`, notes, and finally element declarations or arrows. The open stack of scopes
 * decides which cluster a new node or cluster joins, and the parent and port-host attributes it
 * gets. Style text goes through SkinparamReader into one shared attribute map, and styleKey turns
 * it into keys. finish(true) closes a pending note and any open blocks, and diagram() builds a
 * model from the current state whenever it is called.
 */
package parsing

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
import ir.NodeShape
import ir.PortDirection

/**
 * The PlantUML component and deployment diagram parser, fed one body line at a time
 * (`@startuml`/`@enduml` are read by the engine). Components, interfaces, ports, actors, artifacts,
 * queues, databases, storages, containers, notes and arrows build the graph; `skinparam` lines and
 * `<style>` blocks fill the diagram's style attributes. Every key is written under
 * `plantuml.<kind>.`. A line it cannot read becomes a diagnostic.
 */
class StyleResolver(private val kind: String = "component") {
    /**
     * Node attribute keys carry the kind, so a parser made with another kind writes its own keys.
     */
    private val kindKey = "plantuml.$kind.kind"
    private val portHostKey = "plantuml.$kind.portHost"
    private val portDirKey = "plantuml.$kind.portDir"
    private val parentKey = "plantuml.$kind.parent"
    private val noteTargetKey = "plantuml.$kind.note.target"
    private val notePlacementKey = "plantuml.$kind.note.placement"
    /**
     * Insertion-ordered, so nodes come out in first-declaration order; a redeclared id keeps its
     * place but takes the new node.
     */
    private val nodes = LinkedHashMap<NodeId, Node>()
    private val edges = mutableListOf<Edge>()
    private val lines = LineReader()
    /**
     * Diagram-wide style attributes written only by the skinparam reader, apart from each node's
     * own attribute map.
     */
    private val attributes = LinkedHashMap<String, String>()
    /**
     * Skinparam lines also accept a `color` property, which the style-block table lacks;
     * styleSyntax stays at its default here.
     */
    private val styles = SkinparamReader(
        attributes, SCOPES, SkinparamReader.SKINPARAM_PROPERTIES + ("color" to "color"), SkinparamReader.STYLE_PROPERTIES, key = ::styleKey,
    )
    /**
     * Root clusters only; nested ones are reached through their parent's children.
     */
    private val topClusters = mutableListOf<ClusterBuilder>()
    /**
     * Open `{` bodies, innermost last; `}` pops one and finish clears them.
     */
    private val open = ArrayDeque<Scope>()
    private var direction = PortDirection.TopToBottom
    /**
     * Counts targeted notes for their generated ids: the first becomes `__note_1`. It is never
     * reset.
     */
    private var noteCount = 0

    /** A pending multi-line note, until `end note`. */
    private var note: PendingNote? = null
    /**
     * Mutable while lines arrive; build makes the Cluster tree recursively on each call.
     */
    private class ClusterBuilder(val id: NodeId, val label: String) {
        val nodeIds = mutableListOf<NodeId>()
        val children = mutableListOf<ClusterBuilder>()

        fun build(): Cluster = Cluster(id, NodeLabel.TextLabel(label), nodeIds.toList(), children.map { it.build() })
    }

    /** An open `{ }` body: a container cluster, or a component whose body holds ports. */
    private class Scope(val cluster: ClusterBuilder, val host: NodeId?)

    private class PendingNote(val id: NodeId, val target: NodeId?, val placement: String, val lines: MutableList<String>)

    fun parse(line: String): BatchResult = lines.read(line, ::readLine)

    /** The end of the text when [isFinal]: anything still open is closed, with a diagnostic. */
    fun finish(isFinal: Boolean): BatchResult = lines.end { changes ->
        if (isFinal) {
            // A note still waiting for its end is reported, then still added with the lines
            // gathered so far.
            note?.let { pending ->
                lines.report("note without 'end note'", changes)
                finishNote(pending, changes)
            }
            // Unclosed bodies give one diagnostic in all, and their clusters stay in the tree.
            if (open.isNotEmpty()) lines.report("'{' without a closing '}'", changes)
            open.clear()
            // An open skinparam or style block just ends, without a diagnostic.
            styles.close()
        }
    }

    fun diagram(): DiagramModel = DiagramModel(
        nodes = nodes.values.toList(),
        edges = edges.toList(),
        clusters = topClusters.map { it.build() },
        config = GraphConfig(direction = direction, attributes = attributes.toMap()),
    )

    fun diagnosticsSnapshot(): List<Diagnostic> = lines.diagnostics()

    private fun readLine(text: String, changes: MutableList<Change>) {
        // This runs first, so while a note is pending every line (blank, comment or `}`) becomes
        // note text until `end note` or `endnote`.
        note?.let { pending ->
            if (text.equals("end note", ignoreCase = true) || text.equals("endnote", ignoreCase = true)) {
                finishNote(pending, changes)
            } else {
                pending.lines += text
            }
            return
        }
        // This comes before the blank and `}` checks, so a block's own braces and lines never
        // reach the general handlers.
        if (styles.readOpen(text)) return
        // A line starting with `'` is a PlantUML comment.
        if (text.isEmpty() || text.startsWith("'")) return
        val lower = text.lowercase()
        if (styles.readStart(text, lower)) return
        when {
            lower == "left to right direction" -> direction = PortDirection.LeftToRight
            lower == "top to bottom direction" -> direction = PortDirection.TopToBottom
            text == "}" -> {
                // A stray `}` throws, which LineReader turns into a diagnostic for this line.
                require(open.isNotEmpty()) { "'}' without an open '{'" }
                open.removeLast()
            }
            lower.startsWith("note ") -> readNote(text, changes)
            else -> readElementOrArrow(text, changes)
        }
    }

    private fun readElementOrArrow(text: String, changes: MutableList<Change>) {
        // Each pattern must match the whole line; the order is keyword declaration, `[name]`
        // component, `()` interface, then arrow, and a line that matches none throws.
        DECLARATION.matchEntire(text)?.let { match ->
            val keyword = match.groupValues[1].lowercase()
            val (name, alias) = nameAndAlias(match.groupValues[2].trim())
            val hasBody = match.groupValues[3].isNotEmpty()
            return declare(keyword, name, alias, hasBody, changes)
        }
        BRACKET.matchEntire(text)?.let { match ->
            val (name, alias) = nameAndAlias("[${match.groupValues[1]}]${match.groupValues[2]}")
            return declare("component", name, alias, match.groupValues[3].isNotEmpty(), changes)
        }
        INTERFACE_SHORT.matchEntire(text)?.let { match ->
            val (name, alias) = nameAndAlias(match.groupValues[1].trim())
            return declare("interface", name, alias, false, changes)
        }
        val arrow = ARROW.matchEntire(text) ?: throw IllegalArgumentException("cannot read this line: $text")
        // An end not seen before is declared on the spot, in the current open body, so one arrow
        // can add both of its nodes.
        val from = endpoint(arrow.groupValues[1], changes)
        val to = endpoint(arrow.groupValues[3], changes)
        val shaft = arrow.groupValues[2]
        // Arrowheads come from the shaft: `<-->` is BOTH, `<..` START, `-->` END, `--` NONE; a
        // direction word such as `-left->` is matched but not used.
        val ends = when {
            shaft.startsWith("<") && shaft.endsWith(">") -> ArrowKind.BOTH
            shaft.startsWith("<") -> ArrowKind.START
            shaft.endsWith(">") -> ArrowKind.END
            else -> ArrowKind.NONE
        }
        // Any dot in the shaft makes the line dashed, so `..>` is dashed and `-->` is solid.
        val style = if ('.' in shaft) EdgeStyle(dash = listOf(6f, 4f)) else EdgeStyle()
        val label = arrow.groupValues[4].trim().ifEmpty { null }?.let { NodeLabel.TextLabel(display(it)) }
        addEdge(Edge(from, to, label, arrow = ends, style = style), changes)
    }

    /** `"Long name" as id`, `name as id`, `[name] as id`, or a plain name used as its own id. */
    private fun nameAndAlias(text: String): Pair<String, String> {
        // The text is split at the first ` as `: `"Api gw" as gw` gives name `Api gw` and id `gw`.
        val parts = text.split(Regex("\\s+as\\s+"), limit = 2)
        val name = unwrap(parts[0].trim())
        require(name.isNotEmpty()) { "missing element name" }
        return name to (parts.getOrNull(1)?.let { unwrap(it.trim()) } ?: name)
    }

    /** Shown text: PlantUML writes a line break inside a label as `\n`. */
    private fun display(text: String): String = text.replace("\\n", "\n")

    /**
     * For `() "Api"`: no surrounding quote or bracket yet, `()` is removed, then trimming and
     * unquoting give `Api`.
     */
    private fun unwrap(text: String): String = text.removeSurrounding("\"").removeSurrounding("[", "]").removePrefix("()").trim().removeSurrounding("\"")

    private fun declare(keyword: String, name: String, alias: String, hasBody: Boolean, changes: MutableList<Change>) {
        val id = NodeId(alias)
        val scope = open.lastOrNull()
        // A container keyword with `{` becomes a cluster only, with no node; without `{` it falls
        // through and becomes an ordinary node.
        if (keyword in CONTAINERS && hasBody) {
            val cluster = ClusterBuilder(id, "$keyword\n$name")
            (scope?.cluster?.children ?: topClusters) += cluster
            // A null host means a port declared directly inside a container is rejected.
            open.addLast(Scope(cluster, null))
            return
        }
        val attributes = linkedMapOf(kindKey to (if (keyword.startsWith("port")) "port" else keyword))
        if (keyword.startsWith("port")) {
            // A port needs the innermost open body to belong to a component, and that component's
            // id is recorded as the host.
            val host = requireNotNull(scope?.host) { "$keyword '$name' outside a component body" }
            attributes[portHostKey] = host.value
            if (keyword == "portin") attributes[portDirKey] = "in"
            if (keyword == "portout") attributes[portDirKey] = "out"
        }
        // For a port this parent is the component's `__cluster` id, not the component's own id.
        scope?.let { attributes[parentKey] = it.cluster.id.value }
        val shape = when (keyword) {
            "interface" -> NodeShape.ShapeCircle
            "package", "folder" -> NodeShape.Folder
            "database", "queue", "storage" -> NodeShape.Cylinder
            "artifact" -> NodeShape.Document
            "cloud" -> NodeShape.Cloud
            else -> NodeShape.ShapeRect
        }
        addNode(Node(id, NodeLabel.TextLabel(display(name)), shape, attributes = attributes), changes)
        // `component api {` adds node `api` to the enclosing scope, then opens cluster
        // `api__cluster` with host `api`, so the node sits outside its own cluster.
        if (hasBody) {
            // This check comes after addNode, so a rejected body still leaves the node in place.
            require(keyword == "component") { "only a component or a container takes a '{' body" }
            val cluster = ClusterBuilder(NodeId(alias + CLUSTER_SUFFIX), "component\n$name")
            (scope?.cluster?.children ?: topClusters) += cluster
            open.addLast(Scope(cluster, id))
        }
    }

    private fun addNode(node: Node, changes: MutableList<Change>) {
        // A redeclaration replaces the node but emits no change and keeps the cluster it first
        // joined.
        if (node.id in nodes) {
            nodes[node.id] = node
            return
        }
        nodes[node.id] = node
        open.lastOrNull()?.cluster?.nodeIds?.add(node.id)
        changes += Change.NodeAdded(node)
    }

    private fun addEdge(edge: Edge, changes: MutableList<Change>) {
        // Edges are not deduplicated; a repeated arrow is stored twice.
        edges += edge
        changes += Change.EdgeAdded(edge)
    }

    /** An arrow end: a known element or container, or a component made on first use. */
    private fun endpoint(text: String, changes: MutableList<Change>): NodeId {
        val interfaceEnd = text.trim().startsWith("()")
        val name = unwrap(text.trim())
        val id = NodeId(name)
        // A container id counts as known, so an arrow can end at a cluster without a node being
        // made; the search covers the whole tree.
        if (id !in nodes && !isContainer(id, topClusters)) {
            declare(if (interfaceEnd) "interface" else "component", name, name, false, changes)
        }
        return id
    }

    private fun isContainer(id: NodeId, clusters: List<ClusterBuilder>): Boolean =
        clusters.any { it.id == id || isContainer(id, it.children) }

    /** `note left of X : text`, `note right of X` ... `end note`, or `note "text" as N`. */
    private fun readNote(text: String, changes: MutableList<Change>) {
        // A floating note has no target, placement, edge or number, and joins the current body
        // like any node.
        val floating = FLOATING_NOTE.matchEntire(text)
        if (floating != null) {
            val id = NodeId(floating.groupValues[2])
            addNode(Node(id, NodeLabel.TextLabel(display(floating.groupValues[1])), attributes = mapOf(kindKey to "note")), changes)
            return
        }
        val match = requireNotNull(TARGETED_NOTE.matchEntire(text)) { "cannot read this note: $text" }
        val target = NodeId(unwrap(match.groupValues[2]))
        // The placement is kept lowercased: left, right, top or bottom.
        val pending = PendingNote(NodeId("${NOTE_PREFIX}${++noteCount}"), target, match.groupValues[1].lowercase(), mutableListOf())
        val body = match.groupValues[3]
        // Text after the colon completes the note at once; otherwise it waits in note until its
        // end line.
        if (body.isNotEmpty()) {
            pending.lines += body.trim()
            finishNote(pending, changes)
        } else {
            note = pending
        }
    }

    private fun finishNote(pending: PendingNote, changes: MutableList<Change>) {
        // This is cleared first, so the line after the end is read normally.
        note = null
        val attributes = linkedMapOf(kindKey to "note", notePlacementKey to pending.placement)
        pending.target?.let { attributes[noteTargetKey] = it.value }
        addNode(Node(pending.id, NodeLabel.TextLabel(display(pending.lines.joinToString("\n"))), attributes = attributes), changes)
        // The note is tied to its target by a dashed edge with no arrowheads, going from the note
        // to the target.
        pending.target?.let { addEdge(Edge(pending.id, it, arrow = ArrowKind.NONE, style = EdgeStyle(dash = listOf(6f, 4f))), changes) }
    }

    /**
     * `skinparam componentBackgroundColor #ddd` gives scope component, property backgroundcolor
     * and field fill, so the key is `plantuml.component.style.component.fill`; any known property
     * of the arrow scope goes to the single edge colour key.
     */
    private fun styleKey(scope: String, property: String, known: Map<String, String>): String {
        val field = requireNotNull(known[property]) { "unknown style property: $property" }
        return if (scope == "arrow") "plantuml.$kind.style.edge.color" else "plantuml.$kind.style.$scope.$field"
    }

    companion object {
        /** The element scopes whose style a skinparam or style rule can set. */
        val SCOPES = setOf(
            "component", "interface", "port", "database", "queue", "note",
            "package", "rectangle", "frame", "cloud", "node", "arrow",
            "actor", "artifact", "storage",
        )

        /**
         * These build the same keys styleKey writes for those fields, so that code reading the
         * attributes can find them; kind must match the parser's.
         */
        fun fontSizeKey(scope: String, kind: String = "component"): String = "plantuml.$kind.style.$scope.fontSize"

        fun fontNameKey(scope: String, kind: String = "component"): String = "plantuml.$kind.style.$scope.fontName"

        fun lineThicknessKey(scope: String, kind: String = "component"): String = "plantuml.$kind.style.$scope.lineThickness"

        fun shadowingKey(scope: String, kind: String = "component"): String = "plantuml.$kind.style.$scope.shadowing"

        private const val NOTE_PREFIX = "__note_"
        private const val CLUSTER_SUFFIX = "__cluster"

        /**
         * With `{` these open a cluster; without it they are plain nodes.
         */
        private val CONTAINERS = setOf("package", "frame", "node", "cloud", "rectangle", "folder")

        /**
         * A name is quoted text, bracketed text, or a run of word characters and dots.
         */
        private const val NAME = """(?:"[^"]+"|\[[^\]]+]|[\w.]+)"""
        private val DECLARATION = Regex(
            """(component|interface|port|portin|portout|queue|database|package|frame|node|cloud|rectangle|folder|actor|artifact|storage)\s+($NAME(?:\s+as\s+$NAME)?)\s*(\{?)""",
            RegexOption.IGNORE_CASE,
        )
        private val BRACKET = Regex("""\[([^\]]+)](\s+as\s+$NAME)?\s*(\{?)""")
        private val INTERFACE_SHORT = Regex("""\(\)\s*($NAME(?:\s+as\s+$NAME)?)""")
        /**
         * Groups are the source (optionally `()`), the shaft, the target and the label: `[A]
         * -left-> B : uses` gives `[A]`, `-left->`, `B` and `uses`.
         */
        private val ARROW = Regex("""(\(\)\s*$NAME|$NAME)\s*(<?[-.]+(?:(?:left|right|up|down)[-.]+)?>?)\s*(\(\)\s*$NAME|$NAME)\s*(?::\s*(.*))?""")
        /**
         * Groups are the placement, the target name and the optional inline text after a colon.
         */
        private val TARGETED_NOTE = Regex("""note\s+(left|right|top|bottom)\s+of\s+($NAME)\s*(?::\s*(.*))?""", RegexOption.IGNORE_CASE)
        /**
         * Groups are the quoted text and the id it is given.
         */
        private val FLOATING_NOTE = Regex("""note\s+"([^"]+)"\s+as\s+(\w+)""", RegexOption.IGNORE_CASE)
    }
}
