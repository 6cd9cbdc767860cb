package app.diagram

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.rememberTextMeasurer
import text.TextSizeMeasurer

@Composable
fun rememberDiagramTextMeasurer(): TextSizeMeasurer {
  val engine = rememberTextMeasurer()
  // Rebuilt only when Compose hands back a different measurer.
  return remember(engine) {
    DiagramTextMeasurer(engine)
  }
}
