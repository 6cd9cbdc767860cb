/*
 * Streams flowcharts through engine sessions and checks the finished draw commands and layout. The
 * tests cover drawn labels, the patches each append returns, linkStyle colouring, edge label
 * placement between the nodes, and a subgraph box that holds its members, including a nested
 * subgraph, below its wrapped title while keeping an outside node out.
 */
package diagram.mermaid

import app.diagram.headlessMeasurer
import draw.Color
import draw.DrawCommand
import engine.DiagramEngine
import ir.NodeId
import ir.SourceLanguage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FlowchartSessionTest {
    private val source = """
        flowchart TD
          A[Start] --> B{Check}
          B -->|yes| C([Done])
          B -. no .-> D((Retry))
          subgraph grp [Work area]
            D --> A
          end
          linkStyle 0 stroke:#ff0000
    """.trimIndent() + "\n"

    @Test
    fun streamedFlowchartDrawsEveryLabelAndPatchesAddTheNewParts() {
        val session = DiagramEngine.createSession(SourceLanguage.Mermaid, textMeasurer = headlessMeasurer())
        val chunks = source.chunked(17)
        // Each appendText returns a patch. The added nodes across all patches must list A, B, C
        // and D once each in order, and four edges in total, including D --> A inside the
        // subgraph.
        val patches = chunks.map { session.appendText(it) }
        val final = session.finish()

        val texts = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().map { it.text }
        assertTrue(texts.containsAll(listOf("Start", "Check", "Done", "Retry", "yes", "no", "Work area")), texts.toString())
        assertEquals(listOf("A", "B", "C", "D").map(::NodeId), patches.flatMap { it.addedNodes })
        assertEquals(4, patches.sumOf { it.addedEdges.size })
        assertTrue(patches.any { it.addedDrawCommands.isNotEmpty() })
        assertTrue(final.isFinal)
        assertEquals(emptyList<Any>(), final.diagnostics)

        // linkStyle counts links from 0, so only the first link (A --> B) turns red.
        val red = Color(0xFFFF0000.toInt())
        val redLines = final.drawCommands.filterIsInstance<DrawCommand.PathElement>().filter { it.color == red }
        assertEquals(1, redLines.size)
        val bounds = final.laidOut!!.nodeBoxes
        val start = redLines.single().path.segments.first() as draw.PathSegment.MoveTo
        // The red link is A --> B, so in a TD layout its first point must be at or below A's
        // bottom, within half a unit.
        assertTrue(start.point.y >= bounds.getValue(NodeId("A")).bottom - 0.5f)
    }

    @Test
    fun edgeLabelSitsBetweenTheEndsNotOnTheArrowhead() {
        val session = DiagramEngine.createSession(SourceLanguage.Mermaid, textMeasurer = headlessMeasurer())
        session.appendText("flowchart LR\nA -->|label| B\n")
        val final = session.finish()
        val boxes = final.laidOut!!.nodeBoxes
        val label = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().single { it.text == "label" }
        assertTrue(label.position.x > boxes.getValue(NodeId("A")).right)
        // The label must lie past A's right edge and at least 10 units before B's left edge.
        assertTrue(label.position.x < boxes.getValue(NodeId("B")).left - 10f)
    }

    @Test
    fun clusterBoxHoldsItsMembersUnderItsTitleAndNoOtherNode() {
        val measurer = headlessMeasurer()
        val session = DiagramEngine.createSession(SourceLanguage.Mermaid, textMeasurer = measurer)
        val title = "A really quite long subgraph title for a single node"
        "flowchart LR\nsubgraph s1 [$title]\nA[One]\nsubgraph s2 [Inner]\nC[Three]\nend\nend\nA --> B[Two]\nC --> B\n"
            .chunked(13).forEach { session.appendText(it) }
        val final = session.finish()
        val laidOut = final.laidOut!!
        val box = laidOut.clusterBoxes.getValue(NodeId("s1"))
        val inner = laidOut.clusterBoxes.getValue(NodeId("s2"))
        // s1's members are A, C and the nested s2 box. B is declared after both subgraphs end and
        // is only linked to them.
        val members = listOf("A", "C").map { laidOut.nodeBoxes.getValue(NodeId(it)) } + inner
        val contains = { outer: draw.Rect, r: draw.Rect -> outer.left <= r.left && outer.top <= r.top && outer.right >= r.right && outer.bottom >= r.bottom }
        members.forEach { assertTrue(contains(box, it), "$it in $box") }
        val two = laidOut.nodeBoxes.getValue(NodeId("B"))
        // B must lie wholly on one side of s1. Touching the edge is allowed.
        assertTrue(two.right <= box.left || two.left >= box.right || two.bottom <= box.top || two.top >= box.bottom, "$two outside $box")
        // The title, measured at the width it is drawn with, ends above every member.
        val text = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().single { it.text == title }
        // The height is measured with the drawn font and maxWidth, so every wrapped line of the
        // long title counts.
        val height = measurer.measure(text.text, text.font, text.maxWidth).height
        assertTrue(text.position.y + height <= members.minOf { it.top }, "$text over $members")
    }
}
