/*
 * Streams PlantUML component source in 23-character chunks. It checks the labels of components,
 * containers, ports, interfaces, databases, notes and arrows, and the skinparam fill. It also
 * checks that an arrow ending at a package still lets a later arrow end on its own target.
 */
package diagram.render

import app.diagram.headlessMeasurer
import draw.DrawCommand
import draw.PathSegment
import engine.DiagramEngine
import ir.NodeId
import ir.SourceLanguage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ComponentSessionTest {
    private fun render(source: String) =
        DiagramEngine.createSession(SourceLanguage.PlantUml, textMeasurer = headlessMeasurer()).run {
            source.chunked(23).forEach { appendText(it) }
            finish()
        }

    @Test
    fun streamedComponentDiagramDrawsEveryComponentContainerAndNoteLabel() {
        val final = render(
            """
            @startuml
            skinparam componentBackgroundColor #FFEEAA
            package "Back End" as be {
              frame Core {
                [Billing] as bill
              }
              component api {
                portin http
              }
            }
            interface Payments as pay
            database Ledger
            note left of bill : checks limits
            bill --> Ledger : writes
            pay ..> http
            @enduml
            """.trimIndent() + "\n",
        )
        // Texts are joined with | and searched as substrings, so a label that shares a text
        // element still matches.
        val texts = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().map { it.text }.joinToString("|")
        listOf("Billing", "api", "http", "Payments", "Ledger", "checks limits", "writes", "Back End", "Core").forEach {
            assertTrue(texts.contains(it), "$it missing from $texts")
        }
        assertEquals(emptyList<Any>(), final.diagnostics)
        val fills = final.drawCommands.filterIsInstance<DrawCommand.BoxElement>().map { it.color.argb }
        assertTrue(0xFFFFEEAA.toInt() in fills, "skinparam colour not used")
    }

    @Test
    fun anArrowToAPackageKeepsLaterArrowsOnTheirOwnRoutes() {
        val final = render("@startuml\npackage P {\n  [X]\n}\n[A] --> P\n[A] ..> [B]\n@enduml\n")
        // The ..> arrow is the only one with a dash pattern, so it is the single dashed path.
        val dashed = final.drawCommands.filterIsInstance<DrawCommand.PathElement>().filter { !it.style.dash.isNullOrEmpty() }
        assertEquals(1, dashed.size)
        val end = dashed.single().path.segments.last()
        // The path's last segment is either a line or a cubic, and its end point must lie on B's
        // box, allowing 1 unit either side.
        val point = (end as? PathSegment.LineTo)?.point ?: (end as PathSegment.CubicTo).end
        val b = final.laidOut!!.nodeBoxes.getValue(NodeId("B"))
        assertTrue(point.x in b.left - 1f..b.right + 1f && point.y in b.top - 1f..b.bottom + 1f, "$point not on $b")
    }
}
