package app.graph.render

import draw.Font
import draw.Point
import draw.Rect
import draw.Size
import ir.Cluster
import ir.DiagramModel
import ir.NodeId
import kotlin.math.max
import kotlin.math.min
import layout.LaidOutDiagram
import text.TextMeasurer

/**
 * Computes a bounding rectangle for every cluster, nested clusters included, and widens the
 * diagram bounds so that they cover those rectangles.
 */
object GroupLayout {
    fun layout(
        diagram: DiagramModel,
        laidOut: LaidOutDiagram,
        textMeasurer: TextMeasurer,
        font: Font,
        padX: Float = 24f,
        padY: Float = 20f,
        maxWidth: Float = 260f,
    ): LaidOutDiagram {
        val groupBounds = mutableMapOf<NodeId, Rect>()
        diagram.clusters.forEach { cluster ->
            layoutGroup(cluster, laidOut.nodeBoxes, groupBounds, textMeasurer, font, padX, padY, maxWidth)
        }
        // The laid-out bounds, node and group rectangles are merged, so a group that reaches past
        // its members still fits inside the diagram bounds.
        val bounds = unionBounds(laidOut.nodeBoxes.values + groupBounds.values + laidOut.bounds)
        return laidOut.copy(clusterBoxes = groupBounds, bounds = bounds)
    }

    private fun layoutGroup(
        cluster: Cluster,
        nodeRects: Map<NodeId, Rect>,
        groupRects: MutableMap<NodeId, Rect>,
        textMeasurer: TextMeasurer,
        font: Font,
        padX: Float,
        padY: Float,
        maxWidth: Float,
    ): Rect? {
        val rects = mutableListOf<Rect>()
        cluster.nodeIds.forEach { id ->
            nodeRects[id]?.let { rects.add(it) }
        }
        // Children are laid out first and their rectangles join this cluster's members, so a
        // parent box always encloses its child boxes.
        cluster.children.forEach { child ->
            layoutGroup(child, nodeRects, groupRects, textMeasurer, font, padX, padY, maxWidth)?.let { rects.add(it) }
        }
        // A cluster whose nodes have no laid-out rectangle and whose children are all empty gets
        // no rectangle, and its parent ignores it.
        if (rects.isEmpty()) return null
        val bounds = boundsOf(rects)
        val label = styleText(cluster.label)
        // Reserve room above the members for the cluster label.
        var labelWidth = 0f
        val labelSpace = if (label.isNotBlank()) {
            val measured = textMeasurer.measure(label, font, maxWidth)
            labelWidth = measured.width + 24f
            // For example, a label measured 14 high gives labelSpace 32, so the top edge sits 48
            // above the members.
            measured.height + 18f
        } else {
            18f
        }
        // The box is at least as wide as the label and the 12 on each side it is drawn with, so the
        // label wraps into no more lines than were measured.
        val groupRect = Rect(
            bounds.left - padX,
            bounds.top - labelSpace - 16f,
            max(bounds.right + padX, bounds.left - padX + labelWidth),
            bounds.bottom + padY,
        )
        groupRects[cluster.id] = groupRect
        return groupRect
    }

    /** The measured label of every cluster that has one, nested clusters included, as [layout] measures it. */
    fun titleSizes(diagram: DiagramModel, textMeasurer: TextMeasurer, font: Font, maxWidth: Float = 260f): Map<NodeId, Size> {
        val sizes = mutableMapOf<NodeId, Size>()
        fun visit(cluster: Cluster) {
            val label = styleText(cluster.label)
            if (label.isNotBlank()) textMeasurer.measure(label, font, maxWidth).let { sizes[cluster.id] = Size(it.width, it.height) }
            cluster.children.forEach(::visit)
        }
        diagram.clusters.forEach(::visit)
        return sizes
    }

    fun unionBounds(rects: Collection<Rect>, padding: Float = 24f): Rect {
        // With no rectangles the result is a zero-size box at the origin, never an infinite one.
        if (rects.isEmpty()) return Rect(Point(0f, 0f), Size(0f, 0f))
        var minX = Float.POSITIVE_INFINITY
        var minY = Float.POSITIVE_INFINITY
        var maxX = Float.NEGATIVE_INFINITY
        var maxY = Float.NEGATIVE_INFINITY
        for (rect in rects) {
            minX = min(minX, rect.left)
            minY = min(minY, rect.top)
            maxX = max(maxX, rect.right)
            maxY = max(maxY, rect.bottom)
        }
        // Padding is added only on the right and bottom; the top-left corner stays at the smallest
        // coordinates.
        return Rect(minX, minY, maxX + padding, maxY + padding)
    }

    private fun boundsOf(rects: Collection<Rect>): Rect {
        var minX = Float.POSITIVE_INFINITY
        var minY = Float.POSITIVE_INFINITY
        var maxX = Float.NEGATIVE_INFINITY
        var maxY = Float.NEGATIVE_INFINITY
        for (rect in rects) {
            minX = min(minX, rect.left)
            minY = min(minY, rect.top)
            maxX = max(maxX, rect.right)
            maxY = max(maxY, rect.bottom)
        }
        return Rect(minX, minY, maxX, maxY)
    }
}
