/*
 * Drives object diagrams through a PlantUML session in pieces of 19 characters and checks the
 * drawn text, skinparam fills and diagnostics. It checks the geometry too: notes beside their
 * target, nested package and namespace frames, and link labels kept away from the ends of a route.
 * Two further tests call ObjectDiagramLayout directly, to show that a skinparam outlives reset,
 * and PlantUml.bodyKind, to show which lines mark an object diagram.
 */
package diagram.render

import app.api.DiagramSnapshot
import app.diagram.headlessMeasurer
import config.RenderConfig
import draw.DrawCommand
import engine.DiagramEngine
import engine.PlantUml
import ir.NodeId
import ir.SourceLanguage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.hypot

class ObjectSessionTest {
    private fun render(source: String) =
        DiagramEngine.createSession(SourceLanguage.PlantUml, textMeasurer = headlessMeasurer()).run {
            source.chunked(19).forEach { appendText(it) }
            finish()
        }

    /**
     * Returns the text of every text command, in drawing order.
     */
    private fun DiagramSnapshot.texts() = drawCommands.filterIsInstance<DrawCommand.TextElement>().map { it.text }

    @Test
    fun streamedObjectDiagramDrawsEveryCardMemberLinkAndNote() {
        val final = render(
            """
            @startuml
            skinparam objectBackgroundColor #FFEEAA
            package Shop {
              namespace Core {
                object "Order #1" as order {
                  total = 9.99
                }
              }
            }
            map Prices {
              apple => 1.20
            }
            json Config {
              "debug": true
            }
            order <--> Prices : prices
            order ..> Config
            note right of order : checked
            @enduml
            """.trimIndent() + "\n",
        )
        val texts = final.texts().joinToString("|")
        // "Shop" and "Core" come from the package and namespace frames, and "prices" and "checked"
        // come from the link label and the note.
        listOf("Order #1", "total = 9.99", "Prices", "apple => 1.20", "Config", "\"debug\": true", "prices", "checked", "Shop", "Core")
            .forEach { assertTrue(texts.contains(it), "$it missing from $texts") }
        assertEquals(emptyList<Any>(), final.diagnostics)
        val fills = final.drawCommands.filterIsInstance<DrawCommand.BoxElement>().map { it.color.argb }
        // The skinparam hex colour must show up as a fully opaque box fill.
        assertTrue(0xFFFFEEAA.toInt() in fills, "skinparam colour not used")
    }

    @Test
    fun notesSitBesideTheirTargetAndFramesHoldMembersInnerFramesAndLabelsOffTheEnds() {
        // A sits in namespace N inside package P, while B sits in P only. The note targets A from
        // the left.
        val final = render("@startuml\npackage P {\nnamespace N {\nobject A\n}\nobject B\n}\nA --> B : link\nnote left of A : n\n@enduml\n")
        val laid = final.laidOut!!
        val a = laid.nodeBoxes.getValue(NodeId("A"))
        // The note is laid out as a node under this id, so its box can be checked like any other
        // box.
        val note = laid.nodeBoxes.getValue(NodeId("__note_1"))
        assertTrue(note.right <= a.left && note.top < a.bottom && note.bottom > a.top, "$note not left of $a")
        // Index 0 is the A --> B link and index 1 is the note's connector. The connector runs from
        // the note's right edge to A's left edge.
        val connector = laid.edgeLayouts[1]
        assertEquals(listOf(note.right, a.left), connector.points.map { it.x })
        val outer = laid.clusterBoxes.getValue(NodeId("P"))
        val inner = laid.clusterBoxes.getValue(NodeId("N"))
        // The note lies inside the outer frame even though it is declared after the package
        // closes, because its target A is inside that frame.
        listOf(inner, laid.nodeBoxes.getValue(NodeId("B")), note).forEach {
            assertTrue(it.left >= outer.left && it.right <= outer.right && it.top >= outer.top && it.bottom <= outer.bottom, "$it outside $outer")
        }
        assertTrue(a.left >= inner.left && a.right <= inner.right && a.top >= inner.top && a.bottom <= inner.bottom)
        val label = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().single { it.text == "link" }.position
        val route = laid.edgeLayouts[0].points
        // The label point, moved down 4, has to be more than 10 units from both the first and the
        // last route point.
        listOf(route.first(), route.last()).forEach { assertTrue(hypot(label.x - it.x, label.y + 4f - it.y) > 10f, "label at an end") }
    }

    @Test
    fun stylesSurviveAReset() {
        val layout = ObjectDiagramLayout(headlessMeasurer(), RenderConfig.default())
        // Lines go straight to the layout backend, one block at a time, without a session.
        listOf("skinparam objectBackgroundColor #FFEEAA", "object A").forEach { layout.createTextBlock(it) }
        val snapshot = DiagramSnapshot.create(SourceLanguage.PlantUml)
        layout.createLayout(snapshot, 1, false)
        layout.reset()
        // After reset, a second layout of the same snapshot still fills a box with the skinparam
        // colour, so reset does not drop styles given before it.
        val commands = layout.createLayout(snapshot, 2, true).drawEntities.flatMap { it.commands }
        assertTrue(commands.any { it is DrawCommand.BoxElement && it.color.argb == 0xFFFFEEAA.toInt() })
    }

    @Test
    fun bodyKindTellsObjectLines() {
        // Object, map and json openings each mark the body as an object diagram.
        listOf("object A", "object \"T\" as t {", "map M {", "json J {").forEach { assertEquals(DiagramType.Object, PlantUml.bodyKind(it), it) }
        // Namespaces, packages, links and member lines return null, so they do not settle the type
        // by themselves.
        listOf("namespace N {", "package P {", "A --> B : x", "A : f = 1").forEach { assertNull(PlantUml.bodyKind(it), it) }
    }
}
