/*
 * Turns architecture-beta lines into a DiagramModel and reports each line's new nodes and edges as
 * Changes. Nodes and edges are kept in declaration order. Groups are built as a tree of
 * GroupBuilders, and snapshot folds that tree into nested clusters, starting from the groups
 * without a parent. groupOf ties each grouped service or junction to its group, so an edge end
 * marked {group} can name that group's side. A parent group must be declared before the parts
 * placed in it, and both ends of an edge must be declared before the edge.
 */
package parser

import batch.BatchItem
import batch.BatchResult
import batch.Change
import ir.ArrowKind
import ir.Cluster
import ir.Diagnostic
import ir.DiagramModel
import ir.Edge
import ir.Node
import ir.NodeId
import ir.NodeLabel

/**
 * The Mermaid architecture parser, fed one source line at a time. `group`, `service` and
 * `junction` lines declare the parts, `a:R --> L:b` lines join them side to side. A line it
 * cannot read becomes a diagnostic and the rest of the diagram still draws.
 */
class IrAccumulator {
    private val nodes = LinkedHashMap<NodeId, Node>()
    private val edges = mutableListOf<Edge>()
    private val lineReader = LineReader()
    /**
     * Every group by id, nested or not. The nesting lives in each builder's children, so snapshot
     * starts only from the groups without a parent.
     */
    private val groups = LinkedHashMap<NodeId, GroupBuilder>()
    /** The group each service or junction was declared in. */
    private val groupOf = HashMap<NodeId, NodeId>()
    private var headerSeen = false

    /**
     * A group still being filled: later lines append members and subgroups, and build copies them
     * recursively into immutable Clusters.
     */
    private class GroupBuilder(val id: NodeId, val label: String, val parent: NodeId?) {
        val nodeIds = mutableListOf<NodeId>()
        val children = mutableListOf<GroupBuilder>()

        fun build(): Cluster = Cluster(id, NodeLabel.TextLabel(label), nodeIds.toList(), children.map { it.build() })
    }

    fun acceptLine(items: List<BatchItem>): BatchResult = lineReader.read(items) { line, changes -> readLine(line, changes) }

    fun snapshot(): DiagramModel = DiagramModel(
        nodes = nodes.values.toList(),
        edges = edges.toList(),
        clusters = groups.values.filter { it.parent == null }.map { it.build() },
    )

    fun diagnosticsSnapshot(): List<Diagnostic> = lineReader.diagnostics.toList()

    private fun readLine(line: String, changes: MutableList<Change>) {
        val keyword = line.substringBefore(' ')
        if (!headerSeen) {
            // The first readable line must be exactly architecture-beta, with nothing after it;
            // until one is, every line is rejected as a header.
            require(line == "architecture-beta") { "expected an architecture-beta header: $line" }
            headerSeen = true
            return
        }
        when (keyword) {
            "group", "service", "junction" -> {
                val match = requireNotNull(DECLARATION.matchEntire(line.removePrefix(keyword).trim())) { "cannot read this $keyword: $line" }
                val (name, icon, title, parentName) = match.destructured
                // By precedence this reads as: not a junction, or a junction with neither an icon
                // nor a title.
                require(keyword != "junction" || icon.isEmpty() && title.isEmpty()) { "a junction takes no icon or title: $line" }
                val parent = parentName.takeIf { it.isNotEmpty() }?.let { NodeId(it) }
                // A parent must already be a group, so naming a service, or a group declared
                // further down, fails the line.
                val holder = parent?.let { requireNotNull(groups[it]) { "no group '${it.value}' declared before: $line" } }
                val id = NodeId(name)
                if (keyword == "group") {
                    // An icon is folded into the label as a line of its own above the title: group
                    // api(cloud)[API] gets __icon:cloud, a newline, then API.
                    val group = GroupBuilder(id, if (icon.isEmpty()) title else "__icon:$icon\n$title", parent)
                    groups[id] = group
                    holder?.children?.add(group)
                    return
                }
                // A junction is marked only by the kind attribute; a service without an icon gets
                // no attributes.
                val attributes = if (keyword == "junction") mapOf("mermaid.architecture.kind" to "junction")
                    else if (icon.isNotEmpty()) mapOf("mermaid.architecture.icon" to icon) else emptyMap()
                val node = Node(id, NodeLabel.TextLabel(title), attributes = attributes)
                // Declaring an id again replaces the node and reports it as added again.
                nodes[id] = node
                changes += Change.NodeAdded(node)
                // put always records the latest group, but the id joins a member list only when it
                // had no group before, so it is listed in one group at most.
                if (holder != null && groupOf.put(id, holder.id) == null) holder.nodeIds += id
            }
            else -> readEdge(line, changes)
        }
    }

    /** `a:R --> L:b`, where an end written `a{group}` attaches to the side of a's group. */
    private fun readEdge(line: String, changes: MutableList<Change>) {
        val match = requireNotNull(EDGE.matchEntire(line)) { "unknown statement: $line" }
        val (fromName, fromGroup, fromSide, link, toSide, toName, toGroup) = match.destructured
        val arrow = requireNotNull(LINKS[link]) { "unknown link '$link': $line" }
        val from = anchor(fromName, fromGroup, fromSide, line)
        val to = anchor(toName, toGroup, toSide, line)
        val edge = Edge(NodeId(fromName), NodeId(toName), arrow = arrow, fromAnchor = from, toAnchor = to)
        edges += edge
        changes += Change.EdgeAdded(edge)
    }

    /**
     * Encodes one edge end. db:R gives NODE@R; db{group}:R, with db declared in group g, gives
     * GROUP@g@R. The end must already be declared, so an edge written above its services fails.
     */
    private fun anchor(name: String, group: String, side: String, line: String): String {
        require(side in SIDES) { "unknown side '$side': $line" }
        val id = NodeId(name)
        require(id in nodes) { "no service or junction '$name' declared before: $line" }
        if (group.isEmpty()) return "NODE@$side"
        val holder = requireNotNull(groupOf[id]) { "'$name' is in no group: $line" }
        return "GROUP@${holder.value}@$side"
    }

    private companion object {
        /** `id`, then optionally `(icon)`, `[Title]` and `in parent`. */
        val DECLARATION = Regex("""([\w-]+)(?:\(([^)]*)\))?(?:\[([^\]]*)])?(?:\s+in\s+([\w-]+))?""")
        /**
         * Captures the from name, its {group} marker, its side, the link, the far side, the far
         * name and its marker. The link is any run of <, > and -, looked up in LINKS afterwards,
         * so an unknown mix is reported by name.
         */
        val EDGE = Regex("""([\w-]+)(\{group})?:(\w+)\s*([<>-]+)\s*(\w+):([\w-]+)(\{group})?""")
        val SIDES = setOf("T", "B", "L", "R")
        val LINKS = mapOf("--" to ArrowKind.NONE, "-->" to ArrowKind.END, "<--" to ArrowKind.START, "<-->" to ArrowKind.BOTH)
    }
}
