package source

import batch.BatchResult
import batch.Change
import diagram.render.StyleParser
import ir.ArrowKind
import ir.Diagnostic
import ir.DiagramModel
import ir.Edge
import ir.EdgeStyle
import ir.GraphConfig
import ir.Node
import ir.NodeId
import ir.NodeLabel
import ir.NodeShape
import ir.NodeStyle
import ir.Rgb
import parsing.LineReader

/**
 * The PlantUML ditaa parser, fed one body line at a time as typed (`@startditaa`/`@endditaa` are
 * read by the engine). The lines form a character grid (column = index in the line, row = body
 * line): a closed outline of `-`, `|` and `+` (or rounded `/` `\`) corners is a box, and a line of
 * `-`, `|`, `+` between two boxes is an edge. `'` comment and `skinparam` lines keep their row blank.
 */
class GraphSource {
    private val grid = mutableListOf<String>()
    private val lines = LineReader()
    private val attributes = LinkedHashMap<String, String>()
    private val seenNodes = mutableSetOf<NodeId>()
    private val seenEdges = mutableSetOf<Pair<NodeId, NodeId>>()
    private val reportedOpen = mutableSetOf<Pair<Int, Int>>()
    private var boxes = emptyList<Box>()
    private var model = DiagramModel()

    /** A box's outline cells, from its top-left (col0, row0) to its bottom-right (col1, row1) corner. */
    private class Box(val col0: Int, val row0: Int, val col1: Int, val row1: Int) {
        // The id comes from the top-left corner, for example "r2c0", so redrawing a box in another
        // place changes its id.
        val id = NodeId("r${row0}c$col0")

        fun onOutline(row: Int, col: Int) =
            row in row0..row1 && col in col0..col1 && (row == row0 || row == row1 || col == col0 || col == col1)

        fun covers(row: Int, col: Int) = row in row0..row1 && col in col0..col1
    }

    fun append(line: String): BatchResult = lines.read(line) { text, changes ->
        when {
            // Comment and skinparam lines still add a row, so row numbers stay in step with source
            // lines.
            text.startsWith("'") -> grid += ""
            text.startsWith("skinparam", ignoreCase = true) -> {
                grid += ""
                val words = text.split(Regex("""\s+"""))
                // Only the exact three-word form `skinparam handwritten <value>` is taken.
                if (words.size == 3 && words[1].equals("handwritten", ignoreCase = true)) {
                    attributes[HANDWRITTEN] = words[2].lowercase()
                } else {
                    lines.report("ditaa takes no such skinparam: $text", changes)
                }
            }
            else -> grid += line
        }
        // The whole grid is read again after every line, since a box closes only once its bottom
        // edge arrives.
        rebuild(changes)
    }

    /** The end of the text when [isFinal] is true: a box still open becomes a diagnostic. */
    fun finish(isFinal: Boolean): BatchResult = lines.end { changes ->
        if (isFinal) {
            // The line of row 0: the `@start` line before it is counted but is no row.
            val top = lines.lineNumber - grid.size + 1
            for (row in grid.indices) for (col in grid[row].indices) {
                // add returns false for a corner already reported, so a later final call does not
                // report it twice.
                if (isOpenBox(row, col) && reportedOpen.add(row to col)) {
                    lines.report("the box opened at column ${col + 1} is not closed", changes, top + row)
                }
            }
        }
    }

    fun snapshot(): DiagramModel = model

    fun diagnosticsSnapshot(): List<Diagnostic> = lines.diagnostics()

    /**
     * Cells past the end of a line or the grid read as a space, so every scan stops without bounds
     * checks.
     */
    private fun at(row: Int, col: Int): Char = grid.getOrNull(row)?.getOrNull(col) ?: ' '

    /** Reads the whole grid again; the changes name the boxes and edges not seen before. */
    private fun rebuild(changes: MutableList<Change>) {
        boxes = grid.indices.flatMap { row -> grid[row].indices.mapNotNull { col -> closedBox(row, col) } }
        val nodes = boxes.map(::nodeOf)
        val edges = lineEdges()
        model = DiagramModel(nodes, edges, config = GraphConfig(attributes = attributes.toMap()))
        // Only ids and pairs not seen before become changes, because rebuild runs after every
        // line.
        nodes.filter { seenNodes.add(it.id) }.forEach { changes += Change.NodeAdded(it) }
        edges.filter { seenEdges.add(it.from to it.to) }.forEach { changes += Change.EdgeAdded(it) }
    }

