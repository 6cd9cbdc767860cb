/*
 * textBlock passes each line through lines to readLine. readLine offers the line, in order, to a
 * pending note, an open card body and an open style block, and only then to the statement forms.
 * Cards, implicit link ends and notes all go through addNode, which merges a repeated id and files
 * a new node under the innermost open frame. open tracks frame nesting and topClusters keeps the
 * roots. model() copies the current state at any time, and booleanBlock(true) belongs last so that
 * unclosed notes, cards and frames are reported and cleared.
 */
package app.skin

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
import parsing.SkinparamReader

/**
 * The PlantUML object diagram parser, fed one body line at a time (`@startuml`/`@enduml` are read
 * by the engine). `object`, `map` and `json` cards with their members, links, notes and nested
 * `package`/`namespace` frames build the graph; `skinparam` lines and `<style>` blocks fill the
 * diagram's style attributes under `plantuml.object.style.`. A line it cannot read becomes a
 * diagnostic.
 */
class SkinParams {
    /**
     * Insertion order fixes node order in model(), and writing an existing key again replaces the
     * node but keeps its first position.
     */
    private val nodes = LinkedHashMap<NodeId, Node>()
    private val edges = mutableListOf<Edge>()
    private val lines = LineReader()
    /**
     * Passed to styles, which fills it through styleKey, and copied into GraphConfig by model().
     */
    private val attributes = LinkedHashMap<String, String>()
    /**
     * Adds a "color" entry to the skinparam property map; styleKey rejects any property missing
     * from the map it is given.
     */
    private val styles = SkinparamReader(
        attributes, SCOPES, SkinparamReader.SKINPARAM_PROPERTIES + ("color" to "color"), SkinparamReader.STYLE_PROPERTIES, key = ::styleKey,
    )
    private val topClusters = mutableListOf<ClusterBuilder>()
    /**
     * The stack of open package/namespace frames, with the innermost last; each frame stays
     * reachable from topClusters after it is popped.
     */
    private val open = ArrayDeque<ClusterBuilder>()
    /** Floating notes by the alias the source gives them. */
    private val noteAliases = HashMap<String, NodeId>()
    private var direction = PortDirection.TopToBottom
    /**
     * Numbers targeted notes so that the first one is __note_1; floating notes take their id from
     * their alias instead.
     */
    private var noteCount = 0

    /** The card whose `{ }` body is open, and for a json card the depth of its braces. */
    private var card: NodeId? = null
    /**
     * Set to 1 when any card opens, but only a json body reads it, as the net count of braces
     * still open.
     */
    private var jsonDepth = 0
    /** A pending multi-line note, until `end note`. */
    private var note: PendingNote? = null

    private class ClusterBuilder(val id: NodeId, val label: String) {
        val nodeIds = mutableListOf<NodeId>()
        val children = mutableListOf<ClusterBuilder>()

        fun build(): Cluster = Cluster(id, NodeLabel.TextLabel(label), nodeIds.toList(), children.map { it.build() })
    }

    private class PendingNote(val id: NodeId, val target: NodeId, val placement: String, val lines: MutableList<String>)

    fun textBlock(text: String): BatchResult = lines.read(text, ::readLine)

    /** The end of the text: anything still open is closed, with a diagnostic. */
    fun booleanBlock(isFinal: Boolean): BatchResult = lines.end { changes ->
        if (isFinal) {
            // A note left open at the end is reported and then still finished, so its text and its
            // link to the target are kept.
            note?.let { pending ->
                lines.report("note without 'end note'", changes)
                finishNote(pending, changes)
            }
            // One diagnostic covers both an open card and open frames; clearing open drops only
            // the stack, not the frames already built.
            if (card != null || open.isNotEmpty()) lines.report("'{' without a closing '}'", changes)
            card = null
            open.clear()
            styles.close()
        }
    }

    fun model(): DiagramModel = DiagramModel(
        nodes = nodes.values.toList(),
        edges = edges.toList(),
        clusters = topClusters.map { it.build() },
        config = GraphConfig(direction = direction, attributes = attributes.toMap()),
    )

    fun diagnostics(): List<Diagnostic> = lines.diagnostics()

