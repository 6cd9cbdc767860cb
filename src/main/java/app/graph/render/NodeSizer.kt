/*
 * Works out and caches a box size for each diagram node from its label text, font and padding,
 * with hooks to replace any of these per node. measure fills the cache, skipping nodes already
 * sized unless force is set; sizeOf reads it and falls back to the default size for any node not
 * yet measured; reset empties the cache so the next measure recomputes every node.
 */
package app.graph.render

import draw.Font
import draw.Size
import ir.DiagramModel
import ir.Node
import ir.NodeId
import ir.NodeShape
import kotlin.math.max
import text.TextMeasurer
import text.TextSize

class NodeSizer(
    private val textMeasurer: TextMeasurer,
    private val defaultSize: Size,
    private val maxLabelWidth: Float,
    private val minWidth: Float,
    private val minHeight: Float,
    private val labelProvider: (Node) -> String = { styleText(it.label).ifBlank { it.id.value } },
    private val fontProvider: (Node) -> Font,
    private val paddingProvider: (Node) -> Pair<Float, Float> = ::defaultPadding,
    private val sizeOverride: (Node) -> Size? = { _ -> null },
) {
    private val sizes = mutableMapOf<NodeId, Size>()
    private val measuredSizes = mutableMapOf<NodeId, TextSize>()

    fun sizeOf(id: NodeId): Size = sizes[id] ?: defaultSize

    fun measure(diagram: DiagramModel, force: Boolean) {
        diagram.nodes.forEach { node ->
            if (!force && sizes.containsKey(node.id)) return@forEach
            val forcedSize = sizeOverride(node)
            // An override is stored as is, and no text measurement is kept for that node.
            if (forcedSize != null) {
                sizes[node.id] = forcedSize
                return@forEach
            }
            val label = labelProvider(node)
            val measured = textMeasurer.measure(label, fontProvider(node), maxLabelWidth)
            val (padX, padY) = paddingProvider(node)
            // Padding counts on both sides before the minimum applies: a 100-wide label with padX
            // 18 gives 136.
            val width = (measured.width + padX * 2f).coerceAtLeast(minWidth)
            val height = (measured.height + padY * 2f).coerceAtLeast(minHeight)
            val side = max(width, height)
            val size = when (node.shape) {
                NodeShape.ShapeCircle -> Size(side, side)
                // Records grow by 1.35 after the minimums, so a width of 136 becomes 183.6.
                NodeShape.ShapeRecord -> Size(width * 1.35f, height * 1.35f)
                else -> Size(width, height)
            }
            sizes[node.id] = size
            measuredSizes[node.id] = measured
        }
    }

    fun reset() {
        sizes.clear()
        measuredSizes.clear()
    }
}

private fun defaultPadding(node: Node): Pair<Float, Float> {
    return when (node.shape) {
        NodeShape.ShapeRecord -> 30f to 18f
        NodeShape.ShapeCircle -> 24f to 12f
        NodeShape.ShapeEllipse -> 24f to 12f
        NodeShape.ShapeParallelogram, NodeShape.ShapeTrapezoid -> 18f to 12f
        else -> 18f to 12f
    }
}
