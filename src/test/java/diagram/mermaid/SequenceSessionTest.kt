/*
 * Checks Mermaid sequence diagrams at three depths. A session fed text in chunks must draw every
 * label cleanly. IrBuilder must turn arrows, aliases, activations and blocks into SequenceData and
 * report bad lines. The default layout must space headers, order rows and keep frames around their
 * messages. The parse helper gives IrBuilder each trimmed line as a Token with its 1-based number,
 * followed by a Newline.
 */
package diagram.mermaid

import app.diagram.headlessMeasurer
import batch.BatchItem
import draw.DrawCommand
import engine.DefaultLayouts
import engine.DiagramEngine
import ir.MessageKind
import ir.NodeId
import ir.SequenceData
import ir.SourceLanguage
import options.LayoutOptions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import parser.IrBuilder

class SequenceSessionTest {
    private fun parse(text: String) = IrBuilder().apply {
        text.trimIndent().lines().forEachIndexed { i, line -> acceptLine(listOf(BatchItem.Token(line, i + 1), BatchItem.Newline)) }
    }

    @Test
    fun streamedSequenceDrawsHeadersMessagesNotesAndASelfLoop() {
        // Nine-character chunks split keywords and arrows across appendText calls, so the drawing
        // must come out the same as if each line arrived whole.
        val session = DiagramEngine.createSession(SourceLanguage.Mermaid, textMeasurer = headlessMeasurer())
        "sequenceDiagram\nparticipant A as Alice\nA->>+Bob: Hi Bob\nBob->>Bob: think\nNote over A,Bob: chat\nBob-->>-A: Hi\n"
            .chunked(9).forEach { session.appendText(it) }
        val final = session.finish()

        val texts = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().map { it.text }
        assertTrue(texts.containsAll(listOf("Alice", "Bob", "Hi Bob", "think", "chat", "Hi")), texts.toString())
        // Bob->>Bob is the only self-message here, and its loop is expected as some path of
        // exactly four segments.
        assertTrue(final.drawCommands.any { it is DrawCommand.PathElement && it.path.segments.size == 4 }, "self-message loop")
        assertEquals(emptyList<Any>(), final.diagnostics)
    }

    @Test
    fun parserReadsArrowsAliasesActivationsAndNestedBlocksWhileBadLinesBecomeDiagnostics() {
        val builder = parse("""
            sequenceDiagram
            actor U as The user
            U->>S: a
            U->S: b
            S-->>+U: c
            S-->U: d
            U-xS: e
            U--xS: f
            loop again
            alt yes
            S-)U: g
            else no
            U--)-S: h
            end
            end
            activate S
            Note left of U: n
            deactivate S
            end
            else
            U=>S
        """)
        val ir = builder.snapshot()
        // S is never declared, so it takes its id as its label, while U keeps the actor alias
        // text.
        assertEquals(listOf("U" to "The user", "S" to "S"), ir.participants.map { it.id to it.label.text() })
        // There are nine entries for nine lines: ->> and -> both give SOLID, -->> and --> give
        // DASHED, -x and --x give CROSS, -) and --) give OPEN, and the note counts as a message
        // too.
        assertEquals(listOf("SOLID", "SOLID", "DASHED", "DASHED", "CROSS", "CROSS", "OPEN", "OPEN", "NOTE"), ir.messages.map { it.kind.name })
        // Activation ends are message indexes. The +U on c (index 2) opens U, and the minus in
        // U--)-S on h (index 7) closes it. The activate and deactivate lines for S take the latest
        // index: 7 before the note and 8 after it.
        assertEquals(listOf(SequenceData.Activation("U", 2, 7), SequenceData.Activation("S", 7, 8)), ir.activations)
        // Both frames span g and h, indexes 6 and 7, and the else inside alt starts no new
        // fragment.
        assertEquals(listOf(SequenceData.FragmentType.LOOP to 6..7, SequenceData.FragmentType.ALT to 6..7),
            ir.fragments.map { it.type to it.firstMessage..it.lastMessage })
        assertEquals(listOf(19, 20, 21), builder.diagnosticsSnapshot().map { it.line })
    }

    @Test
    fun layoutSpacesHeadersOrdersRowsAndBoxesAndFramesHoldTheirRows() {
        val ir = parse("""
            sequenceDiagram
            A->>+B: a label long enough to push the lifelines apart
            Note right of B: beside
            loop
            opt
            B-->>-C: x
            C->>C: self
            end
            end
        """).snapshot()
        val laid = DefaultLayouts.layoutEngine(headlessMeasurer()).layout(null, ir, LayoutOptions())
        val headers = listOf("A", "B", "C").map { laid.nodeBoxes.getValue(NodeId(it)) }
        headers.zipWithNext().forEach { (l, r) -> assertTrue(l.right < r.left, "$l before $r") }
        val label = headlessMeasurer().measure(ir.messages[0].label.text(), draw.Font("sans-serif", 11f)).width
        // Left plus right is twice a box's centre, so B's centre must lie more than one label
        // width to the right of A's.
        assertTrue(headers[1].left + headers[1].right - headers[0].left - headers[0].right > 2 * label)
        assertEquals(listOf("A", "B", "C", "B#act#0", "note#0", "frag#0", "frag#1"), laid.nodeBoxes.keys.map { it.value })
        assertEquals(ir.messages.filter { it.kind != MessageKind.NOTE }.map { NodeId(it.from) to NodeId(it.to) },
            laid.edgeLayouts.map { it.from to it.to })
        // Rows are the first message's y, the note's top and then each later message's start y.
        // Being sorted means rows follow source order with the note in its place.
        val rows = listOf(laid.edgeLayouts[0].points[0].y, laid.nodeBoxes.getValue(NodeId("note#0")).top) +
            laid.edgeLayouts.drop(1).map { it.points[0].y }
        assertEquals(rows.sorted(), rows)
        assertTrue(rows.first() > headers[0].bottom && laid.bounds.bottom > laid.edgeLayouts.last().points.maxOf { it.y })
        val (outer, inner) = listOf("frag#0", "frag#1").map { laid.nodeBoxes.getValue(NodeId(it)) }
        laid.edgeLayouts.drop(1).flatMap { it.points }.forEach {
            assertTrue(it.x > inner.left && it.x < inner.right && it.y > inner.top && it.y < inner.bottom, "$it outside $inner")
        }
        assertTrue(outer.left < inner.left && outer.top < inner.top && outer.right > inner.right && outer.bottom > inner.bottom)
    }
}
