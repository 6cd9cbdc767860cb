/*
 * Builds a network diagram model from nwdiag body lines, and reports each new node and peer link
 * as a change while reading. append passes each line to readLine. readLine uses the open stack to
 * tell whether a line is outside nwdiag, at its top level, or inside a network or group body.
 * Hosts are kept once by name, with shape, colour and description shared by all their nodes; each
 * network keeps its own placements of hosts, and peer links are kept as name pairs. snapshot
 * rebuilds the whole model from this state and resolves each link name to the host's first node.
 */
package diagram.store

import batch.BatchResult
import batch.Change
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
import parsing.LineReader

/**
 * The PlantUML network diagram (nwdiag) parser, fed one body line at a time (`@startuml`/`@enduml`
 * are read by the engine). Each `network` is a top-level cluster in source order, labelled
 * `network\nname\naddress`; a host in a network is one node per (host, network), labelled
 * `name\naddress\ndescription`, so its nodes share a column; a `group` is a child cluster of its
 * network; `a -- b` is a peer link between the hosts' first nodes. A line it cannot read becomes a
 * diagnostic.
 */
class GraphStore {
    /**
     * Insertion-ordered, so hosts outside any network appear in the snapshot in declaration order;
     * a later line for the same host overwrites the attributes it names.
     */
    private val hosts = LinkedHashMap<String, Host>()
    /**
     * Source order; a network's index in this list is part of its key, e.g. "network:0".
     */
    private val networks = mutableListOf<Network>()
    /**
     * Kept as names and resolved when snapshot builds the edges.
     */
    private val links = mutableListOf<Pair<String, String>>()
    private val lines = LineReader()
    /** The open `{ }` bodies: null for `nwdiag`, else a network or a group. */
    private val open = ArrayDeque<Any?>()

    /**
     * A host's shape, colour and description apply to every node it gets, in whatever network.
     */
    private class Host(val name: String) {
        var shape: NodeShape = NodeShape.Default
        var color: Rgb? = null
        var description: String? = null
        /** The address of the host's own node, when it stands in no network. */
        var address: String? = null
        /** The host's node in the first network that holds it. */
        var firstNode: NodeId? = null
    }

    /**
     * One node of a host in one network; the address belongs to this placement, not to the host.
     */
    private class Placement(val id: NodeId, val host: String, val address: String?)

    private class Network(val key: String, val name: String?) {
        var address: String? = null
        var color: Rgb? = null
        val placements = mutableListOf<Placement>()
        val groups = mutableListOf<Group>()
    }

    /**
     * [network] is the network around the group, or null when the group stands directly in nwdiag.
     */
    private class Group(val key: String, val name: String?, val network: Network?) {
        var color: Rgb? = null
        var description: String? = null
        /**
         * Holds no id twice, because declareHost checks before adding.
         */
        val nodeIds = mutableListOf<NodeId>()
    }

    /**
     * Blank lines and lines starting with ' never reach readLine.
     */
    fun append(line: String): BatchResult = lines.read(line) { text, changes ->
        if (text.isNotEmpty() && !text.startsWith("'")) readLine(text, changes)
    }

    /** The end of the text when [isFinal]: a body still open is closed, with a diagnostic. */
    fun finish(isFinal: Boolean): BatchResult = lines.end { changes ->
        if (isFinal && open.isNotEmpty()) {
            // The stack is cleared, and what was read inside the open bodies stays in the model.
            report("'{' without a closing '}'", changes)
            open.clear()
        }
    }