    /** The smallest closed outline whose top-left corner is at [row], [col], or null. */
    private fun closedBox(row: Int, col: Int): Box? {
        // The top edge is scanned rightwards, and each '+' or '\' on it is tried as the top-right
        // corner. For each such corner the left side is scanned downwards, so the first pair that
        // closes gives the smallest box.
        if (at(row, col) !in "+/") return null
        var right = col + 1
        while (at(row, right) in "-+\\") {
            if (at(row, right) != '-') {
                var bottom = row + 1
                while (at(bottom, col) in "|+\\") {
                    // With bottom >= row + 2 there is at least one row inside. The bottom-left
                    // cell must be '+' or '\', the bottom-right '+' or '/', the right side '|' or
                    // '+', and the bottom edge '-' or '+'.
                    val closed = bottom >= row + 2 && at(bottom, col) != '|' && at(bottom, right) in "+/" &&
                        (row + 1 until bottom).all { at(it, right) in "|+" } &&
                        (col + 1 until right).all { at(bottom, it) in "-+" }
                    if (closed) return Box(col, row, right, bottom)
                    // A '\' on the left side is a rounded bottom-left corner, so the side can go
                    // no lower.
                    if (at(bottom, col) == '\\') break
                    bottom++
                }
            }
            // A '\' on the top edge is a rounded top-right corner, so the edge can go no further
            // right.
            if (at(row, right) == '\\') break
            right++
        }
        return null
    }

    /** A corner with a top edge and two sides going down that no closed box holds. */
    private fun isOpenBox(row: Int, col: Int): Boolean {
        // A corner on any closed box's outline is never reported as open.
        if (at(row, col) !in "+/" || at(row + 1, col) != '|' || boxes.any { it.onOutline(row, col) }) return false
        var right = col + 1
        while (at(row, right) in "-+\\") {
            if (at(row, right) != '-' && at(row + 1, right) == '|') return true
            right++
        }
        return false
    }

    private fun nodeOf(box: Box): Node {
        // The text inside the box, less the cells of boxes drawn within it.
        val rows = (box.row0 + 1 until box.row1).map { row ->
            (box.col0 + 1 until box.col1).map { col ->
                if (boxes.any { it !== box && box.covers(it.row0, it.col0) && it.covers(row, col) }) ' ' else at(row, col)
            }.joinToString("")
        }
        val text = rows.joinToString("\n")
        // The first tag that names a known shape wins, and with none the box is a rectangle. All
        // tags, known or not, are removed from the label.
        val shape = TAG.findAll(text).mapNotNull { SHAPES[it.groupValues[1]] }.firstOrNull() ?: NodeShape.ShapeRect
        val fill = COLOUR.find(text)?.groupValues?.get(1)?.let { code ->
            NAMED_COLOURS[code] ?: code.fold(0xFF) { argb, digit -> (argb shl 8) or digit.digitToInt(16) * 17 }
        }
        val label = rows.map { COLOUR.replace(TAG.replace(it, ""), "").trim() }.filter { it.isNotEmpty() }
        val rounded = listOf(at(box.row0, box.col0), at(box.row0, box.col1), at(box.row1, box.col0), at(box.row1, box.col1))
            .any { it == '/' || it == '\\' }
        return Node(
            id = box.id,
            label = NodeLabel.TextLabel(label.joinToString("\n")),
            shape = shape,
            style = NodeStyle(
                fill = fill?.let(::Rgb),
                textColor = fill?.takeIf(StyleParser::isDarkColor)?.let { Rgb(0xFFFFFFFF.toInt()) },
            ),
            attributes = buildMap {
                put(GRID, "${box.col0},${box.row0},${box.col1},${box.row1}")
                if (rounded) put(ROUNDED, "true")
            },
        )
    }

    private fun connects(row: Int, col: Int, horizontal: Boolean) =
        at(row, col) in (if (horizontal) "-=<>+" else "|:^v+")

