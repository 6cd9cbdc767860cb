/*
 * Streams a C4 container diagram through an engine session and checks the finished result. Every
 * label, boundary title and legend entry must be drawn with no diagnostics, and boundaries must
 * enclose their members below a title band. Relationship routes must end on the sides they name,
 * their labels must sit midway, and UpdateRelStyle colours must show up. All three tests read the
 * finished snapshot held in `final`, which is built when the class is instantiated.
 */
package diagram.mermaid

import app.diagram.headlessMeasurer
import draw.Color
import draw.DrawCommand
import draw.PathSegment
import draw.Point
import engine.DiagramEngine
import ir.NodeId
import ir.SourceLanguage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class C4SessionTest {
    /**
     * The appended newline ends the last line. `${'$'}` writes a literal dollar sign before each
     * UpdateRelStyle parameter name.
     */
    private val source = """
        C4Container
          Person(user, "Customer", "Buys things")
          System_Ext(mail, "Mail System", "Sends e-mail")
          Enterprise_Boundary(shop, "Shop") {
            Container_Boundary(backend, "Backend") {
              Container(api, "API", "Kotlin", "Serves the shop")
              ContainerDb(db, "Orders", "Postgres", "Keeps orders")
            }
            ContainerQueue(queue, "Events", "Kafka", "Order events")
          }
          Rel(user, api, "Orders from", "HTTPS")
          BiRel(api, db, "Reads, writes")
          Rel_R(api, queue, "Publishes")
          Rel(queue, mail, "Notifies")
          UpdateRelStyle(queue, mail, ${'$'}textColor="red", ${'$'}lineColor="#0000FF", ${'$'}offsetY="-20")
          SHOW_LEGEND()
    """.trimIndent() + "\n"

    private val final = DiagramEngine.createSession(SourceLanguage.Mermaid, textMeasurer = headlessMeasurer()).run {
        // Chunks of 17 characters split lines and tokens mid-way, so the session must carry
        // partial lines across appendText calls before finish is called.
        source.chunked(17).forEach { appendText(it) }
        finish()
    }

    @Test
    fun streamedC4DrawsEveryLabelBoundaryAndLegend() {
        val texts = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().map { it.text }
        // A node's name, bracketed technology and description are joined by newlines. The last
        // three entries are not quoted labels in the source, and "relationship" appears nowhere in
        // it.
        val typed = listOf("Customer\nBuys things", "Mail System\nSends e-mail", "API\n[Kotlin]\nServes the shop", "Shop", "Backend",
            "Enterprise_Boundary", "Orders from\n[HTTPS]", "Reads, writes", "Publishes", "Notifies", "Legend", "ContainerQueue", "relationship")
        assertTrue(texts.containsAll(typed), texts.toString())
        assertEquals(emptyList<Any>(), final.diagnostics)
    }

    @Test
    fun boundariesHoldMembersAndTheLegendStaysInside() {
        val laid = final.laidOut!!
        // Boundaries are looked up in clusterBoxes when they are not node boxes. getValue throws
        // for an id in neither map, which fails the test.
        val box = { id: String -> laid.nodeBoxes[NodeId(id)] ?: laid.clusterBoxes.getValue(NodeId(id)) }
        for ((boundary, parts) in mapOf("shop" to listOf("backend", "queue"), "backend" to listOf("api", "db"))) {
            val outer = box(boundary)
            // Each member must be strictly inside its boundary, and its top must clear the
            // boundary's top by more than 34 units.
            parts.map(box).forEach { assertTrue(it.left > outer.left && it.right < outer.right && it.top > outer.top + 34f && it.bottom < outer.bottom, "$it outside $boundary") }
        }
        // The legend is the single border drawn at z-index 21. single fails if there are none or
        // several, and the legend's left, right and bottom edges must lie within the laid-out
        // bounds.
        val legend = final.drawCommands.filterIsInstance<DrawCommand.BorderOp>().single { it.zIndex == 21 }.rect
        assertTrue(legend.left >= laid.bounds.left && legend.bottom <= laid.bounds.bottom && legend.right <= laid.bounds.right, "$legend outside ${laid.bounds}")
    }

    @Test
    fun relationshipsEndOnNamedSidesWithLabelsMidwayAndNodeTextIsDark() {
        val laid = final.laidOut!!
        val (api, queue) = listOf("api", "queue").map { laid.nodeBoxes.getValue(NodeId(it)) }
        // Routes are the paths at z-index 3. Each is reduced to its MoveTo and LineTo points, and
        // other segment kinds are dropped.
        val routes = final.drawCommands.filterIsInstance<DrawCommand.PathElement>().filter { it.zIndex == 3 }
        val points = routes.map { path -> path.path.segments.mapNotNull { (it as? PathSegment.MoveTo)?.point ?: (it as? PathSegment.LineTo)?.point } }
        // Rel_R must leave api from the middle of its right side and end at the middle of queue's
        // left side.
        val published = points.single { it.first() == Point(api.right, (api.top + api.bottom) / 2f) }
        assertEquals(Point(queue.left, (queue.top + queue.bottom) / 2f), published.last())
        val label = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().single { it.text == "Publishes" }
        // The label sits at the midpoint of the middle segment. With 4 points, (4 - 1) / 2 = 1, so
        // that segment runs from point 1 to point 2. With 3 points it is also 1 to 2.
        val (a, b) = published[(published.size - 1) / 2] to published[(published.size - 1) / 2 + 1]
        assertEquals(Point((a.x + b.x) / 2f, (a.y + b.y) / 2f), label.position)
        val notified = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().single { it.text == "Notifies" }
        // textColor from UpdateRelStyle colours the Notifies label, and lineColor must colour at
        // least one route.
        assertEquals(Color(0xFFFF0000.toInt()), notified.color)
        assertTrue(routes.any { it.color == Color(0xFF0000FF.toInt()) })
        val nodeText = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().single { it.text.startsWith("Orders\n") }
        // Text inside the database node, the one starting "Orders\n", must be dark.
        assertTrue(isDark(nodeText.color), "light text on a light tint: ${nodeText.color}")
    }
}