    private fun readLine(text: String, changes: MutableList<Change>) {
        // A pending note takes every line until its end marker, so lines such as } or note inside
        // it become note text and are not parsed as statements.
        note?.let { pending ->
            if (text.equals("end note", ignoreCase = true) || text.equals("endnote", ignoreCase = true)) {
                finishNote(pending, changes)
            } else {
                pending.lines += text
            }
            return
        }
        card?.let { id -> return readBodyLine(id, text) }
        // The open style block sees the line before blank lines and ' comments are skipped.
        if (styles.readOpen(text)) return
        if (text.isEmpty() || text.startsWith("'")) return
        val lower = text.lowercase()
        if (styles.readStart(text, lower)) return
        when {
            lower == "left to right direction" -> direction = PortDirection.LeftToRight
            lower == "top to bottom direction" -> direction = PortDirection.TopToBottom
            // Closes the innermost frame, and a stray } throws.
            text == "}" -> {
                require(open.isNotEmpty()) { "'}' without an open '{'" }
                open.removeLast()
            }
            // The trailing space means a bare "note" line falls through to readElement.
            lower.startsWith("note ") -> readNote(text, changes)
            else -> readElement(text, changes)
        }
    }

    /**
     * The patterns are tried in order: card, frame, link, then member. For example, "a --> b :
     * uses" is read as a link, while "a : 5" matches only the member pattern.
     */
    private fun readElement(text: String, changes: MutableList<Change>) {
        CARD.matchEntire(text)?.let { match ->
            val kind = match.groupValues[1].lowercase()
            val (name, alias) = nameAndAlias(match.groupValues[2])
            // Declaring a card again reaches addNode's merge, so its kind can change while its
            // earlier members are kept.
            addNode(Node(NodeId(alias), NodeLabel.TextLabel(name), attributes = mapOf(KIND to kind)), changes)
            // A trailing { opens the body, so the following lines go to readBodyLine until the
            // card closes.
            if (match.groupValues[3].isNotEmpty()) {
                card = NodeId(alias)
                jsonDepth = 1
            }
            return
        }
        CONTAINER.matchEntire(text)?.let { match ->
            val keyword = match.groupValues[1].lowercase()
            val (name, alias) = nameAndAlias(match.groupValues[2])
            val cluster = ClusterBuilder(NodeId(alias), "$keyword\n$name")
            (open.lastOrNull()?.children ?: topClusters) += cluster
            open.addLast(cluster)
            return
        }
        LINK.matchEntire(text)?.let { link ->
            val from = endpoint(link.groupValues[1], changes)
            val to = endpoint(link.groupValues[3], changes)
            val shaft = link.groupValues[2]
            // The ends come from the shaft's outer characters: <--> gives BOTH, <-- gives START,
            // --> gives END and -- gives NONE; a direction word such as -up-> changes nothing
            // here.
            val ends = when {
                shaft.startsWith("<") && shaft.endsWith(">") -> ArrowKind.BOTH
                shaft.startsWith("<") -> ArrowKind.START
                shaft.endsWith(">") -> ArrowKind.END
                else -> ArrowKind.NONE
            }
            // Any dot dashes the line, so ..> is a dashed END arrow with 6 on and 4 off.
            val style = if ('.' in shaft) EdgeStyle(dash = listOf(6f, 4f)) else EdgeStyle()
            val label = link.groupValues[4].trim().ifEmpty { null }?.let { NodeLabel.TextLabel(it) }
            edges += Edge(from, to, label, arrow = ends, style = style).also { changes += Change.EdgeAdded(it) }
            return
        }
        // A line that matches none of the patterns throws here, and its message names the line.
        val member = requireNotNull(MEMBER.matchEntire(text)) { "cannot read this line: $text" }
        // The owner is resolved with endpoint, so "x : 1" creates object x if it is not yet known.
        addMember(endpoint(member.groupValues[1], changes), member.groupValues[2].trim())
    }

