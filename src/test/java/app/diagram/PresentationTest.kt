/*
 * Checks how surfaceSize turns diagram bounds and a mode into a surface size, how Auto resolves to
 * a mode, and how ZoomPanState clamps zoom and moves pan.
 */
package app.diagram

import androidx.compose.ui.geometry.Offset
import draw.Rect
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PresentationTest {
    @Test
    fun surfaceSizeAddsPaddingAndKeepsTheAspectWithinBounds() {
        val rect = Rect(0f, 0f, 800f, 400f)
        // Embedded adds 24 to each dimension: 800 by 400 becomes 824 by 424.
        assertEquals(DiagramPresentationLayout(824f, 424f), surfaceSize(rect, DiagramMode.Embedded))
        // Capping the width at 412 halves the padded 824 by 424, which gives 412 by 212 with the
        // same aspect.
        assertEquals(DiagramPresentationLayout(412f, 212f), surfaceSize(rect, DiagramMode.Embedded, maxWidth = 412f))
        assertEquals(DiagramPresentationLayout(300f, 200f), surfaceSize(rect, DiagramMode.Viewport, 300f, 200f))
        // Null bounds in Auto still give a fixed 320 by 220.
        assertEquals(DiagramPresentationLayout(320f, 220f), surfaceSize(null, DiagramMode.Auto))
        assertEquals(DiagramMode.Embedded, resolvePresentationMode(DiagramMode.Auto, boundedWidth = true, boundedHeight = false))
    }

    @Test
    fun zoomIsClampedAndThePointUnderTheAnchorStays() {
        val state = ZoomPanState()
        state.zoomAt(Offset(100f, 0f), 2f)
        assertEquals(2f, state.zoom)
        // The anchored point stays put: 100 minus 100 times 2 gives a pan of -100.
        assertEquals(Offset(-100f, 0f), state.pan)
        state.zoomAt(Offset.Zero, 100f)
        // A requested zoom of 100 is held at 8.
        assertEquals(8f, state.zoom)
        state.panAndZoom(Offset.Zero, Offset(10f, 0f), 0.0001f)
        // A tiny zoom is held at the lower limit, 0.1.
        assertEquals(0.1f, state.zoom)
    }
}
