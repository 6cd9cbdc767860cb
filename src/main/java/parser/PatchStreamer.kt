/*
 * Turns flowchart lines into nodes, edges, nested clusters, a layout direction and style rules,
 * and reports each new node and edge as a Change. readLine handles the header and keyword lines.
 * Every other line is a statement that a Cursor walks from left to right, reading node groups and
 * links in turn and adding one edge for each pair of nodes across each link. Subgraphs form a
 * stack: a node read while one is open joins the innermost, and end pops it. Nodes keep
 * first-mention order, and a node mentioned again with a shape takes the newer label and shape.
 */
package parser

import batch.BatchItem
import batch.BatchResult
import batch.Change
import diagram.mermaid.StyleOverrides
import ir.ArrowKind
import ir.Cluster
import ir.Diagnostic
import ir.DiagramModel
import ir.Edge
import ir.EdgeKind
import ir.EdgeStyle
import ir.GraphConfig
import ir.Node
import ir.NodeId
import ir.NodeLabel
import ir.NodeShape
import ir.PortDirection

/**
 * The Mermaid flowchart parser, fed one source line at a time. Node, link and subgraph lines build
 * the graph; `classDef`, `class`, `:::`, `style` and `linkStyle` fill [styles]. A line it cannot
 * read becomes a diagnostic and the rest of the diagram still draws.
 */
class PatchStreamer {
    /** The style rules read so far; the flowchart renderer binds them. */
    val styles = StyleOverrides()

    private val nodes = LinkedHashMap<NodeId, Node>()
    private val edges = mutableListOf<Edge>()
    private val lineReader = LineReader(LineReader.WITHOUT_SEMICOLON)
    /**
     * topClusters holds the outermost subgraphs, in order; the children of each builder hold the
     * nested ones.
     */
    private val topClusters = mutableListOf<ClusterBuilder>()
    /**
     * Subgraphs not yet closed, innermost last.
     */
    private val openClusters = ArrayDeque<ClusterBuilder>()
    /** Nodes that belong to a subgraph; a node joins the first subgraph it is mentioned in. */
    private val clustered = HashSet<NodeId>()
    /**
     * Set only by the header, or by a direction line outside every subgraph.
     */
    private var direction = PortDirection.TopToBottom
    private var headerSeen = false

    private class ClusterBuilder(val id: NodeId, val title: String) {
        val nodeIds = mutableListOf<NodeId>()
        val children = mutableListOf<ClusterBuilder>()

        fun build(): Cluster = Cluster(id, NodeLabel.TextLabel(title), nodeIds.toList(), children.map { it.build() })
    }

    fun acceptLine(items: List<BatchItem>): BatchResult = lineReader.read(items) { line, changes -> readLine(line, changes) }

    fun snapshot(): DiagramModel = DiagramModel(
        nodes = nodes.values.toList(),
        edges = edges.toList(),
        clusters = topClusters.map { it.build() },
        config = GraphConfig(direction = direction),
    )

    fun diagnosticsSnapshot(): List<Diagnostic> = lineReader.diagnostics.toList()