    /** A member line of an open card; `}` closes it (for json, the brace that ends its body). */
    private fun readBodyLine(id: NodeId, text: String) {
        val kind = nodes[id]?.attributes?.get(KIND)
        if (kind == "json") {
            // Adds the line's net braces, so a line ending in "{" goes one deeper and "}" comes
            // one back.
            jsonDepth += text.count { it == '{' } - text.count { it == '}' }
            if (jsonDepth <= 0) {
                card = null
                // The closing line loses its last character, so "a: 1 }" keeps "a: 1" as a member
                // while a lone } adds nothing.
                text.dropLast(1).trim().takeIf { it.isNotEmpty() }?.let { addMember(id, it) }
            } else if (text.isNotEmpty()) {
                addMember(id, text)
            }
            return
        }
        when {
            text == "}" -> card = null
            text.isEmpty() || text.startsWith("'") -> Unit
            kind == "map" -> {
                // The lazy match splits at the first =>, and both sides are trimmed, so "k=>v" is
                // stored as "k => v".
                val entry = requireNotNull(MAP_ENTRY.matchEntire(text)) { "a map line is 'key => value': $text" }
                addMember(id, "${entry.groupValues[1].trim()} => ${entry.groupValues[2].trim()}")
            }
            else -> addMember(id, text)
        }
    }

    private fun addMember(id: NodeId, member: String) {
        val node = nodes.getValue(id)
        // All members live in one attribute, joined by newlines in the order they were read; both
        // callers pass an id that was added before.
        val members = node.attributes[MEMBERS]?.let { "$it\n$member" } ?: member
        nodes[id] = node.copy(attributes = node.attributes + (MEMBERS to members))
    }

    /** `"Long name" as id`, `name as id`, or a plain name used as its own id. */
    private fun nameAndAlias(text: String): Pair<String, String> {
        // The split on " as " is case-sensitive and limited to two parts, so "\"Long name\" as L"
        // gives name Long name with alias L, and "User" uses User for both.
        val parts = text.trim().split(Regex("\\s+as\\s+"), limit = 2)
        val name = parts[0].trim().removeSurrounding("\"")
        require(name.isNotEmpty()) { "missing element name" }
        return name to (parts.getOrNull(1)?.trim()?.removeSurrounding("\"") ?: name)
    }

    /**
     * The default owner is the innermost open frame at the time of the call; finishNote passes an
     * owner of its own.
     */
    private fun addNode(node: Node, changes: MutableList<Change>, owner: ClusterBuilder? = open.lastOrNull()) {
        if (node.id in nodes) {
            // On a repeat id, the new node's label replaces the old one and the attributes are
            // merged with the new values winning; frame membership is unchanged and no NodeAdded
            // is emitted.
            nodes[node.id] = node.copy(attributes = nodes.getValue(node.id).attributes + node.attributes)
            return
        }
        nodes[node.id] = node
        owner?.nodeIds?.add(node.id)
        changes += Change.NodeAdded(node)
    }

    /** A link end or member owner: a known card or floating note, or an object made on first use. */
    private fun endpoint(text: String, changes: MutableList<Change>): NodeId {
        val name = text.trim().removeSurrounding("\"")
        // Note aliases are checked first, so a link to N reaches the __note_N node of a floating
        // note with alias N.
        noteAliases[name]?.let { return it }
        val id = NodeId(name)
        if (id !in nodes) addNode(Node(id, NodeLabel.TextLabel(name), attributes = mapOf(KIND to "object")), changes)
        return id
    }

    /** `note left of X : text`, `note right of X` ... `end note`, or `note "text" as N`. */
    private fun readNote(text: String, changes: MutableList<Change>) {
        // For example, note "Hi" as N1 becomes node __note_N1 with no edge, filed under the
        // current frame.
        FLOATING_NOTE.matchEntire(text)?.let { floating ->
            val id = NodeId(NOTE_PREFIX + floating.groupValues[2])
            noteAliases[floating.groupValues[2]] = id
            addNode(Node(id, NodeLabel.TextLabel(floating.groupValues[1]), attributes = mapOf(KIND to "note")), changes)
            return
        }
        val match = requireNotNull(TARGETED_NOTE.matchEntire(text)) { "cannot read this note: $text" }
        val target = endpoint(match.groupValues[2], changes)
        val pending = PendingNote(NodeId("$NOTE_PREFIX${++noteCount}"), target, match.groupValues[1].lowercase(), mutableListOf())
        val body = match.groupValues[3]
        // Text after the colon makes a one-line note that is finished at once; without it, later
        // lines collect until end note.
        if (body.isNotEmpty()) {
            pending.lines += body.trim()
            finishNote(pending, changes)
        } else {
            note = pending
        }
    }

