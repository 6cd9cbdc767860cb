/*
 * Streams an ER diagram in 19-character chunks and checks the finished result. Entities, attribute
 * rows, keys, cardinality markers and relationship labels must be drawn. Only the three entities
 * may get boxes, and none may overlap. A comment appended after finish must change no box, and
 * line dashes and badge centres must match the relationships.
 */
package diagram.mermaid

import app.diagram.headlessMeasurer
import draw.DrawCommand
import draw.Point
import engine.DiagramEngine
import ir.NodeId
import ir.SourceLanguage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ErSessionTest {
    /**
     * ITEM["Line Item"] gives ITEM its drawn name, and the quoted relationship label is drawn
     * without its quotes.
     */
    private val source = """
        erDiagram
          CUSTOMER ||--o{ ORDER : places
          ORDER }|..|{ ITEM["Line Item"] : "is listed in"
          CUSTOMER {
            string id PK
            string name "full name"
          }
          ORDER {
            int number PK
            string customerId FK
          }
    """.trimIndent() + "\n"

    @Test
    fun streamedErDiagramDrawsEntitiesRowsAndRelationshipBadges() {
        val session = DiagramEngine.createSession(SourceLanguage.Mermaid, textMeasurer = headlessMeasurer())
        source.chunked(19).forEach { session.appendText(it) }
        val final = session.finish()

        val texts = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().map { it.text }
        val expected = listOf(
            "CUSTOMER", "ORDER", "Line Item", "id: string", "name: string", "number: int", "customerId: string",
            "PK", "FK", "||--o{", "places", "}|..|{", "is listed in",
        )
        assertTrue(texts.containsAll(expected), texts.toString())
        assertEquals(emptyList<Any>(), final.diagnostics)

        // Finished, the attributes are rows inside their entity: none is placed, and no boxes overlap.
        val boxes = final.laidOut!!.nodeBoxes
        assertEquals(setOf("CUSTOMER", "ORDER", "ITEM").map(::NodeId).toSet(), boxes.keys)
        boxes.values.forEach { a ->
            boxes.values.filter { it !== a }.forEach { b ->
                assertFalse(a.left < b.right && b.left < a.right && a.top < b.bottom && b.top < a.bottom, "$a overlaps $b")
            }
        }
        // A comment streamed after the finish keeps the attributes inside their entities.
        session.appendText("%% reviewed\n")
        // After the extra append, the current snapshot's node boxes must equal the finished ones
        // by map equality.
        assertEquals(boxes, session.snapshotFlow().value.laidOut!!.nodeBoxes)
        // The non-identifying relationship is dashed, and each badge sits midway along its line.
        val lines = final.drawCommands.filterIsInstance<DrawCommand.PathElement>().filter { it.style.width > 1f }
        // Relationship lines are chosen by stroke width above 1. The first, written with --, is
        // solid. The second, written with .., is dashed 5 on and 4 off, in source order.
        assertEquals(listOf(null, listOf(5f, 4f)), lines.map { it.style.dash })
        val badges = final.drawCommands.filterIsInstance<DrawCommand.BoxElement>().filter { it.cornerRadius == 6f }
        val middles = final.laidOut!!.edgeLayouts.map { route ->
            val (a, b) = route.points.let { it[(it.size - 1) / 2] to it[it.size / 2] }
            Point((a.x + b.x) / 2f, (a.y + b.y) / 2f)
        }
        // Badges are the boxes with corner radius 6. Their centres must equal the route midpoints
        // in the same order.
        assertEquals(middles, badges.map { Point((it.rect.left + it.rect.right) / 2f, (it.rect.top + it.rect.bottom) / 2f) })
    }
}