    private fun readLine(line: String, changes: MutableList<Change>) {
        val words = line.split(Regex("\\s+"))
        val keyword = words.first()
        if (!headerSeen) {
            require(keyword == "flowchart" || keyword == "graph") { "expected a flowchart or graph header: $line" }
            headerSeen = true
            // headerSeen is set before the direction is read, so an unknown direction still counts
            // as the header: the line becomes a diagnostic and the direction stays top to bottom.
            direction = readDirection(words.getOrNull(1) ?: "TB")
            return
        }
        when (keyword) {
            "subgraph" -> openSubgraph(line.removePrefix("subgraph").trim())
            "end" -> {
                // Only a bare end closes a subgraph; end with more words is reported, not read as
                // a statement.
                require(words.size == 1 && openClusters.isNotEmpty()) { "'end' without an open subgraph" }
                openClusters.removeLast()
            }
            "direction" -> if (openClusters.isEmpty()) direction = readDirection(words.getOrNull(1) ?: "TB")
            "classDef" -> readClassDef(words, line, styles)
            "class" -> {
                // Exactly three words: class A,B name assigns name to both A and B.
                require(words.size == 3) { "class needs node ids and a class name" }
                words[1].split(',').forEach { assignClass(NodeId(it), words[2]) }
            }
            "style" -> readIdStyle(words, line, styles, "node")
            "linkStyle" -> {
                require(words.size >= 3) { "linkStyle needs link numbers and styles" }
                // The rule is the text after the link list: linkStyle 0,2 stroke:red gives one
                // rule for links 0 and 2. A later rule for the same number replaces the earlier
                // one in the map.
                val rule = readStyle(line.substringAfter(words[1]).trim())
                if (words[1] == "default") {
                    styles.defaultStyle = rule
                } else {
                    words[1].split(',').forEach { index ->
                        val number = requireNotNull(index.toIntOrNull()) { "not a link number: $index" }
                        styles.indexStyles = styles.indexStyles + (number to rule)
                    }
                }
            }
            else -> readStatement(line, changes)
        }
    }

    /**
     * Case-insensitive; TD reads the same as TB.
     */
    private fun readDirection(word: String): PortDirection = when (word.uppercase()) {
        "TB", "TD" -> PortDirection.TopToBottom
        "BT" -> PortDirection.BottomToTop
        "LR" -> PortDirection.LeftToRight
        "RL" -> PortDirection.RightToLeft
        else -> throw IllegalArgumentException("unknown direction: $word")
    }

    /** `subgraph id [title]`, `subgraph id["title"]`, or `subgraph title` where the title is also the id. */
    private fun openSubgraph(rest: String) {
        require(rest.isNotEmpty()) { "subgraph needs an id or a title" }
        // subgraph one [Title] gives the id one and the title Title, and one["A b"] gives the
        // title A b without the quotes. Without brackets the whole rest, unquoted, is both id and
        // title, so subgraph "My group" has the id My group.
        val bracket = Regex("""^([^\s\[]+)\s*\[(.*)]$""").find(rest)
        val (id, title) = when {
            bracket != null -> bracket.groupValues[1] to unquote(bracket.groupValues[2].trim())
            else -> unquote(rest).let { it to it }
        }
        val cluster = ClusterBuilder(NodeId(id), title)
        (openClusters.lastOrNull()?.children ?: topClusters) += cluster
        openClusters.addLast(cluster)
    }

    /** A chain of node groups joined by links: `A & B -->|x| C --> D`. */
    private fun readStatement(line: String, changes: MutableList<Change>) {
        // A & B --> C adds A to C and B to C. A --> B --> C adds A to B, then B to C, each group
        // becoming the next link's source. A single node only declares it. Edges are appended as
        // they are read, so if a later link fails, the earlier ones stay and the line is still
        // reported.
        val cursor = Cursor(line)
        var previous = readGroup(cursor, changes)
        while (!cursor.atEnd()) {
            val link = readLink(cursor)
            val next = readGroup(cursor, changes)
            for (from in previous) for (to in next) {
                val edge = Edge(from, to, link.label?.let { NodeLabel.TextLabel(it) }, link.kind, link.arrow, link.style)
                edges += edge
                changes += Change.EdgeAdded(edge)
            }
            previous = next
        }
    }

    /**
     * Each read skips whitespace first. take matches only at the current position; it advances
     * past a match and leaves the position unchanged when there is none.
     */
    private class Cursor(val text: String) {
        var at = 0

        fun skipSpaces() {
            while (at < text.length && text[at].isWhitespace()) at++
        }

        fun atEnd(): Boolean {
            skipSpaces()
            return at >= text.length
        }

        fun take(regex: Regex): MatchResult? {
            skipSpaces()
            val match = regex.matchAt(text, at) ?: return null
            at = match.range.last + 1
            return match
        }
    }

    private fun readGroup(cursor: Cursor, changes: MutableList<Change>): List<NodeId> {
        val ids = mutableListOf(readNode(cursor, changes))
        // A group is one node, or several joined by &.
        while (cursor.take(AMPERSAND) != null) ids += readNode(cursor, changes)
        return ids
    }

