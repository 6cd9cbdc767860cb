package app.parse

import batch.BatchItem
import batch.BatchResult
import batch.Change
import ir.Diagnostic
import ir.Node
import ir.NodeId
import ir.NodeLabel
import ir.NodeShape
import ir.TreeIR
import ir.TreeNode
import parser.LineReader

/**
 * The Mermaid mindmap parser, fed one source line at a time. Indentation gives the tree: the least
 * indented node is the root, a line indented deeper than the one before is its child, and a
 * shallower one a child of the nearest less indented node. A line it cannot read becomes a
 * diagnostic and the rest of the diagram still draws.
 */
class DiagramBuilder {
    /**
     * indent is the count of leading characters of the node's line, compared against later lines.
     */
    private class Entry(val id: NodeId, val label: String, val indent: Int) {
        val children = mutableListOf<Entry>()

        /**
         * Rebuilds the whole subtree on each call, so every snapshot is a fresh tree.
         */
        fun build(): TreeNode = TreeNode(id, NodeLabel.TextLabel(label), children.map { it.build() })
    }

    private var root: Entry? = null
    /** The path from the root to the last node read. */
    private val path = ArrayDeque<Entry>()
    private val ids = HashSet<NodeId>()
    private val shapes = HashMap<NodeId, NodeShape>()
    private val icons = HashMap<NodeId, String>()
    /**
     * Only trailing space is cut here; the leading space stays on line for indent counting.
     */
    private val lineReader = LineReader { it.trimEnd() }
    private var headerSeen = false

    fun build(items: List<BatchItem>): BatchResult = lineReader.read(items) { line, changes -> readLine(line, line.trim(), changes) }

    /** The tree read so far; before the first node its root has a blank id. */
    fun snapshot(): TreeIR = TreeIR(root?.build() ?: TreeNode(NodeId(""), NodeLabel.TextLabel("")))

    fun diagnosticsSnapshot(): List<Diagnostic> = lineReader.diagnostics.toList()

    /** The shape of each node written with brackets; a bare-text node has none. */
    fun shapes(): Map<NodeId, NodeShape> = shapes.toMap()

    /** The icon classes of the nodes that have an `::icon(...)`, and of no other node. */
    fun icons(): Map<NodeId, String> = icons.toMap()

    private fun readLine(line: String, text: String, changes: MutableList<Change>) {
        // Only the first such line is the header; a later "mindmap" line becomes a node with that
        // text.
        if (!headerSeen && text == "mindmap") {
            headerSeen = true
            return
        }
        // Class lines are read and ignored.
        if (text.startsWith(":::")) return
        if (text.startsWith("::icon(")) {
            require(text.endsWith(")")) { "an icon needs a closing ')': $text" }
            // An icon belongs to the node read last, whatever its indent.
            val last = requireNotNull(path.lastOrNull()) { "an icon needs a node above it" }
            icons[last.id] = text.removePrefix("::icon(").removeSuffix(")").trim()
            return
        }
        // Counts characters, so a tab and a space each add one.
        val indent = line.length - line.trimStart().length
        val (givenId, label, shape) = readNode(text)
        // The deepest node on the path that is less indented than this line.
        val parent = path.lastOrNull { it.indent < indent }
        // With a root set, a line at or left of the root's indent has no parent and fails.
        require(parent != null || root == null) { "a mindmap has one root; indent this node under it: $text" }
        // Identity test: pops the path back to the parent, or empties it when this line is the
        // root.
        while (path.isNotEmpty() && path.last() !== parent) path.removeLast()
        // A missing or repeated id gets "#" and the count plus one; after three nodes, "#4".
        val id = if (givenId.isEmpty() || NodeId(givenId) in ids) NodeId("#${ids.size + 1}") else NodeId(givenId)
        val entry = Entry(id, label, indent)
        if (parent == null) root = entry else parent.children += entry
        path.addLast(entry)
        ids += id
        shape?.let { shapes[id] = it }
        changes += Change.NodeAdded(Node(id, NodeLabel.TextLabel(label), shape ?: NodeShape.Default))
    }

    /** The id, the text and the shape of a node line; bare text has no id and no shape. */
    private fun readNode(text: String): Triple<String, String, NodeShape?> {
        // Text with no bracket is a bare label with no id and no shape.
        val match = NODE.matchEntire(text) ?: return Triple("", text, null)
        val (id, open, rest) = match.destructured
        // Cannot fail: the opening group of NODE matches only the keys of SHAPES.
        val (close, shape) = SHAPES.getValue(open)
        // "a(b)" reads; "a()" and "a(b" fail, since text and closing bracket are both required.
        require(rest.endsWith(close) && rest.length > close.length) { "'$open' needs a text and a closing '$close': $text" }
        return Triple(id, rest.removeSuffix(close).trim(), shape)
    }

    private companion object {
        /**
         * "((" and "))" come before "(" and ")" so double brackets win; the id holds no space or
         * bracket.
         */
        val NODE = Regex("""([^\s()\[\]{}]*)(\(\(|\)\)|\{\{|\(|\)|\[)(.*)""")

        /** Each opening bracket with its closing one and the shape they give. */
        val SHAPES = mapOf(
            "((" to ("))" to NodeShape.ShapeCircle),
            "))" to ("((" to NodeShape.Named("bang")),
            "{{" to ("}}" to NodeShape.HexagonIcon),
            "(" to (")" to NodeShape.ShapeRect),
            ")" to ("(" to NodeShape.ShapeCloud),
            "[" to ("]" to NodeShape.Default),
        )
    }
}
