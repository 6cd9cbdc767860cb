/*
 * Renders a Sankey diagram with a front-matter title through engine sessions. It checks language
 * detection, the drawn names and title, one arrow element per accepted link, and diagnostics for
 * bad rows. The layout must run links rightward, size nodes by flow on one scale, and keep nodes
 * and labels from overlapping.
 */
package diagram.mermaid

import app.diagram.headlessMeasurer
import draw.DrawCommand
import engine.DiagramEngine
import ir.NodeId
import ir.SankeyIR
import ir.SourceLanguage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SankeySessionTest {
    private val source = """
        ---
        title: Energy flows
        config:
          sankey: {}
        ---
        sankey-beta
        %% supply
        Coal,Power,40
        Gas,Power,25
        "Solar, rooftop",Power,10
        Gas,Heat,15
        Power,Homes,45
        Power,Industry,30
        Heat,Homes,15
        Homes,Coal,1
        Solar,Heat,x
    """.trimIndent() + "\n"

    private fun render(text: String) =
        DiagramEngine.createSession(SourceLanguage.Mermaid, textMeasurer = headlessMeasurer()).run {
            text.chunked(19).forEach { appendText(it) }
            finish()
        }

    @Test
    fun streamedSankeyDrawsEveryNodeRibbonAndTheTitle() {
        assertEquals(SourceLanguage.Mermaid, DiagramEngine.detect(source).language)
        val final = render(source)
        val texts = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().map { it.text }
        val names = listOf("Coal", "Power", "Gas", "Solar, rooftop", "Heat", "Homes", "Industry")
        assertTrue(texts.containsAll(names + "Energy flows"), texts.toString())
        // Nodes keep first-appearance order. Solar appears only in the rejected row, so it is
        // absent.
        assertEquals(names, (final.ir as SankeyIR).nodes.map { it.label.text() })
        assertEquals(7, final.drawCommands.filterIsInstance<DrawCommand.ArrowElement>().size)
        // The cycle and the row without a number are reported on their lines; the rest draws.
        assertEquals(listOf(15, 16), final.diagnostics.map { it.line })
    }

    @Test
    fun layoutRunsLinksRightwardSizesByFlowAndKeepsBoxesAndLabelsApart() {
        val final = render(source)
        val ir = final.ir as SankeyIR
        val boxes = final.laidOut!!.nodeBoxes
        val box = { name: String -> boxes.getValue(NodeId(name)) }
        // Every link's source box must end before its target box begins.
        ir.links.forEach { assertTrue(box(it.source.value).right < box(it.target.value).left, it.toString()) }
        // Power takes 75 in, Industry 30: heights share one scale.
        assertEquals(75f / 30f, box("Power").size.height / box("Industry").size.height, 0.01f)
        val nodeBoxes = ir.nodes.map { box(it.id.value) }
        val labels = ir.nodes.map { box("sankey:label:${it.id.value}") }
        for (a in nodeBoxes) {
            (nodeBoxes - a + labels).forEach {
                val apart = a.right <= it.left || it.right <= a.left || a.bottom <= it.top || it.bottom <= a.top
                assertTrue(apart, "$a overlaps $it")
            }
        }
        // Industry is in the last column: its label sits on its left.
        assertTrue(box("sankey:label:Industry").right <= box("Industry").left)
        assertTrue(box("sankey:title").bottom < nodeBoxes.minOf { it.top })
    }
}