    private fun readNode(cursor: Cursor, changes: MutableList<Change>): NodeId {
        // NODE_ID allows a dot or a hyphen only between word characters, so A-->B reads the id A
        // and leaves -->B for the link.
        val name = cursor.take(NODE_ID)?.value ?: throw IllegalArgumentException("expected a node id at '${cursor.text.substring(cursor.at)}'")
        val id = NodeId(name)
        var shape: NodeShape? = null
        var label: String? = null
        // The shape must follow the id with no space, because this check starts at the cursor
        // without skipping whitespace: in A [x] the bracket is then read as a link and fails.
        val open = SHAPES.firstOrNull { cursor.text.startsWith(it.open, cursor.at) }
        if (open != null) {
            cursor.at += open.open.length
            val body = cursor.text.substring(cursor.at)
            val quoted = body.startsWith("\"")
            // For a quoted label, closers are sought only from the closing quote on: in A["a]b"]
            // the body's quote is at 4, the ] at 5, and the label is a]b.
            val searchFrom = if (quoted) body.indexOf('"', 1).also { require(it > 0) { "unclosed quote in '$body'" } } else 0
            // When an opening has several closers the nearest one wins, so [/x/] is a
            // parallelogram and [/x\] a trapezoid.
            val (close, closeShape) = open.closes
                .map { (token, s) -> body.indexOf(token, searchFrom) to s }
                .filter { it.first >= 0 }
                .minByOrNull { it.first }
                ?: throw IllegalArgumentException("unclosed node shape '${open.open}' in '${cursor.text}'")
            label = unquote(body.substring(0, close).trim())
            shape = closeShape
            // Steps past the label and the chosen closer, leaving the cursor on what follows the
            // shape.
            cursor.at += close + open.closes.first { it.second == closeShape }.first.length
        }
        cursor.take(CLASS_SUFFIX)?.let { assignClass(id, it.groupValues[1]) }
        val existing = nodes[id]
        // Only a node's first mention is reported. A later mention with a shape replaces its label
        // and shape without a Change; a bare mention changes nothing.
        if (existing == null) {
            val node = Node(id, NodeLabel.TextLabel(label ?: name), shape ?: NodeShape.ShapeRect)
            nodes[id] = node
            changes += Change.NodeAdded(node)
        } else if (shape != null) {
            nodes[id] = existing.copy(label = NodeLabel.TextLabel(label ?: name), shape = shape)
        }
        val cluster = openClusters.lastOrNull()
        // clustered makes the first subgraph win: a node mentioned again inside another subgraph
        // stays where it was. A node first seen outside every subgraph can still join a later one.
        if (cluster != null && clustered.add(id)) cluster.nodeIds += id
        return id
    }

    private class Link(val kind: EdgeKind, val arrow: ArrowKind, val label: String?, val style: EdgeStyle)

    private fun readLink(cursor: Cursor): Link {
        /**
         * The labelled form is tried first. Its lookahead keeps --> or --- from being read as an
         * opening -- with the rest as its label, so those fall through to LINK.
         */
        val labelled = cursor.take(LABELLED_LINK)
        val (start, arrow, inlineLabel) = if (labelled != null) {
            // The opening and closing are joined into one arrow: A -- yes --> B gives ---->, a
            // solid link with a head at its end, labelled yes.
            Triple(labelled.groupValues[1], labelled.groupValues[2] + labelled.groupValues[4], labelled.groupValues[3].trim())
        } else {
            val plain = cursor.take(LINK) ?: throw IllegalArgumentException("expected a link at '${cursor.text.substring(cursor.at)}'")
            Triple(plain.groupValues[1], plain.groupValues[2], null)
        }
        /**
         * A |text| right after the link wins over an inline label.
         */
        val pipeLabel = cursor.take(PIPE_LABEL)?.groupValues?.get(1)?.trim()
        val kind = when {
            '.' in arrow -> EdgeKind.DOTTED
            '=' in arrow -> EdgeKind.THICK
            else -> EdgeKind.SOLID
        }
        val ends = when {
            // A < before a headed link gives heads at both ends; before an unheaded one, such as
            // <---, it gives none.
            !arrow.endsWith(">") -> ArrowKind.NONE
            start == "<" -> ArrowKind.BOTH
            else -> ArrowKind.END
        }
        val style = when (kind) {
            // Dotted links draw 4-on 4-off dashes and thick ones a 3.5 width; solid links keep the
            // default style.
            EdgeKind.DOTTED -> EdgeStyle(dash = listOf(4f, 4f))
            EdgeKind.THICK -> EdgeStyle(width = 3.5f)
            else -> EdgeStyle()
        }
        /**
         * The label loses one pair of quotes, and an empty or absent label becomes null.
         */
        return Link(kind, ends, unquote(pipeLabel ?: inlineLabel ?: "").ifEmpty { null }, style)
    }

