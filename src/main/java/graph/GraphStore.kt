/*
 * Parses a Mermaid block diagram one line at a time: applyBatch hands each line from the
 * LineReader to readLine, which takes the header first and then routes style, `columns`, `end`,
 * composite and block lines. Nodes and edges build up in insertion order for snapshot, while each
 * composite's layout lives in a GridBuilder. An opened composite becomes the current grid until
 * its `end`, so later lines fill it. A grid item is kept as a function that is called only when
 * blockModel runs, so a composite's cell shows every block added after it was placed.
 */
package graph

import batch.BatchItem
import batch.BatchResult
import batch.Change
import diagram.mermaid.StyleOverrides
import ir.ArrowKind
import ir.BlockGrid
import ir.BlockItem
import ir.Cluster
import ir.Diagnostic
import ir.DiagramModel
import ir.Edge
import ir.Node
import ir.NodeId
import ir.NodeLabel
import ir.NodeShape
import parser.LineReader
import parser.PatchStreamer

/**
 * The Mermaid block diagram parser, fed one source line at a time. Block lines fill the grids of
 * [blockModel] and the graph's nodes, `block:id` ... `end` nests a composite (a Cluster with its
 * own grid), and links join declared blocks. `classDef`, `class` and `style` lines are read by the
 * flowchart parser into [styles]. A line it cannot read becomes a diagnostic.
 */
class GraphStore {
    /** Reads the style lines; it is given its header first so that it takes them at once. */
    private val styleReader = PatchStreamer().apply { acceptLine(listOf(BatchItem.Token("flowchart", 0))) }

    /** The style rules read so far; the block renderer binds them. */
    val styles: StyleOverrides get() = styleReader.styles

    /**
     * Keyed by block id in declaration order; readItems checks this map to tell a new declaration
     * from a reference made by a link.
     */
    private val nodes = LinkedHashMap<NodeId, Node>()
    private val edges = mutableListOf<Edge>()
    private val lineReader = LineReader(LineReader.WITHOUT_SEMICOLON)
    /**
     * The top-level grid; only its composites become clusters in snapshot, and its own id is never
     * read.
     */
    private val root = GridBuilder(NodeId(""), 1)
    /** The composites opened and not yet ended, innermost last. */
    private val openGrids = ArrayDeque<GridBuilder>()
    /**
     * Set by the first line, which must be exactly the header; readLine consumes that line and
     * nothing else.
     */
    private var headerSeen = false
    /**
     * Numbers composites written without an id: the first bare `block` becomes block1, the next
     * block2.
     */
    private var anonymousBlocks = 0

    private class GridBuilder(val id: NodeId, val span: Int) {
        var columns: Int? = null
        /**
         * Each entry is called on every grid() call, so a composite's entry rebuilds its nested
         * grid from that builder's current state.
         */
        val items = mutableListOf<() -> BlockItem>()
        val nodeIds = mutableListOf<NodeId>()
        val composites = mutableListOf<GridBuilder>()

        fun add(item: BlockItem) {
            items.add { item }
        }

        fun grid(): BlockGrid = BlockGrid(columns, items.map { it() })

        /**
         * Lists only the blocks declared directly in this composite; nested composites come
         * through as child clusters.
         */
        fun cluster(): Cluster = Cluster(id, NodeLabel.TextLabel(""), nodeIds.toList(), composites.map { it.cluster() })
    }

    /**
     * The innermost open composite, or the root when none is open; `columns`, blocks and new
     * composites all go here.
     */
    private val current: GridBuilder get() = openGrids.lastOrNull() ?: root

    fun applyBatch(items: List<BatchItem>): BatchResult = lineReader.read(items) { line, changes -> readLine(line, changes) }

    fun snapshot(): DiagramModel = DiagramModel(
        nodes = nodes.values.toList(),
        edges = edges.toList(),
        clusters = root.composites.map { it.cluster() },
    )

    fun diagnosticsSnapshot(): List<Diagnostic> = lineReader.diagnostics.toList()

    /** The top grid, composites holding their own grids. */
    fun blockModel(): BlockGrid = root.grid()

