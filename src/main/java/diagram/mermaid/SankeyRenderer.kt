package diagram.mermaid

import batch.BatchItem
import app.textcache.DrawEntity
import config.RenderConfig
import draw.Color
import draw.DrawCommand
import draw.Font
import draw.PathSegment
import draw.PathShape
import draw.Point
import draw.Rect
import draw.StrokeStyle
import draw.TextAlign
import draw.TextBaseline
import ir.NodeId
import ir.NodeLabel
import ir.SankeyIR
import layout.LaidOutDiagram
import app.palette.PaletteFactory
import app.palette.ResolvedSankeyColors
import parser.SankeyParser
import app.api.DiagramSnapshot
import app.api.PipelineAdvance
import app.diagram.keys.DiagramRegistry
import sankey.SankeyLayout
import text.TextMeasurer
import kotlin.math.max
import kotlin.math.min

/**
 * Sankey renderer.
 *
 * Batches are fed to a [SankeyParser]; a [DiagramPipeline] snapshots the [SankeyIR], lays it
 * out with [SankeyLayout] and draws it: a background box, an optional title, one filled ribbon
 * per link and a box, border and label per node.
 */
class SankeyRenderer(
        private val measurer: TextMeasurer,
        renderConfig: RenderConfig,
) : DiagramRenderer {

    private val parser = SankeyParser()
    private val theme: ResolvedSankeyColors = PaletteFactory.buildSankeyColors(renderConfig)
    private val engine = SankeyLayout(measurer)
    private val pipeline = DiagramPipeline<SankeyIR>(
        acceptLine = { items -> parser.append(items) },
        snapshot = parser::snapshot,
        diagnostics = parser::diagnosticsSnapshot,
        layout = engine::layout,
        renderEntities = ::renderEntities,
    )

    private val titleFont = Font("sans-serif", 14f, 600)
    private val labelFont = Font("sans-serif", 11f)

    override fun render(
        snapshot: DiagramSnapshot,
        batches: List<List<BatchItem>>,
        seq: Long,
        isFinal: Boolean,
    ): PipelineAdvance =
        pipeline.layoutBatch(snapshot, batches, seq, isFinal)

    private fun renderEntities(sankey: SankeyIR, laidOut: LaidOutDiagram): List<DrawEntity> {
        val collector = DiagramRegistry.builder("mermaid", sankey, laidOut)

        val nodeRegions = laidOut.nodeBoxes
        // Colors follow node order and wrap around the palette, so the first node of the list
        // always gets the first palette color.
        val nodeColors = sankey.nodes.mapIndexed { i, node -> node.id to nodeColor(i) }.toMap()
        val nodeTotals = nodeTotals(sankey)

        collector.add(DrawCommand.BoxElement(
            Rect(Point(0f, 0f), laidOut.bounds.size),
            theme.background, zIndex = 0
        ))

        // The title is drawn at the position the layout reserved under the sankey:title key, and
        // only when the text is non-blank.
        val title = nodeRegions[NodeId("sankey:title")]
        if (title != null && !sankey.title.isNullOrBlank()) {
            collector.add(DrawCommand.TextElement(
                sankey.title, Point(title.left, title.top), titleFont, theme.text,
                align = TextAlign.START, baseline = TextBaseline.TOP, zIndex = 10
            ))
        }

        // ── Filled ribbon bands ─────────────────────────────────────────────────
        // Each link is a filled ribbon from the source node's right edge to the target node's
        // left edge; bands stack downwards on both nodes.
        val outboundOffset = mutableMapOf<NodeId, Float>()
        val inboundOffset = mutableMapOf<NodeId, Float>()

        sankey.links.forEach { link ->
            val sourceBox = nodeRegions[link.source] ?: return@forEach
            val targetBox = nodeRegions[link.target] ?: return@forEach

            // Scale band height by the link value, using the tighter of the two endpoints'
            // height per unit of flow; bands are at least 6 units high.
            val sourceTotal = nodeTotals[link.source] ?: 1.0
            val targetTotal = nodeTotals[link.target] ?: 1.0
            // Both endpoints must fit their stacked bands, so the smaller height per unit of flow
            // wins. Example: a 100-high source with total 50 gives 2, a 60-high target with total
            // 60 gives 1, so scale is 1.
            val scale = min(sourceBox.size.height / max(sourceTotal.toFloat(), 1f),
                targetBox.size.height / max(targetTotal.toFloat(), 1f))
            // A link of value 2 at scale 1 would be 2 high and is raised to 6, so stacked bands
            // can run past the node box.
            val bandH = max(6f, link.value.toFloat() * scale)

            // Bands stack in link order: each link starts where the previous band from the same
            // source, or into the same target, ended.
            val srcY = sourceBox.top + (outboundOffset[link.source] ?: 0f)
            val tgtY = targetBox.top + (inboundOffset[link.target] ?: 0f)
            val fromCenter = Point(sourceBox.right, srcY + bandH / 2f)
            val toCenter = Point(targetBox.left, tgtY + bandH / 2f)

            val ribbon = linkRibbon(fromCenter, toCenter, bandH)

            // Colored by the source node, with the palette's flow alpha applied.
            val linkColor = nodeColors[link.source] ?: theme.nodePalette.firstOrNull() ?: theme.text
            // Ribbons use zIndex 2, below node boxes (4) and borders (5), so nodes cover the
            // ribbon ends.
            collector.add(DrawCommand.ArrowElement(ribbon, withFlowAlpha(linkColor), 2))

            val startKey = link.source
            outboundOffset[startKey] = (outboundOffset[startKey] ?: 0f) + bandH
            val endKey = link.target
            inboundOffset[endKey] = (inboundOffset[endKey] ?: 0f) + bandH
        }

        // ── Node boxes + compact labels ──────────────────────────────────────────
        for ((index, node) in sankey.nodes.withIndex()) {
            val box = nodeRegions[node.id] ?: continue
            val labelSlot = nodeRegions[NodeId("sankey:label:${node.id.value}")]
            val color = nodeColors[node.id] ?: nodeColor(index)
            collector.add(DrawCommand.BoxElement(box, color, 6f, 4))
            collector.add(DrawCommand.BorderOp(box, StrokeStyle(1f), theme.border, 6f, 5))

            // Non-text labels become an empty string but are still drawn if a slot exists.
            val label = (node.label as? NodeLabel.TextLabel)?.text ?: ""
            // Labels are drawn only where the layout reserved a label slot.
            if (labelSlot != null) {
                collector.add(DrawCommand.TextElement(
                    label, Point(labelSlot.left, labelSlot.top), labelFont, theme.text,
                    align = TextAlign.START, baseline = TextBaseline.TOP, zIndex = 10
                ))
            }
        }

        return collector.build()
    }

    // ── IR-level helpers ─────────────────────────────────────────────────────────

    /** Per node, the larger of its total outgoing and incoming link values, at least 1. */
    private fun nodeTotals(sankey: SankeyIR): Map<NodeId, Double> {
        val incoming = mutableMapOf<NodeId, Double>()
        val outgoing = mutableMapOf<NodeId, Double>()
        sankey.links.forEach { l ->
            outgoing[l.source] = (outgoing[l.source] ?: 0.0) + l.value
            incoming[l.target] = (incoming[l.target] ?: 0.0) + l.value
        }
        return sankey.nodes.associate { n ->
            val key = n.id
            // A node's total is the larger of in and out flow, never below 1, so scale division
            // never hits zero.
            key to max(incoming[key] ?: 0.0, max(outgoing[key] ?: 0.0, 1.0))
        }
    }

    /** Builds a smooth cubic ribbon path between two endpoints with a given band height. */
    private fun linkRibbon(from: Point, to: Point, height: Float): PathShape {
        // Control points at 35% and 65% of the horizontal gap keep the start and end flat at each
        // endpoint's height, giving an S-curve.
        val ctrl1 = Point(from.x + (to.x - from.x) * 0.35f, from.y)
        val ctrl2 = Point(from.x + (to.x - from.x) * 0.65f, to.y)
        // The path traces the top edge forwards and the bottom edge backwards, then closes, so it
        // can be filled as one band.
        return PathShape(
            listOf(
                PathSegment.MoveTo(Point(from.x, from.y - height / 2f)),
                PathSegment.CubicTo(Point(ctrl1.x, ctrl1.y - height / 2f), Point(ctrl2.x, ctrl2.y - height / 2f), Point(to.x, to.y - height / 2f)),
                PathSegment.LineTo(Point(to.x, to.y + height / 2f)),
                PathSegment.CubicTo(Point(ctrl2.x, ctrl2.y + height / 2f), Point(ctrl1.x, ctrl1.y + height / 2f), Point(from.x, from.y + height / 2f)),
                PathSegment.ClosePath,
            )
        )
    }

    private fun nodeColor(index: Int): Color =
        theme.nodePalette[index % theme.nodePalette.size.coerceAtLeast(1)]

    /**
     * Only the alpha is replaced; the RGB channels of the node color are kept.
     */
    private fun withFlowAlpha(color: Color): Color = Color.argb(theme.flowAlpha, color.red, color.green, color.blue)

    override fun computeDrawEntities(snapshot: DiagramSnapshot): List<DrawEntity> =
        pipeline.entities()

    override fun reset() {
        pipeline.clear()
    }

    override fun bindState(overrides: StyleOverrides) {
        super.bindState(overrides)
    }

    override fun bindOptions(options: Map<String, String>) {
        super.bindOptions(options)
    }
}
