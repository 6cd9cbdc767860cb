/*
 * Streams block-beta sources into Mermaid sessions in 11-character chunks. The tests check that
 * labels and class colours are drawn, how grid rows place items with spans and spaces, that a
 * composite holds its members, that boxes do not overlap, where edges end, and that a link between
 * neighbours leaves room for its label and head.
 */
package diagram.mermaid

import app.diagram.headlessMeasurer
import draw.Color
import draw.DrawCommand
import draw.Font
import draw.PathSegment
import draw.Rect
import engine.DiagramEngine
import ir.NodeId
import ir.SourceLanguage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BlockSessionTest {
    /**
     * Appending a newline completes the last line. Chunks of 11 characters split lines mid-token.
     */
    private fun finish(source: String) = DiagramEngine.createSession(SourceLanguage.Mermaid, textMeasurer = headlessMeasurer())
        .also { session -> source.trimIndent().plus("\n").chunked(11).forEach { session.appendText(it) } }
        .finish()

    @Test
    fun streamedBlockDiagramDrawsEveryLabelAndItsClassColour() {
        val final = finish("""
            block-beta
              columns 3
              a["Start"] b:2
              block:grp:2
                c(("Ring")) d{"Check"}
              end
              e<["Go"]>(down)
              a -- "next" --> d
              classDef hot fill:#ff9966
              class d hot
        """)
        val texts = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().map { it.text }
        // b has no label text, so its id is drawn. The composite's id grp is drawn as its title.
        assertTrue(texts.containsAll(listOf("Start", "b", "Ring", "Check", "Go", "next", "grp")), texts.toString())
        assertEquals(emptyList<Any>(), final.diagnostics)
        val hot = Color(0xFFFF9966.toInt())
        // At least one arrow element carries the fill from classDef hot.
        assertTrue(final.drawCommands.any { it is DrawCommand.ArrowElement && it.color == hot })
    }

    @Test
    fun itemsFillRowsSpanCellsAndStayInsideTheirComposite() {
        val laidOut = finish("""
            block-beta
              columns 3
              a b:2
              c space d
              e:2 f:2
              block:box:3
                columns 2
                m n o
              end
              a --> f
              o --> a
        """).laidOut!!
        val box = laidOut.nodeBoxes.mapKeys { it.key.value }
        val a = box.getValue("a")
        // The gap between columns is measured from a to b and reused for every spacing below.
        val gap = box.getValue("b").left - a.right
        // b:2 spans two cells, so its width is two cell widths plus the gap between them.
        assertEquals(2 * a.size.width + gap, box.getValue("b").size.width, 0.01f)
        // In "c space d" the space holds the middle column, so d starts two cell-plus-gap steps
        // right of a.
        assertEquals(a.left + 2 * (a.size.width + gap), box.getValue("d").left, 0.01f)
        // Rows are separated by the same gap; the first row's height equals a's.
        assertEquals(a.bottom + gap, box.getValue("c").top, 0.01f)
        // f does not fit beside e and starts the next row.
        assertEquals(a.left, box.getValue("f").left, 0.01f)
        // e:2 takes two of the three columns, so f:2 cannot fit beside it.
        assertTrue(box.getValue("f").top >= box.getValue("e").bottom)

        val composite = laidOut.clusterBoxes.getValue(NodeId("box"))
        val members = listOf("m", "n", "o").map(box::getValue)
        // Members fit inside the composite and leave more than 12 units above them for the title.
        assertTrue(members.all { it.left >= composite.left && it.right <= composite.right && it.top > composite.top + 12f && it.bottom <= composite.bottom })
        // With columns 2 inside the composite, o wraps under m.
        assertEquals(members[0].left, members[2].left, 0.01f)
        // The composite joins the outside group. Members are compared only with each other, since
        // the composite must hold them.
        val outside = laidOut.nodeBoxes.values - members.toSet() + composite
        for (p in outside + members) for (q in outside + members) {
            if (p !== q && (p in members) == (q in members)) assertTrue(!overlaps(p, q), "$p overlaps $q")
        }

        assertEquals(listOf("a" to "f", "o" to "a"), laidOut.edgeLayouts.map { it.from.value to it.to.value })
        val first = laidOut.edgeLayouts.first().points
        // f lies directly below a, so the edge leaves a's bottom and ends on f's top.
        assertEquals(a.bottom, first.first().y, 0.01f)
        assertEquals(box.getValue("f").top, first.last().y, 0.01f)
    }

    @Test
    fun aLabelledLinkBetweenNeighboursLeavesRoomForItsLabelAndHead() {
        val final = finish("""
            block-beta
              a["Left block"] b["Right block"] c["API server"]
              a -- "goes to" --> b
        """)
        val box = final.laidOut!!.nodeBoxes.mapKeys { it.key.value }
        val a = box.getValue("a")
        val b = box.getValue("b")
        // The label's background box is the only box element drawn at zIndex 8.
        val label = final.drawCommands.filterIsInstance<DrawCommand.BoxElement>().single { it.zIndex == 8 }.rect
        val head = final.drawCommands.filterIsInstance<DrawCommand.ArrowElement>().single().path.segments
            .mapNotNull { (it as? PathSegment.LineTo)?.point?.x }.min()
        // The label box is at least as wide as its text measured in sans-serif at 11.
        assertTrue(label.size.width >= headlessMeasurer().measure("goes to", Font("sans-serif", 11f)).width, "$label")
        // Left to right: a, then the label, then the arrow head, then b, with no overlap.
        assertTrue(a.right < label.left && label.right < head && head < b.left, "$a $label $head $b")
        // b and c share no link, so the plain 16-unit gap between neighbours stays.
        assertEquals(16f, box.getValue("c").left - b.right, 0.01f)
    }

    /**
     * Strict comparisons, so boxes that share only an edge do not count as overlapping.
     */
    private fun overlaps(p: Rect, q: Rect) = p.left < q.right && q.left < p.right && p.top < q.bottom && q.top < p.bottom
}
