/*
 * Streams a PlantUML class diagram in 29-character chunks and checks the finished drawing. It must
 * have no diagnostics and must show names with stereotypes, members, multiplicities, relation and
 * note labels and package names. It must also use both the skinparam class fill and the style
 * block's note fill.
 */
package diagram.render

import app.diagram.headlessMeasurer
import draw.DrawCommand
import engine.DiagramEngine
import ir.SourceLanguage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ClassSessionTest {
    @Test
    fun streamedClassDiagramDrawsEveryNameMemberLabelAndNote() {
        val final = DiagramEngine.createSession(SourceLanguage.PlantUml, textMeasurer = headlessMeasurer()).run {
            SOURCE.chunked(29).forEach { appendText(it) }
            finish()
        }
        assertEquals(emptyList<Any>(), final.diagnostics)
        // Texts are joined with | and searched as substrings, so a member still matches when it
        // shares a text element with other lines.
        val texts = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().joinToString("|") { it.text }
        // Stereotypes appear as «...» lines above the name, and {static} and {abstract} move after
        // the member. Circle : -radius adds a member from outside the class body.
        listOf(
            "«abstract»\nShape", "«interface»\nDrawable<T>", "«enum»\nColor", "RED", "+area() : double {abstract}",
            "+count : int {static}", "-radius : double", "+draw(c: Canvas) : void", "Canvas", "has", "1", "many",
            "geo", "shapes", "keeps the radius",
        ).forEach { assertTrue(texts.contains(it), "$it missing from $texts") }
        val fills = final.drawCommands.filterIsInstance<DrawCommand.BoxElement>().map { it.color.argb }
        assertTrue(0xFFFFF3C4.toInt() in fills, "skinparam class fill not used")
        assertTrue(0xFFDDEEFF.toInt() in fills, "style note fill not used")
    }

    private companion object {
        val SOURCE = """
            @startuml
            skinparam classBackgroundColor #FFF3C4
            <style>
            classDiagram {
              note {
                BackgroundColor #DDEEFF
              }
            }
            </style>
            package geo {
              package shapes {
                abstract class Shape {
                  {static} +count : int
                  +{abstract} area() : double
                }
                class Circle
              }
            }
            interface Drawable<T> {
              +draw(c: Canvas) : void
            }
            enum Color {
              RED
            }
            Circle : -radius : double
            Shape <|-- Circle
            Drawable <|.. Shape
            Canvas "1" o-- "many" Shape : has
            note left of Circle : keeps the radius
            @enduml
        """.trimIndent() + "\n"
    }
}
