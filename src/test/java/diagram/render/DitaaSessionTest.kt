/*
 * Streams a ditaa drawing through a PlantUML session in 17-character pieces and reads the Client
 * box from the live snapshot once the first six lines are in. It then finishes the session and
 * checks the labels, the box's exact pixel rect, a dashed path, a filled box colour and that there
 * are no diagnostics. Comparing the mid-stream box with the final one shows that later lines do
 * not move a box that is already laid out.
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

class DitaaSessionTest {
    @Test
    fun streamedArtDrawsEveryBoxOnItsGridCellsAndKeepsThemWhileStreaming() {
        val source = """
            @startditaa
              +---------+     /--------\
              | Client  |---->| Server |
              | cBLU    |     | {d}    |
              +---------+     \---+----/
                                  :
                              +---+---+
                              | Pick  |
                              | {c}   |
                              +-------+
            @endditaa
        """.trimIndent() + "\n"
        val session = DiagramEngine.createSession(SourceLanguage.PlantUml, textMeasurer = headlessMeasurer())
        val client = NodeId("r0c2")
        // The first six lines end with the ':' line, so the whole top row of boxes is in. The
        // postfix newline makes early an exact prefix of source, so drop(early.length) resumes at
        // the next line.
        val early = source.lines().take(6).joinToString("\n", postfix = "\n")
        // Pieces of 17 characters cut lines mid-way, so the session has to accept partial lines.
        early.chunked(17).forEach { session.appendText(it) }
        // laidOut must already exist after six lines, and getValue throws if the box has not been
        // laid out yet.
        val streamed = session.snapshotFlow().value.laidOut!!.nodeBoxes.getValue(client)
        source.drop(early.length).chunked(17).forEach { session.appendText(it) }
        val final = session.finish()

        val texts = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().map { it.text }
        assertEquals(setOf("Client", "Server", "Pick"), texts.toSet())
        // Columns 2..12, rows 0..3 of the body: left 24 + 2*12, top 24, 11 cells by 4.
        assertEquals(Rect(48f, 24f, 48f + 132f, 24f + 72f), final.laidOut!!.nodeBoxes.getValue(client))
        assertEquals(streamed, final.laidOut!!.nodeBoxes.getValue(client))
        val paths = final.drawCommands.filterIsInstance<DrawCommand.PathElement>()
        // At least one path must carry a non-empty dash pattern.
        assertTrue(paths.any { !it.style.dash.isNullOrEmpty() }, "no dashed line")
        assertTrue(final.drawCommands.filterIsInstance<DrawCommand.BoxElement>().any { it.color.argb == 0xFF3F7FD0.toInt() })
        assertEquals(emptyList<Any>(), final.diagnostics)
    }
}