    private fun finishNote(pending: PendingNote, changes: MutableList<Change>) {
        note = null
        val attributes = mapOf(KIND to "note", NOTE_TARGET to pending.target.value, NOTE_PLACEMENT to pending.placement)
        // A note sits in its target's frame, so that frame encloses it beside its target.
        val owner = clusterOf(pending.target, topClusters) ?: open.lastOrNull()
        // The target's frame is searched through every level from topClusters, so a note joins
        // that frame even when the frame is already closed.
        addNode(Node(pending.id, NodeLabel.TextLabel(pending.lines.joinToString("\n")), attributes = attributes), changes, owner)
        // Each targeted note is joined to its target by an undirected dashed edge.
        edges += Edge(pending.id, pending.target, arrow = ArrowKind.NONE, style = EdgeStyle(dash = listOf(6f, 4f)))
            .also { changes += Change.EdgeAdded(it) }
    }

    /**
     * Depth first, a frame's own nodes are checked before its children's, and the first frame
     * found in order wins.
     */
    private fun clusterOf(id: NodeId, clusters: List<ClusterBuilder>): ClusterBuilder? =
        clusters.firstNotNullOfOrNull { if (id in it.nodeIds) it else clusterOf(id, it.children) }

    private fun styleKey(scope: String, property: String, known: Map<String, String>): String {
        val field = requireNotNull(known[property]) { "unknown style property: $property" }
        // For arrow, color and stroke both go to one edge key, so "arrow" with property color
        // becomes plantuml.object.style.edge.color, while "note" with color becomes
        // plantuml.object.style.note.color.
        return if (scope == "arrow" && field in setOf("color", "stroke")) "$STYLE.edge.color" else "$STYLE.$scope.$field"
    }

    companion object {
        /** The scopes whose style a skinparam or style rule can set. */
        val SCOPES = setOf("object", "map", "json", "note", "package", "namespace", "arrow")

        fun fontSizeKey(scope: String): String = "$STYLE.$scope.fontSize"

        fun fontNameKey(scope: String): String = "$STYLE.$scope.fontName"

        fun lineThicknessKey(scope: String): String = "$STYLE.$scope.lineThickness"

        fun shadowingKey(scope: String): String = "$STYLE.$scope.shadowing"

        private const val STYLE = "plantuml.object.style"
        private const val KIND = "plantuml.object.kind"
        private const val MEMBERS = "plantuml.object.members"
        private const val NOTE_TARGET = "plantuml.object.note.target"
        private const val NOTE_PLACEMENT = "plantuml.object.note.placement"
        private const val NOTE_PREFIX = "__note_"

        /**
         * A name is either quoted text, which may hold spaces, or a run of word characters and
         * dots.
         */
        private const val NAME = """(?:"[^"]+"|[\w.]+)"""
        private val CARD = Regex("""(object|map|json)\s+($NAME(?:\s+as\s+$NAME)?)\s*(\{?)""", RegexOption.IGNORE_CASE)
        private val CONTAINER = Regex("""(package|namespace)\s+($NAME(?:\s+as\s+$NAME)?)\s*\{""", RegexOption.IGNORE_CASE)
        /**
         * The shaft is an optional <, dashes or dots with an optional direction word between them,
         * and an optional >; for example, "a -left-> b : x".
         */
        private val LINK = Regex("""($NAME)\s*(<?[-.]+(?:(?:left|right|up|down)[-.]+)?>?)\s*($NAME)\s*(?::\s*(.*))?""")
        private val MEMBER = Regex("""($NAME)\s*:\s*(.*)""")
        private val MAP_ENTRY = Regex("""(.+?)=>(.*)""")
        private val TARGETED_NOTE = Regex("""note\s+(left|right|top|bottom)\s+of\s+($NAME)\s*(?::\s*(.*))?""", RegexOption.IGNORE_CASE)
        private val FLOATING_NOTE = Regex("""note\s+"([^"]+)"\s+as\s+(\w+)""", RegexOption.IGNORE_CASE)
    }
}
