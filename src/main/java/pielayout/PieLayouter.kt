package pielayout

import draw.Font
import draw.Rect
import ir.NodeId
import ir.PieData
import layout.LaidOutDiagram
import layout.LayoutEngine
import options.LayoutOptions
import text.TextMeasurer

/**
 * Places a pie's title at the top left and one legend row per slice right of the disc, which
 * the renderer draws with a 120-px radius from x 20, 10 px below the title or at 20.
 */
class PieLayouter(private val measurer: TextMeasurer) : LayoutEngine<PieData> {
    private val titleFont = Font(family = "sans-serif", size = 14f, weight = 600)
    private val legendFont = Font(family = "sans-serif", size = 12f)

    override fun layout(previous: LaidOutDiagram?, model: PieData, options: LayoutOptions): LaidOutDiagram {
        val boxes = LinkedHashMap<NodeId, Rect>()
        // With no title, the disc and first legend row start at the padding.
        var discTop = PADDING
        model.title?.takeIf { it.isNotBlank() }?.let { title ->
            val size = measurer.measure(title, titleFont)
            val rect = Rect(PADDING, PADDING, PADDING + size.width, PADDING + size.height)
            boxes[NodeId("pie:title")] = rect
            discTop = rect.bottom + 10f
        }
        // Every row is as wide as the widest, so the values line up at one right edge; the row holds
        // the swatch, 8 px, the label, a gap and the value, and is tall enough for the swatch and a line.
        val rows = model.slices.mapIndexed { index, slice ->
            val value = if (slice.value % 1.0 == 0.0) slice.value.toInt().toString() else slice.value.toString()
            // An empty label is measured as "slice<index>".
            val label = measurer.measure(slice.label.text().ifEmpty { "slice$index" }, legendFont)
            val shown = measurer.measure(value, legendFont)
            SWATCH + 8f + label.width + VALUE_GAP + shown.width to maxOf(label.height, shown.height, SWATCH)
        }
        val rowWidth = rows.maxOfOrNull { it.first } ?: 0f
        // The legend starts at 20 + 240 + 40 = 300, past the disc.
        val left = PADDING + 2 * RADIUS + LEGEND_GAP
        var top = discTop
        rows.forEachIndexed { index, (_, height) ->
            boxes[NodeId("pie:legend:$index")] = Rect(left, top, left + rowWidth, top + height + 6f)
            top += height + 6f + ROW_GAP
        }
        // The bounds always hold the disc. With no title and no slices the diagram is 280 × 280.
        val right = maxOf(PADDING + 2 * RADIUS, boxes.values.maxOfOrNull { it.right } ?: 0f)
        val bottom = maxOf(discTop + 2 * RADIUS, boxes.values.maxOfOrNull { it.bottom } ?: 0f)
        return LaidOutDiagram(Rect(0f, 0f, right + PADDING, bottom + PADDING), boxes, diagram = model)
    }

    private companion object {
        const val PADDING = 20f
        const val RADIUS = 120f
        const val SWATCH = 14f
        const val VALUE_GAP = 16f
        const val LEGEND_GAP = 40f
        const val ROW_GAP = 4f
    }
}