    private fun assignClass(id: NodeId, className: String) {
        val current = styles.classAssignments[id].orEmpty()
        // Adds the class name to the ones the node already has; earlier assignments are kept.
        styles.classAssignments = styles.classAssignments + (id to current + className)
    }

    /**
     * Strips one pair of surrounding double quotes only when both ends have one; a lone quote
     * character stays as it is.
     */
    private fun unquote(text: String): String =
        if (text.length >= 2 && text.startsWith("\"") && text.endsWith("\"")) text.substring(1, text.length - 1) else text

    /** A node shape's opening token and the closing tokens that end it, each with the shape it makes. */
    internal class ShapeSyntax(val open: String, val closes: List<Pair<String, NodeShape>>)

    internal companion object {
        val NODE_ID = Regex("""[A-Za-z0-9_]+(?:[.\-][A-Za-z0-9_]+)*""")
        val AMPERSAND = Regex("&")
        val CLASS_SUFFIX = Regex(""":::([A-Za-z0-9_\-]+)""")
        /**
         * The opening may be --, == or -., and the closing may be headed or plain, with at least
         * three dashes or equals signs, or a dotted end.
         */
        val LABELLED_LINK = Regex("""(<?)(--|==|-\.)(?![->=.])\s*(.+?)\s*(-{2,}>|={2,}>|\.-+>|-{3,}|={3,}|\.-+)""")
        /**
         * Headed forms come before plain ones, so --> is taken whole rather than as --- missing
         * its head; -{3,} needs three dashes, so a bare -- never matches.
         */
        val LINK = Regex("""(<?)(-{2,}>|={2,}>|-\.+->|-{3,}|={3,}|-\.+-)""")
        val PIPE_LABEL = Regex("""\|([^|]*)\|""")
        /**
         * Tried in order and the first opening that matches wins, so each opening comes before its
         * prefixes: ((( before ((, which comes before ([ and (, and [[, [(, [/ and [\ come before
         * [.
         */
        val SHAPES = listOf(
            ShapeSyntax("(((", listOf(")))" to NodeShape.DoubleCircle)),
            ShapeSyntax("((", listOf("))" to NodeShape.ShapeCircle)),
            ShapeSyntax("([", listOf("])" to NodeShape.ShapeStadium)),
            ShapeSyntax("(", listOf(")" to NodeShape.ShapeRounded)),
            ShapeSyntax("[[", listOf("]]" to NodeShape.Subroutine)),
            ShapeSyntax("[(", listOf(")]" to NodeShape.Cylinder)),
            ShapeSyntax("[/", listOf("/]" to NodeShape.ShapeParallelogram, "\\]" to NodeShape.ShapeTrapezoid)),
            ShapeSyntax("[\\", listOf("\\]" to NodeShape.ShapeParallelogram, "/]" to NodeShape.InvTrapezoid)),
            ShapeSyntax("[", listOf("]" to NodeShape.ShapeRect)),
            ShapeSyntax("{{", listOf("}}" to NodeShape.HexagonIcon)),
            ShapeSyntax("{", listOf("}" to NodeShape.Diamond)),
            ShapeSyntax(">", listOf("]" to NodeShape.Named("asymmetric"))),
        )
    }
}
