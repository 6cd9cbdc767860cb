/*
 * Renders a diagram holding one 10 by 10 red box into a 200 by 200 offscreen Compose scene at zoom
 * 2, then reads pixels back to check which point the zoom scales about.
 */
package app.diagram

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import app.api.DiagramSnapshot
import draw.Color
import draw.DrawCommand
import draw.Rect
import ir.SourceLanguage
import layout.LaidOutDiagram
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DiagramCanvasTest {
    @Test
    fun zoomScalesAboutTheDiagramOriginNotTheCanvasCentre() {
        val red = 0xFFFF0000.toInt()
        val snapshot = DiagramSnapshot.create(SourceLanguage.Mermaid).copy(
            laidOut = LaidOutDiagram(bounds = Rect(0f, 0f, 100f, 100f)),
            drawCommands = listOf(DrawCommand.BoxElement(Rect(0f, 0f, 10f, 10f), Color(red))),
        )
        val scene = ImageComposeScene(200, 200) {
            DiagramCanvas(snapshot, Modifier.size(200.dp), viewportState = ZoomPanState(initialZoom = 2f))
        }
        val pixels = scene.render().toComposeImageBitmap().toPixelMap()
        // The scene is closed only after its image has been copied into the pixel map, so the
        // reads below stay valid.
        scene.close()
        // The diagram is centred at offset 50; zoom 2 puts the 10 x 10 box at 50..70.
        assertEquals(red, pixels[60, 60].toArgb())
        // Shifting by 24 keeps only the alpha byte. A zero alpha at 80,80 shows the box stops
        // before 80, which agrees with it ending at 70.
        assertEquals(0, pixels[80, 80].toArgb() ushr 24)
    }
}
