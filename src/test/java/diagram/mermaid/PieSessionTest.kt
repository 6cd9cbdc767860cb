/*
 * Checks pie charts by streaming through an engine session, by parsing with PieStore directly, and
 * by laying out with PieLayouter. The tests cover the title, showData values, comments, rejected
 * slices, and legend rows placed right of the disc, apart from each other and within the bounds.
 */
package diagram.mermaid

import app.diagram.headlessMeasurer
import batch.BatchItem
import draw.DrawCommand
import engine.DiagramEngine
import ir.NodeId
import ir.NodeLabel
import ir.PieData
import ir.SourceLanguage
import options.LayoutOptions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import pielayout.PieLayouter
import stores.PieStore

class PieSessionTest {
    @Test
    fun streamedPieDrawsTitleWedgesAndEveryLegendRow() {
        val session = DiagramEngine.createSession(SourceLanguage.Mermaid, textMeasurer = headlessMeasurer())
        "pie showData\n  title Pets adopted\n  \"Dogs\" : 386\n  \"Cats\" : 85.5\n  \"Rats\" : 15\n".chunked(11).forEach { session.appendText(it) }
        val final = session.finish()

        val texts = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().map { it.text }
        // With showData, each slice's value is drawn as its own text beside the label.
        assertTrue(texts.containsAll(listOf("Pets adopted", "Dogs", "386", "Cats", "85.5", "Rats", "15")), texts.toString())
        assertEquals(3, final.drawCommands.filterIsInstance<DrawCommand.ArrowElement>().size)
        assertEquals(emptyList<Any>(), final.diagnostics)
    }

    @Test
    fun parserReadsHeaderTitlesAndSkipsCommentsWhileABadSliceBecomesADiagnostic() {
        fun parse(vararg lines: String) = PieStore().apply {
            lines.forEachIndexed { index, line -> acceptLine(listOf(BatchItem.Token(line, index + 1), BatchItem.Newline)) }
        }
        // A title may follow the header on the same line.
        assertEquals("On header", parse("pie showData title On header").snapshot().title)
        val store = parse("%% note", "pie", "title Alone", "\"A\" : 1.5", "B : 2", "\"C\" : 0", "%% \"D\" : 4", "\"E\" : 3")
        assertEquals("Alone", store.snapshot().title)
        assertEquals(listOf("A" to 1.5, "E" to 3.0), store.snapshot().slices.map { it.label.text() to it.value })
        assertEquals(listOf(5, 6), store.diagnosticsSnapshot().map { it.line })
        assertEquals(listOf(1), parse("\"A\" : 1", "pie").diagnosticsSnapshot().map { it.line })
    }

    @Test
    fun legendRowsSitRightOfTheDiscApartAndInsideTheBounds() {
        val slices = listOf("A long label", "B", "C").map { PieData.Slice(NodeLabel.TextLabel(it), 2.0) }
        val laid = PieLayouter(headlessMeasurer()).layout(null, PieData("Title", slices), LayoutOptions())
        val title = laid.nodeBoxes.getValue(NodeId("pie:title"))
        val rows = slices.indices.map { laid.nodeBoxes.getValue(NodeId("pie:legend:$it")) }
        // Each legend row starts past x = 260, at least 10 below the title, and is at least 14
        // high.
        rows.forEach { assertTrue(it.left > 260f && it.top >= title.bottom + 10f && it.bottom - it.top >= 14f, "$it") }
        rows.zipWithNext().forEach { (upper, lower) -> assertTrue(upper.bottom <= lower.top, "$upper overlaps $lower") }
        (laid.nodeBoxes.values + title).forEach {
            assertTrue(it.right + 20f <= laid.bounds.right && it.bottom + 20f <= laid.bounds.bottom, "$it outside ${laid.bounds}")
        }
        // The bounds must extend at least 10 + 240 + 20 = 270 units below the title's bottom.
        assertTrue(title.bottom + 10f + 240f + 20f <= laid.bounds.bottom)
    }
}
