/*
 * Holds zoom and pan as Compose state, with zoom clamped to 0.1–8. Zooming keeps the anchor point
 * fixed on screen.
 */
package app.diagram

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

class ZoomPanState(
  initialZoom: Float = 1f,
  initialPan: Offset = Offset.Zero,
) {
  var zoom by mutableStateOf(initialZoom.coerceIn(MinZoom, MaxZoom))
    private set
  var pan by mutableStateOf(initialPan)
    private set

  fun panAndZoom(
    anchor: Offset,
    panDelta: Offset,
    zoomChange: Float,
  ) {
    // The pan is moved first, so the anchor scaling acts on the moved pan.
    pan += panDelta
    zoomAt(anchor, zoomChange)
  }

  fun zoomAt(anchor: Offset, zoomChange: Float) {
    if (zoomChange == 1f) return
    val previousZoom = zoom
    // With zoom 8 and change 2, newZoom clamps to 8, so the ratio is 1 and the pan stays.
    val newZoom = (previousZoom * zoomChange).coerceIn(MinZoom, MaxZoom)
    val appliedRatio = if (previousZoom == 0f) {
      1f
    } else {
      newZoom / previousZoom
    }
    // With pan 0, zoom 1, anchor (100,0) and change 2, the ratio is 2 and the pan becomes
    // (0−100)·2+100 = −100.
    pan = (pan - anchor) * appliedRatio + anchor
    zoom = newZoom
  }

  private companion object {
    const val MinZoom = 0.1f
    const val MaxZoom = 8f
  }
}
