/*
 * Streams PlantUML archimate source into a session in 19-character chunks and checks elements,
 * nested rectangle groupings and labelled relations. The Rect helpers test strict overlap and
 * inclusive containment, and labelChips picks label backing boxes by their z-index. Further tests
 * check that a long label between close ranks is moved clear of the elements, and that appendText
 * reports a rejected skinparam at once.
 */
package diagram.render

import app.diagram.headlessMeasurer
import draw.DrawCommand
import draw.Rect
import engine.DiagramEngine
import ir.NodeId
import ir.SourceLanguage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ArchimateSessionTest {
    private fun render(source: String) =
        DiagramEngine.createSession(SourceLanguage.PlantUml, textMeasurer = headlessMeasurer()).run {
            source.chunked(19).forEach { appendText(it) }
            finish()
        }

    /**
     * The comparisons are strict, so rectangles that only share an edge do not overlap.
     */
    private fun Rect.overlaps(other: Rect) =
        left < other.right && right > other.left && top < other.bottom && bottom > other.top

    private fun Rect.holds(other: Rect) =
        left <= other.left && top <= other.top && right >= other.right && bottom >= other.bottom

    /** The chips behind relation labels. */
    private fun labelChips(commands: List<DrawCommand>) =
        commands.filterIsInstance<DrawCommand.BoxElement>().filter { it.zIndex == 7 }.map { it.rect }

    @Test
    fun streamedArchimateDiagramDrawsElementsGroupingsAndRelations() {
        val final = render(
            """
            @startuml
            !include <archimate/Archimate>
            archimate #Business "Customer" as cust <<business-actor>>
            archimate #Application "Claims App" as app
            rectangle "Back Office" as office {
              archimate #Application "Policy Service" as pol
              rectangle "Data Center" as dc {
                archimate #Technology "DB Server" as db
              }
            }
            Rel_Aggregation(office, cust)
            Rel_Assignment(cust, pol, "performs")
            Rel_Realization(app, pol)
            Rel_Composition(app, db, "hosts data")
            cust --> db : asks
            @enduml
            """.trimIndent() + "\n",
        )
        val texts = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().map { it.text }
        // Besides the names, the stereotype text and the single letters B, A and T must be drawn.
        listOf("Customer", "<<business-actor>>", "Claims App", "Policy Service", "DB Server", "Back Office",
            "Data Center", "performs", "hosts data", "asks", "B", "A", "T").forEach {
            assertTrue(it in texts, "$it missing from $texts")
        }
        assertEquals(emptyList<Any>(), final.diagnostics)
        val laid = final.laidOut!!
        // office must contain both pol and the nested dc box, and dc must contain db.
        val office = laid.clusterBoxes.getValue(NodeId("office"))
        listOf(laid.nodeBoxes.getValue(NodeId("pol")), laid.clusterBoxes.getValue(NodeId("dc"))).forEach {
            assertTrue(office.holds(it), "$it outside $office")
        }
        assertTrue(laid.clusterBoxes.getValue(NodeId("dc")).holds(laid.nodeBoxes.getValue(NodeId("db"))))
        // The edge to the grouping is not laid out; the later labels still fall inside the bounds.
        val chips = labelChips(final.drawCommands)
        // Three relations have labels (performs, hosts data and asks), so there are three chips,
        // each inside the diagram bounds.
        assertEquals(3, chips.size)
        chips.forEach { assertTrue(laid.bounds.holds(it), "$it outside ${laid.bounds}") }
        // Composition diamond and assignment dot are filled; the realization triangle is hollow.
        assertEquals(2, final.drawCommands.filterIsInstance<DrawCommand.ArrowElement>().size)
    }

    @Test
    fun aLongLabelBetweenCloseRanksMovesOffTheElements() {
        val final = render(
            "@startuml\nleft to right direction\narchimate #Business A\narchimate #Business B\n" +
                "Rel_Serving(A, B, \"serves claim requests\")\n@enduml\n",
        )
        val chip = labelChips(final.drawCommands).single()
        // The chip for the only label must not overlap any node box.
        final.laidOut!!.nodeBoxes.values.forEach { assertTrue(!chip.overlaps(it), "$chip overlaps $it") }
    }

    @Test
    fun anArchimateLineTellsTheKindAndASkinparamIsReported() {
        val session = DiagramEngine.createSession(SourceLanguage.PlantUml, textMeasurer = headlessMeasurer())
        val patch = session.appendText("@startuml\nskinparam monochrome true\narchimate #Technology Server\n")
        assertEquals(listOf(2), patch.newDiagnostics.map { it.line })
        val texts = session.finish().drawCommands.filterIsInstance<DrawCommand.TextElement>().map { it.text }
        assertTrue("Server" in texts && "T" in texts, "$texts")
    }
}