    /**
     * The first check that matches wins: style words come before `columns`, `end` and composites,
     * and any other line is read as blocks and links.
     */
    private fun readLine(line: String, changes: MutableList<Change>) {
        val words = line.split(Regex("\\s+"))
        if (!headerSeen) {
            require(line == "block-beta") { "expected a block-beta header: $line" }
            headerSeen = true
            return
        }
        val composite = COMPOSITE.matchEntire(line)
        when {
            words[0] in STYLE_WORDS ->
                changes += styleReader.acceptLine(listOf(BatchItem.Token(line, lineReader.lineNumber))).applied
            words[0] == "columns" -> {
                val count = words.getOrNull(1)?.toIntOrNull()
                require(words.size == 2 && count != null && count > 0) { "columns needs a positive number: $line" }
                // Applies to the current grid whenever it appears, and a later `columns` line
                // replaces an earlier one.
                current.columns = count
            }
            line == "end" -> {
                require(openGrids.isNotEmpty()) { "'end' without an open block" }
                openGrids.removeLast()
            }
            composite != null -> {
                // `block:a:2` gives id a with span 2; a bare `block` gets a generated id and span
                // 1.
                val id = NodeId(composite.groupValues[1].ifEmpty { "block${++anonymousBlocks}" })
                val grid = GridBuilder(id, readSpan(composite.groupValues[2]))
                // The nested grid is built later, from this builder, when the enclosing grid's
                // items are evaluated.
                current.items.add { BlockItem(grid.id, grid.span, grid.grid()) }
                current.composites += grid
                openGrids.addLast(grid)
            }
            else -> readItems(line, changes)
        }
    }

    /** Blocks and `space` gaps, several a line, and links between declared blocks. */
    private fun readItems(line: String, changes: MutableList<Change>) {
        var at = skipSpaces(line, 0)
        var previous: NodeId? = null
        // A link that has been read but is still waiting for the block on its right side.
        var link: MatchResult? = null
        while (at < line.length) {
            val nextLink = LINK.matchAt(line, at)
            if (nextLink != null) {
                // Rejects a link at the start of a line, after a space, or right after another
                // link, as in `A --> --> B`.
                require(previous != null && link == null) { "a link needs a block on each side: $line" }
                link = nextLink
                at = skipSpaces(line, nextLink.range.last + 1)
                continue
            }
            val name = NODE_ID.matchAt(line, at) ?: throw IllegalArgumentException("expected a block at '${line.substring(at)}'")
            at = name.range.last + 1
            val id = NodeId(name.value)
            var node: Node? = null
            if (name.value == "space") {
                require(link == null) { "a link cannot end at a space" }
            } else if (line.startsWith("<[", at)) {
                // A block arrow such as `a<["go"]>(right)` stores its parenthesised direction as
                // an attribute; the text inside the parentheses is trimmed.
                val (label, _, end) = readBracket(line, at + 2, listOf("]>" to NodeShape.Named("arrow")))
                val direction = DIRECTION.matchAt(line, end) ?: throw IllegalArgumentException("a block arrow needs a direction: $line")
                at = direction.range.last + 1
                node = Node(id, NodeLabel.TextLabel(label), NodeShape.Named("arrow"), attributes = mapOf(
                    "mermaid.block.kind" to "arrow",
                    "mermaid.block.arrowDir" to direction.groupValues[1].trim(),
                ))
            } else {
                // The first entry in SHAPES whose opening text matches is used, so list order
                // decides between openings that share a prefix.
                PatchStreamer.SHAPES.firstOrNull { line.startsWith(it.open, at) }?.let { open ->
                    val (label, shape, end) = readBracket(line, at + open.open.length, open.closes)
                    at = end
                    node = Node(id, NodeLabel.TextLabel(label), shape)
                }
            }
            // An optional `:n` after the name or shape, as in `A:2` or `A["x"]:3`, sets how many
            // cells the block spans.
            val span = SPAN.matchAt(line, at)?.also { at = it.range.last + 1 }?.groupValues?.get(1)
            at = skipSpaces(line, at)
            if (name.value == "space") {
                current.add(BlockItem(null, readSpan(span.orEmpty())))
                // Clearing previous stops a link from starting at a gap.
                previous = null
                continue
            }
            // True when the block stands on either side of a link.
            val linked = link != null || LINK.matchAt(line, at) != null
            // A block is declared when it has a shape, or when it stands outside any link. With `A
            // --> B` and neither block known, A reaches the else branch and fails as undeclared.
            // Writing `A B` first declares both, and the link line then joins them.
            if (id !in nodes && (node != null || !linked)) {
                val added = node ?: Node(id, NodeLabel.TextLabel(name.value))
                nodes[id] = added
                changes += Change.NodeAdded(added)
                current.add(BlockItem(id, readSpan(span.orEmpty())))
                current.nodeIds += id
            } else {
                require(linked) { "block ${id.value} is declared twice" }
                require(id in nodes) { "a link to the undeclared block ${id.value}" }
            }
            link?.let {
                val arrow = when {
                    // The `---` check comes first, so `<---` gives no arrowhead; `<-->` gives BOTH
                    // and `-->` gives END.
                    it.groupValues[3] == "---" -> ArrowKind.NONE
                    it.groupValues[1] == "<" -> ArrowKind.BOTH
                    else -> ArrowKind.END
                }
                // previous is non-null because the check at the link required it; an empty quoted
                // label such as `-- "" -->` gives no label.
                val edge = Edge(previous!!, id, it.groupValues[2].ifEmpty { null }?.let { text -> NodeLabel.TextLabel(text) }, arrow = arrow)
                edges += edge
                changes += Change.EdgeAdded(edge)
            }
            link = null
            previous = id
        }
        // A line that ends in a link has no block on its right side.
        require(link == null) { "a link needs a block on each side: $line" }
    }

