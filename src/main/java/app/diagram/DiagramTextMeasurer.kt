/*
 * Adapts the Compose text measurer to the app's TextMeasurer interface. measure sets the style's
 * font size from the font, turns an optional positive maxWidth into a width constraint, and copies
 * the layout's size, first baseline and line count into a TextSize. rememberDiagramTextMeasurer
 * keeps one instance per remembered engine.
 */
package app.diagram

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.sp
import draw.Font
import text.TextMeasurer
import text.TextSize

internal class DiagramTextMeasurer(
    private val engine: androidx.compose.ui.text.TextMeasurer,
    private val style: TextStyle = TextStyle(),
) : TextMeasurer {

    override fun measure(text: String, font: Font, maxWidth: Float?): TextSize {
        val sizedStyle = style.copy(fontSize = font.size.sp)
        // A null or non-positive width measures without a width limit. A width of 0.5 truncates to
        // 0 and is raised to 1, and 120.9 becomes 120.
        val constraints = if (maxWidth != null && maxWidth > 0f) {
            Constraints(
                maxWidth = maxWidth.toInt().coerceAtLeast(1),
            )
        } else {
            Constraints()
        }
        val layout = engine.measure(text, sizedStyle, constraints = constraints)
        return TextSize(
            width = layout.size.width.toFloat(),
            height = layout.size.height.toFloat(),
            ascent = layout.firstBaseline,
            lineCount = layout.lineCount,
        )
    }
}

@Composable
fun rememberDiagramTextMeasurer(): TextMeasurer {
  val engine = rememberTextMeasurer()
  // A new adapter is built only when the engine instance changes.
  return remember(engine) {
    DiagramTextMeasurer(engine)
  }
}