    /** A cell that may carry a line: a line character on no box's outline. */
    private fun isLineCell(row: Int, col: Int) =
        (connects(row, col, true) || connects(row, col, false)) && boxes.none { it.onOutline(row, col) }

    /** Each run of joined line cells that touches two or more boxes is an edge from the first box it meets. */
    private fun lineEdges(): List<Edge> {
        val visited = mutableSetOf<Pair<Int, Int>>()
        val edges = mutableListOf<Edge>()
        for (row in grid.indices) for (col in grid[row].indices) {
            if (row to col in visited || !isLineCell(row, col)) continue
            val cells = mutableListOf<Pair<Int, Int>>()
            val queue = ArrayDeque(listOf(row to col))
            visited += row to col
            // The box each end meets, with the cell that meets it.
            val ends = LinkedHashMap<Box, Pair<Int, Int>>()
            while (queue.isNotEmpty()) {
                val cell = queue.removeFirst()
                cells += cell
                val (r, c) = cell
                for ((dr, dc) in listOf(0 to 1, 0 to -1, 1 to 0, -1 to 0)) {
                    val horizontal = dr == 0
                    if (!connects(r, c, horizontal)) continue
                    val next = r + dr to c + dc
                    // A neighbour on a box outline makes that box an end, even though the
                    // neighbour is not followed. putIfAbsent keeps only the first line cell found
                    // for each box.
                    boxes.firstOrNull { it.onOutline(next.first, next.second) }?.let { ends.putIfAbsent(it, cell) }
                    // A step is taken only when both this cell and the next carry a line in that
                    // direction. So a '-' joins a '|' only through a '+'.
                    if (next !in visited && isLineCell(next.first, next.second) && connects(next.first, next.second, horizontal)) {
                        visited += next
                        queue += next
                    }
                }
            }
            // A run that reaches fewer than two boxes is no edge.
            if (ends.size < 2) continue
            // One '=' or ':' anywhere in the run makes every edge from it dashed.
            val dashed = cells.any { (r, c) -> at(r, c) == '=' || at(r, c) == ':' }
            // The first box met in scan order is the source. A run touching three boxes gives two
            // edges, both starting from that box.
            val (first, firstCell) = ends.entries.first().toPair()
            ends.entries.drop(1).forEach { (box, cell) ->
                val headAtStart = at(firstCell.first, firstCell.second) in "<>^v"
                val headAtEnd = at(cell.first, cell.second) in "<>^v"
                edges += Edge(
                    from = first.id,
                    to = box.id,
                    arrow = when {
                        headAtStart && headAtEnd -> ArrowKind.BOTH
                        headAtStart -> ArrowKind.START
                        headAtEnd -> ArrowKind.END
                        else -> ArrowKind.NONE
                    },
                    style = EdgeStyle(dash = if (dashed) listOf(6f, 4f) else null),
                )
            }
        }
        return edges
    }

    private companion object {
        const val GRID = "plantuml.ditaa.grid"
        const val ROUNDED = "plantuml.ditaa.rounded"
        const val HANDWRITTEN = "plantuml.ditaa.handwritten"
        val TAG = Regex("""\{(\w+)\}""")
        /**
         * A code must stand as a word of its own, and hex codes are uppercase only, so
         * digitToInt(16) always succeeds.
         */
        val COLOUR = Regex("""\bc(RED|GRE|BLU|PNK|YEL|BLK|[0-9A-F]{3})\b""")
        val SHAPES = mapOf(
            "s" to NodeShape.ShapeBox,
            "io" to NodeShape.ShapeParallelogram,
            "c" to NodeShape.ShapeRecord,
            "o" to NodeShape.ShapeEllipse,
            "tr" to NodeShape.ShapeTrapezoid,
            "d" to NodeShape.ShapeCutCorner,
            "mo" to NodeShape.HexagonIcon,
        )
        val NAMED_COLOURS = mapOf(
            "RED" to 0xFFE0503C.toInt(),
            "GRE" to 0xFF4CAF50.toInt(),
            "BLU" to 0xFF3F7FD0.toInt(),
            "PNK" to 0xFFF4A6C0.toInt(),
            "YEL" to 0xFFF6D34A.toInt(),
            "BLK" to 0xFF202020.toInt(),
        )
    }
}
