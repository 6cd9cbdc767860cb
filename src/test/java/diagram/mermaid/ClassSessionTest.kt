package diagram.mermaid

import app.diagram.headlessMeasurer
import app.palette.PaletteFactory
import config.RenderConfig
import draw.DrawCommand
import engine.DiagramEngine
import ir.ClassIR
import ir.SourceLanguage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ClassSessionTest {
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
        assertEquals(5, (final.ir as ClassIR).nodes.size)
        val texts = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().map { it.text }
        val expected = listOf(
            "«interface»\nShape~T~", "Circle", "Car", "Wheel", "Engine", "+name : String", "+area() : double*",
            "-radius : double$", "has", "uses", "1", "4", "drives", "Vehicles",
        )
        assertTrue(texts.containsAll(expected), texts.toString())
        // :::red takes the red palette's fill for Circle's box.
        val red = PaletteFactory.buildNamedPalette(RenderConfig.default()).namedPaletteLabels.getValue("red").fill
        assertTrue(final.drawCommands.any { it is DrawCommand.BoxElement && it.color == red })
    }
}