    fun snapshot(): DiagramModel {
        // Nodes come in this order: each network's placements in network order, then the hosts
        // that stand in no network.
        val placed = networks.flatMap { it.placements }
        // Such a host's node id is its bare name, the same id declareHost reported for it.
        val own = hosts.values.filter { it.firstNode == null }.map { Placement(NodeId(it.name), it.name, it.address) }
        // In a network with placements a, b, c, d and a group {b, d}, the sort keys are 0, 1, 2,
        // 1, so the stable sort gives a, b, d, c. Empty parts of a label are dropped, so an
        // unnamed network without an address is labelled "network".
        return DiagramModel(
            nodes = (placed + own).map(::nodeOf),
            edges = links.map { (from, to) -> Edge(firstNodeOf(from), firstNodeOf(to), arrow = ArrowKind.NONE) },
            clusters = networks.map { network ->
                Cluster(
                    id = NodeId(network.key),
                    label = NodeLabel.TextLabel(listOfNotNull("network", network.name, network.address).joinToString("\n")),
                    // A group's members stand together, where its first member stands, so its box holds them only.
                    nodeIds = network.placements.map { it.id }.let { ids ->
                        ids.sortedBy { id -> network.groups.firstOrNull { id in it.nodeIds }?.nodeIds?.minOf(ids::indexOf) ?: ids.indexOf(id) }
                    },
                    children = network.groups.map { group ->
                        Cluster(
                            id = NodeId(group.key),
                            label = NodeLabel.TextLabel(group.description ?: group.name ?: "group"),
                            nodeIds = group.nodeIds.toList(),
                            style = NodeStyle(fill = group.color),
                        )
                    },
                    style = NodeStyle(fill = network.color),
                )
            },
        )
    }

    fun diagnosticsSnapshot(): List<Diagnostic> = lines.diagnostics()

    private fun readLine(text: String, changes: MutableList<Change>) {
        val scope = open.lastOrNull()
        val inDiagram = open.isNotEmpty()
        when {
            // '}' closes the innermost body of any kind; outside nwdiag it is reported.
            text == "}" -> if (inDiagram) open.removeLast() else report("'}' without an open '{'", changes)
            // Outside a body only a whole "nwdiag {" line is accepted, and it pushes null.
            !inDiagram -> if (NWDIAG.matches(text)) open.addLast(null) else report("not read outside 'nwdiag {': $text", changes)
            else -> readBodyLine(text, scope, changes)
        }
    }

    private fun readBodyLine(text: String, scope: Any?, changes: MutableList<Change>) {
        // A key = value line is tried first, so it is never read as a host; at the nwdiag level
        // setAttribute ignores it.
        ATTRIBUTE.matchEntire(text)?.let { match ->
            return setAttribute(scope, match.groupValues[1].lowercase(), unquote(match.groupValues[2]))
        }
        // "network dmz {" opens a network named dmz. A group takes the network around it, or the
        // network around its enclosing group, and its key extends that network's key, e.g.
        // "network:0/group:1". A network opened inside another still joins the top-level list.
        OPEN.matchEntire(text)?.let { match ->
            val name = match.groupValues[2].ifEmpty { null }
            val network = scope as? Network ?: (scope as? Group)?.network
            if (match.groupValues[1] == "network") {
                open.addLast(Network("network:${networks.size}", name).also { networks += it })
            } else {
                open.addLast(Group("${network?.key}/group:${network?.groups?.size}", name, network).also { network?.groups?.add(it) })
            }
            return
        }
        // A line holding "--" is a peer link unless it has '[', so attributes may contain "--". "a
        // -- b -- c" gives links a-b and b-c, and a name that no line declared gets a node of its
        // own.
        if (text.contains("--") && !text.contains('[')) {
            val names = text.removeSuffix(";").split("--").map { it.trim() }
            if (names.any { !NAME.matches(it) }) return report("cannot read this peer link: $text", changes)
            names.zipWithNext().forEach { (from, to) ->
                declareIfUnknown(from, changes)
                declareIfUnknown(to, changes)
                links += from to to
                changes += Change.EdgeAdded(Edge(firstNodeOf(from), firstNodeOf(to), arrow = ArrowKind.NONE))
            }
            return
        }
        val match = HOST.matchEntire(text) ?: return report("cannot read this line: $text", changes)
        // Keys are lowercased and values unquoted: `web [shape = cloud, description = "Front
        // end"]` gives shape "cloud" and description "Front end". An unquoted value stops at a
        // comma, space or ']'.
        val attributes = ATTRIBUTES.findAll(match.groupValues[2]).associate { it.groupValues[1].lowercase() to unquote(it.groupValues[2]) }
        declareHost(match.groupValues[1], attributes, scope, changes)
    }

