/*
 * Streams class diagrams through engine sessions in 19-character chunks and checks the finished
 * results. The first test covers generics, stereotypes, reformatted members, cardinalities, a
 * note, a namespace and a :::red class style. The second lays out a namespace beside a note and
 * samples every edge curve to show that none passes through the note's box.
 */
package diagram.mermaid

import app.diagram.headlessMeasurer
import app.palette.PaletteFactory
import config.RenderConfig
import draw.DrawCommand
import engine.DiagramEngine
import ir.ClassIR
import ir.NodeId
import ir.SourceLanguage
import layout.RouteKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ClassSessionTest {
    /**
     * Circle is first declared by a member line and Engine only by a relation. `${'$'}` writes the
     * literal dollar that ends Circle's radius member.
     */
    private val source = """
        classDiagram
          class Shape~T~ {
            <<interface>>
            +String name
            +area() double*
          }
          Circle : -double radius${'$'}
          Shape <|-- Circle
          Car "1" *-- "4" Wheel : has
          Car ..> Engine : uses
          namespace Vehicles {
            class Car
            class Wheel
          }
          note for Car "drives"
          class Circle:::red
    """.trimIndent() + "\n"

    @Test
    fun streamedClassDiagramDrawsEveryNameMemberLabelAndNote() {
        val session = DiagramEngine.createSession(SourceLanguage.Mermaid, textMeasurer = headlessMeasurer())
        source.chunked(19).forEach { session.appendText(it) }
        val final = session.finish()

        assertEquals(emptyList<Any>(), final.diagnostics)
        // The five classes are Shape, Circle, Car, Wheel and Engine. The namespace and the note
        // are not counted among the nodes.
        assertEquals(5, (final.ir as ClassIR).nodes.size)
        val texts = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().map { it.text }
        val expected = listOf(
            "«interface»\nShape~T~", "Circle", "Car", "Wheel", "Engine", "+name : String", "+area() : double*",
            "-radius : double$", "has", "uses", "1", "4", "drives", "Vehicles",
        )
        assertTrue(texts.containsAll(expected), texts.toString())
        // :::red takes the red palette's fill for Circle's box.
        val red = PaletteFactory.buildNamedPalette(RenderConfig.default()).namedPalettes.getValue("red").fill
        assertTrue(final.drawCommands.any { it is DrawCommand.BoxElement && it.color == red })
    }

    @Test
    fun noteBesideItsClassIsCrossedByNoLink() {
        val session = DiagramEngine.createSession(SourceLanguage.Mermaid, textMeasurer = headlessMeasurer())
        val text = """
            classDiagram
              namespace Shop {
                class Order {
                  +total() double
                }
                class LineItem {
                  +int quantity
                }
              }
              Order "1" *-- "many" LineItem : contains
              Order ..> Circle : uses shape
              Customer --> Order : places
              note for Order "Orders are kept a year"
        """.trimIndent() + "\n"
        text.chunked(19).forEach { session.appendText(it) }
        val laid = session.finish().laidOut!!
        // The first note is laid out as the cluster box with id note#0.
        val note = laid.clusterBoxes.getValue(NodeId("note#0"))

        // Three relations give exactly three routes, and the note adds none.
        assertEquals(3, laid.edgeLayouts.size)
        // Each route is a start point and (control, control, end) triples; each curve traced in 100 steps.
        laid.edgeLayouts.forEach { route ->
            assertEquals(RouteKind.Spline, route.kind)
            val p = route.points
            // Each cubic segment is sampled 101 times, at t = 0, 0.01, …, 1. With 7 points, the
            // segments are (0,1,2,3) and (3,4,5,6). The comparisons are strict, so a point on the
            // note's edge passes.
            for (j in 3 until p.size step 3) for (s in 0..100) {
                val t = s / 100f
                val mt = 1f - t
                val x = mt * mt * mt * p[j - 3].x + 3f * mt * mt * t * p[j - 2].x + 3f * mt * t * t * p[j - 1].x + t * t * t * p[j].x
                val y = mt * mt * mt * p[j - 3].y + 3f * mt * mt * t * p[j - 2].y + 3f * mt * t * t * p[j - 1].y + t * t * t * p[j].y
                assertFalse(x > note.left && x < note.right && y > note.top && y < note.bottom, "${route.from}-${route.to} crosses the note $note")
            }
        }
    }
}
