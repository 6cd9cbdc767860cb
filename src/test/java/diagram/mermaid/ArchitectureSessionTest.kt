/*
 * Streams an architecture-beta source into a Mermaid session in 13-character chunks using the
 * headless measurer. It then checks that every title is drawn, that groups enclose their parts
 * with room for a title, the junction's size, and that routes leave and enter the sides named in
 * the source.
 */
package diagram.mermaid

import app.diagram.headlessMeasurer
import draw.DrawCommand
import draw.PathSegment
import draw.Point
import engine.DiagramEngine
import ir.NodeId
import ir.SourceLanguage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ArchitectureSessionTest {
    private val source = """
        architecture-beta
          group api(cloud)[API]
          group inner(server)[Inner tier] in api
          service db(database)[Database] in api
          service disk1(disk)[Storage] in inner
          service server(server)[Server] in inner
          service plain[Plain service]
          junction hub
          db:R --> L:server
          disk1:T -- B:server
          server{group}:R --> L:plain
          plain:B <-- T:hub
    """.trimIndent() + "\n"

    /**
     * Under JUnit's default per-method lifecycle this session is rebuilt for each test.
     */
    private val final = DiagramEngine.createSession(SourceLanguage.Mermaid, textMeasurer = headlessMeasurer()).run {
        // Chunks of 13 characters cut lines mid-token, so the session must carry partial lines
        // across appends.
        source.chunked(13).forEach { appendText(it) }
        finish()
    }

    @Test
    fun streamedArchitectureDrawsEveryServiceAndGroupTitle() {
        val texts = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().map { it.text }
        assertTrue(texts.containsAll(listOf("API", "Inner tier", "Database", "Storage", "Server", "Plain service")), texts.toString())
        assertEquals(emptyList<Any>(), final.diagnostics)
    }

    @Test
    fun groupsEncloseTheirPartsAndEdgesLeaveTheNamedSides() {
        val laid = final.laidOut!!
        // Nodes are looked up first and groups second, since groups have only cluster boxes.
        val box = { id: String -> laid.nodeBoxes[NodeId(id)] ?: laid.clusterBoxes.getValue(NodeId(id)) }
        for ((group, parts) in mapOf("api" to listOf("db", "inner"), "inner" to listOf("disk1", "server"))) {
            val outer = box(group)
            parts.map(box).forEach {
                // A part lies strictly inside its group on the left, right and bottom. Its top
                // must sit at least 34 units below the group's top.
                assertTrue(it.left > outer.left && it.right < outer.right && it.bottom < outer.bottom, "$it outside $group")
                assertTrue(it.top >= outer.top + 34f, "$it leaves no room for the title of $group")
            }
        }
        // The label-less junction hub is laid out as an 18 by 18 square.
        assertEquals(18f, box("hub").size.width)
        assertEquals(18f, box("hub").size.height)
        // Only MoveTo and LineTo points are kept; any other segment kind is dropped.
        val routes = final.drawCommands.filterIsInstance<DrawCommand.PathElement>().map { path ->
            path.path.segments.mapNotNull { (it as? PathSegment.MoveTo)?.point ?: (it as? PathSegment.LineTo)?.point }
        }
        // Both routes run from a right side to a left side: out of the first rightwards, into the last rightwards.
        fun assertRoute(from: Point, to: Point) = assertTrue(
            routes.any { it.first() == from && it.last() == to && it[1].y == from.y && it[1].x > from.x && it[it.size - 2].y == to.y && it[it.size - 2].x < to.x },
            "no route $from -> $to leaving and reaching its sides in $routes",
        )
        val (db, server, inner, plain) = listOf("db", "server", "inner", "plain").map(box)
        // db:R --> L:server runs from the middle of db's right side to the middle of server's left
        // side.
        assertRoute(Point(db.right, (db.top + db.bottom) / 2f), Point(server.left, (server.top + server.bottom) / 2f))
        // server{group}:R leaves the right side of server's group, inner, rather than server
        // itself.
        assertRoute(Point(inner.right, (inner.top + inner.bottom) / 2f), Point(plain.left, (plain.top + plain.bottom) / 2f))
    }
}