    /**
     * An empty span means one cell; zero, a negative number or non-numeric text is rejected.
     */
    private fun readSpan(text: String): Int =
        if (text.isEmpty()) 1 else requireNotNull(text.toIntOrNull()?.takeIf { it > 0 }) { "not a column span: $text" }

    /**
     * The label from [from] up to the first of [closes] (after a quoted label's closing quote),
     * the shape of that close, and the index just after it.
     */
    private fun readBracket(line: String, from: Int, closes: List<Pair<String, NodeShape>>): Triple<String, NodeShape, Int> {
        // For a quoted label, the search for the close starts at the closing quote, so a bracket
        // inside the quotes does not end the label.
        val searchFrom = if (line.startsWith("\"", from)) line.indexOf('"', from + 1).also { require(it > 0) { "unclosed quote in '$line'" } } else from
        // Of all the candidate closes, the one that appears earliest in the line ends the label.
        val (close, syntax) = closes.map { line.indexOf(it.first, searchFrom) to it }.filter { it.first >= 0 }.minByOrNull { it.first }
            ?: throw IllegalArgumentException("unclosed block shape in '$line'")
        val label = line.substring(from, close).trim()
        // Quotes are removed only when the trimmed label both starts and ends with one.
        val text = if (label.length >= 2 && label.startsWith("\"") && label.endsWith("\"")) label.substring(1, label.length - 1) else label
        return Triple(text, syntax.second, close + syntax.first.length)
    }

    private fun skipSpaces(line: String, from: Int): Int {
        var at = from
        while (at < line.length && line[at].isWhitespace()) at++
        return at
    }

    private companion object {
        val STYLE_WORDS = setOf("classDef", "class", "style")
        /**
         * Dots and hyphens are allowed only between word characters, as in `a.b-c`.
         */
        val NODE_ID = Regex("""[A-Za-z0-9_]+(?:[.\-][A-Za-z0-9_]+)*""")
        val COMPOSITE = Regex("""block(?::([A-Za-z0-9_\-]+))?(?::(\d+))?""")
        val SPAN = Regex(""":(\d+)""")
        val DIRECTION = Regex("""\(([^)]*)\)""")
        /**
         * Groups: an optional leading `<`, an optional quoted label in the form `-- "text"`, and
         * then `-->` or `---`.
         */
        val LINK = Regex("""(<?)(?:--\s*"([^"]*)"\s*)?(-->|---)""")
    }
}
