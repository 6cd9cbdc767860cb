/*
 * Checks that GraphSource reads ASCII-art diagrams into a graph model: boxes with their text, grid
 * span, shape tag and colour, lines with arrow ends and dash style, and diagnostics. The parse
 * helper appends every line and calls finish(true) before the model is read.
 */
package source

import ir.ArrowKind
import ir.NodeShape
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GraphSourceTest {
    private fun parse(vararg lines: String) = GraphSource().apply {
        lines.forEach { append(it) }
        finish(true)
    }

    @Test
    fun boxesTakeTheirCellsTextRoundingTagsAndColour() {
        val model = parse(
            "' comment",
            "    /-----\\ +----+ +----+ +----+ +----+ +----+ +----+ +----+",
            "    |Two  | |{s} | |{io}| |{c} | |{o} | |{tr}| |{d} | |{mo}|",
            "    |lines| |c1F0| |    | |    | |    | |    | |    | |    |",
            "    \\-----/ +----+ +----+ +----+ +----+ +----+ +----+ +----+",
        ).snapshot()
        val first = model.nodes.first()
        assertEquals("Two\nlines", first.label.text())
        // The grid holds left column, top row, right column and bottom row: the rounded box spans
        // columns 4 to 10 and rows 1 to 4, the comment line counting as row 0.
        assertEquals("4,1,10,4", first.attributes["plantuml.ditaa.grid"])
        assertEquals("true", first.attributes["plantuml.ditaa.rounded"])
        assertEquals(
            listOf(
                NodeShape.ShapeRect, NodeShape.ShapeBox, NodeShape.ShapeParallelogram, NodeShape.ShapeRecord,
                NodeShape.ShapeEllipse, NodeShape.ShapeTrapezoid, NodeShape.ShapeCutCorner, NodeShape.HexagonIcon,
            ),
            model.nodes.map { it.shape },
        )
        // The c1F0 cell sets the fill instead of appearing as text.
        assertEquals(0xFF11FF00.toInt(), model.nodes[1].style.fill?.argb)
        // Tag and colour cells are dropped from the label, leaving the second box's text empty.
        assertEquals("", model.nodes[1].label.text())
    }

    @Test
    fun linesJoinBoxesWithArrowEndsAndDashes() {
        val model = parse(
            "+--+   +--+   +--+   +--+",
            "|A |<--|B |==>|C |---|D |",
            "+--+   +--+   +--+   +--+",
            " ^",
            " :",
            " v",
            "+--+",
            "|E |",
            "+--+",
        ).snapshot()
        // Node ids are r<row>c<column> of each box's top-left corner, both counted from 0, and
        // each edge keeps its arrow kind and whether it is dashed.
        val edges = model.edges.associate { "${it.from.value}-${it.to.value}" to (it.arrow to (it.style.dash != null)) }
        // A head beside the from box gives START, == and : give dashed lines, and ^ with v gives
        // BOTH.
        assertEquals(
            mapOf(
                "r0c0-r0c7" to (ArrowKind.START to false),
                "r0c7-r0c14" to (ArrowKind.END to true),
                "r0c14-r0c21" to (ArrowKind.NONE to false),
                "r0c0-r6c0" to (ArrowKind.BOTH to true),
            ),
            edges,
        )
    }

    @Test
    fun anOpenBoxAndAnUnknownSkinparamAreReportedWithTheirLines() {
        val source = parse("skinparam handwritten true", "skinparam shadowing false", "", "  +---+", "  |   |")
        // Diagnostics name input positions: the unknown shadowing skinparam at 2 and the unclosed
        // box starting at 4, the blank line still counting.
        assertEquals(listOf(2, 4), source.diagnosticsSnapshot().map { it.line })
        assertEquals("true", source.snapshot().config.attributes["plantuml.ditaa.handwritten"])
    }
}
