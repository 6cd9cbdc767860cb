/*
 * Streams Mermaid stateDiagram-v2 text into a session in 19-character chunks and checks the
 * finished drawing. Every state, transition and note label must appear with no diagnostics, a
 * classDef fill must reach a box colour, and direction LR must put Idle left of Busy. The second
 * test checks that layout leaves room between two states for the label of the transition that
 * joins them.
 */
package diagram.mermaid

import app.diagram.headlessMeasurer
import draw.DrawCommand
import engine.DiagramEngine
import ir.NodeId
import ir.SourceLanguage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StateSessionTest {
    @Test
    fun streamedStateDiagramDrawsEveryLabelTyped() {
        val session = DiagramEngine.createSession(SourceLanguage.Mermaid, textMeasurer = headlessMeasurer())
        """
        stateDiagram-v2
          direction LR
          [*] --> Idle
          Idle --> Busy : start
          state Busy {
            [*] --> Loading
            Loading --> Ready : loaded
          }
          state pick <<choice>>
          Busy --> pick
          pick --> Split : many
          pick --> [*] : none
          state Split <<fork>>
          state Merge <<join>>
          Split --> A
          Split --> B
          A --> Merge
          B --> Merge
          note right of Idle : waits for work
          classDef hot fill:#ffccaa
          class Ready hot
        """.trimIndent().plus("\n").chunked(19).forEach { session.appendText(it) }
        val final = session.finish()

        val texts = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().map { it.text }
        assertTrue(texts.containsAll(listOf("Idle", "Busy", "Loading", "Ready", "start", "loaded", "many", "none", "A", "B", "waits for work")), texts.toString())
        assertEquals(emptyList<Any>(), final.diagnostics)
        // classDef hot sets fill #ffccaa and class Ready hot applies it, so that colour with
        // opaque alpha must be among the box fills.
        val fills = final.drawCommands.filterIsInstance<DrawCommand.BoxElement>().map { it.color.argb }
        assertTrue(0xFFFFCCAA.toInt() in fills, "classDef colour not used")
        val boxes = final.laidOut!!.nodeBoxes
        assertTrue(boxes.getValue(NodeId("Idle")).right < boxes.getValue(NodeId("Busy")).left, "LR order")
    }

    @Test
    fun aTransitionLabelFitsBetweenItsStates() {
        val session = DiagramEngine.createSession(SourceLanguage.Mermaid, textMeasurer = headlessMeasurer())
        "stateDiagram-v2\n  direction LR\n  Picking --> Boxing : all the items were found\n".chunked(19).forEach { session.appendText(it) }
        val final = session.finish()

        // Measuring with the drawn element's own font makes the width match the text on screen.
        // The room is Boxing's left edge minus Picking's right edge.
        val label = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().single { it.text == "all the items were found" }
        val width = headlessMeasurer().measure(label.text, label.font).width
        val boxes = final.laidOut!!.nodeBoxes
        val room = boxes.getValue(NodeId("Boxing")).left - boxes.getValue(NodeId("Picking")).right
        assertTrue(width <= room, "label $width wide, $room between the states")
    }
}
