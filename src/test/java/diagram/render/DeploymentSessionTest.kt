/*
 * Streams PlantUML deployment source in 19-character chunks. It checks labels and the skinparam
 * node fill, diagnostic line numbers for a rejected skinparam and a bad arrow, and arrow ends and
 * label placement near a container. It also checks how close an unlinked node sits to a linked
 * one.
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
import kotlin.math.abs

class DeploymentSessionTest {
    private fun render(source: String) =
        DiagramEngine.createSession(SourceLanguage.PlantUml, textMeasurer = headlessMeasurer()).run {
            source.chunked(19).forEach { appendText(it) }
            finish()
        }

    @Test
    fun streamedDeploymentDiagramDrawsEveryElementNoteAndArrowLabel() {
        val final = render(
            """
            @startuml
            skinparam nodeBackgroundColor #FFEEAA
            actor User
            node "Web Server" as web {
              artifact app.war
            }
            database Orders
            cloud Internet
            note right of Orders : nightly backup
            User --> web : browses
            app.war ..> Orders : reads
            Internet -- User
            @enduml
            """.trimIndent() + "\n",
        )
        val texts = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().map { it.text }.joinToString("|")
        listOf("User", "Web Server", "app.war", "Orders", "Internet", "nightly backup", "browses", "reads").forEach {
            assertTrue(texts.contains(it), "$it missing from $texts")
        }
        assertEquals(emptyList<Any>(), final.diagnostics)
        val fills = final.drawCommands.filterIsInstance<DrawCommand.BoxElement>().map { it.color.argb }
        assertTrue(0xFFFFEEAA.toInt() in fills, "skinparam colour not used")
    }

    @Test
    fun aBadLineAfterARejectedSkinparamNamesTheFilesLineAndBothStayInTheSnapshot() {
        val final = render("@startuml\nactor User\nskinparam classBackgroundColor red\nUser ==> ?? Server\n@enduml\n")
        assertEquals(listOf(3, 4), final.diagnostics.map { it.line }.sorted())
    }

    @Test
    fun anArrowToAContainerLeavesLaterArrowsTheirOwnHeadsAndLabels() {
        val final = render("@startuml\nnode web {\n  artifact a\n}\nactor u\nu --> web\nu ..> a : deploys\n@enduml\n")
        val laidOut = final.laidOut!!
        val dashed = final.drawCommands.filterIsInstance<DrawCommand.PathElement>().single { !it.style.dash.isNullOrEmpty() }
        val end = dashed.path.segments.last()
        // The dashed arrow from u to a must end on a's box within 1 unit, even though the arrow
        // before it targets the container.
        val point = (end as? PathSegment.LineTo)?.point ?: (end as PathSegment.CubicTo).end
        val a = laidOut.nodeBoxes.getValue(NodeId("a"))
        assertTrue(point.x in a.left - 1f..a.right + 1f && point.y in a.top - 1f..a.bottom + 1f, "$point not on $a")
        // The first edge layout, u to web, must end on web's cluster box.
        val toWeb = laidOut.edgeLayouts.first().points
        val web = laidOut.clusterBoxes.getValue(NodeId("web"))
        assertTrue(toWeb.last().let { it.x in web.left - 1f..web.right + 1f && it.y in web.top - 1f..web.bottom + 1f }, "$toWeb")
        val label = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().single { it.text == "deploys" }
        val head = laidOut.edgeLayouts[1].points.last()
        // The deploys label must be more than 12 units from the second edge's last point, measured
        // as |dx| + |dy|.
        assertTrue(abs(label.position.x - head.x) + abs(label.position.y - head.y) > 12f, "label ${label.position} sits on the arrowhead $head")
    }

    @Test
    fun aNodeWithChildrenStaysBesideAnUnlinkedNode() {
        val laidOut = render("@startuml\nactor User\nartifact App\ndatabase DB\nqueue MQ\nApp --> DB\nApp --> MQ\n@enduml\n").laidOut!!
        val gap = laidOut.nodeBoxes.getValue(NodeId("App")).left - laidOut.nodeBoxes.getValue(NodeId("User")).right
        // App's two links must not push it away from User: the gap may be at most 41 units.
        assertTrue(gap <= 40f + 1f, "User and App are $gap apart")
    }
}