    private fun declareHost(name: String, attributes: Map<String, String>, scope: Any?, changes: MutableList<Change>) {
        // Every attribute given overwrites the host's; an unknown shape becomes Default and an
        // unreadable colour clears the colour.
        val isNew = name !in hosts
        val host = hosts.getOrPut(name) { Host(name) }
        attributes["shape"]?.let { host.shape = SHAPES[it.lowercase()] ?: NodeShape.Default }
        attributes["color"]?.let { color -> host.color = ColorParser.parse(color)?.let { Rgb(it.argb) } }
        attributes["description"]?.let { host.description = it }
        val network = scope as? Network ?: (scope as? Group)?.network
        // Outside a network the address goes to the host itself, and a node is reported only the
        // first time the name is seen.
        if (network == null) {
            attributes["address"]?.let { host.address = it }
            if (isNew) changes += Change.NodeAdded(nodeOf(Placement(NodeId(name), name, host.address)))
            return
        }
        // One node per host and network, e.g. "network:0/web". A repeat in the same network adds
        // nothing and keeps the first address, and firstNode is set only by the first network.
        val id = NodeId("${network.key}/$name")
        if (network.placements.none { it.id == id }) {
            val placement = Placement(id, name, attributes["address"])
            network.placements += placement
            if (host.firstNode == null) host.firstNode = id
            changes += Change.NodeAdded(nodeOf(placement))
        }
        (scope as? Group)?.nodeIds?.let { if (id !in it) it += id }
    }

    private fun setAttribute(scope: Any?, key: String, value: String) {
        // The colour is parsed only for the color key, and an unreadable one stores null. Other
        // keys, and any key when scope is null, are ignored.
        val color = if (key == "color") ColorParser.parse(value)?.let { Rgb(it.argb) } else null
        when (scope) {
            is Network -> when (key) {
                "address" -> scope.address = value
                "color" -> scope.color = color
            }
            is Group -> when (key) {
                "description" -> scope.description = value
                "color" -> scope.color = color
            }
        }
    }

    /** A name a peer link names and no line declared gets a node of its own. */
    private fun declareIfUnknown(name: String, changes: MutableList<Change>) {
        if (name !in hosts) declareHost(name, emptyMap(), null, changes)
    }

    /**
     * A host with no network, or a name never declared, falls back to the bare-name id.
     */
    private fun firstNodeOf(name: String): NodeId = hosts[name]?.firstNode ?: NodeId(name)

    private fun nodeOf(placement: Placement): Node {
        // getValue finds the host, because every placement is made after its host is put in hosts.
        val host = hosts.getValue(placement.host)
        return Node(
            id = placement.id,
            label = NodeLabel.TextLabel(listOfNotNull(host.name, placement.address, host.description).joinToString("\n")),
            shape = host.shape,
            style = NodeStyle(fill = host.color),
        )
    }

    /**
     * `"Front end";` becomes Front end: trim, drop one ';', trim again, then drop the surrounding
     * quotes.
     */
    private fun unquote(value: String): String = value.trim().removeSuffix(";").trim().removeSurrounding("\"")

    private fun report(message: String, changes: MutableList<Change>) = lines.report(message, changes)

    private companion object {
        // Every pattern but ATTRIBUTES is applied to the whole line.
        val NWDIAG = Regex("""nwdiag\s*\{""")
        val NAME = Regex("""[\w.\-]+""")
        val OPEN = Regex("""(network|group)\s*([\w.\-]*)\s*\{""")
        val ATTRIBUTE = Regex("""(\w+)\s*=\s*(.+)""")
        val HOST = Regex("""([\w.\-]+)\s*(?:\[(.*)])?\s*;?""")
        val ATTRIBUTES = Regex("""(\w+)\s*=\s*("[^"]*"|[^,\s\]]+)""")
        // Keys are lowercase shape names; rectangle and card give the same shape.
        val SHAPES = mapOf(
            "cloud" to NodeShape.Cloud,
            "frame" to NodeShape.Framed,
            "hexagon" to NodeShape.HexagonIcon,
            "usecase" to NodeShape.ShapeCircle,
            "rectangle" to NodeShape.ShapeRect,
            "card" to NodeShape.ShapeRect,
            "component" to NodeShape.Badge,
        )
    }
}
