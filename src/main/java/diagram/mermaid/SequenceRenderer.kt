/*
 * Renders sequence diagrams by handing each batch to a DiagramPipeline that feeds lines to an
 * IrBuilder, lays out the resulting SequenceData and passes it with the layout to renderSequence.
 * render forwards to layoutBatch, computeDrawEntities returns the pipeline's current entities and
 * reset clears them. renderSequence makes three passes over the layout: participant boxes with
 * lifelines, then activation, note and fragment boxes picked out by id pattern, then messages,
 * which take note rects and edge layouts in order. Palette colors are built once from the
 * RenderConfig.
 */
package diagram.mermaid

import app.palette.PaletteFactory
import app.textcache.DiagramKeys
import app.textcache.DrawEntity
import app.api.DiagramSnapshot
import app.api.PipelineAdvance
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
import ir.MessageKind
import ir.NodeId
import ir.NodeLabel
import ir.SequenceData
import batch.BatchItem
import text.TextMeasurer
import config.RenderConfig
import layout.LaidOutDiagram
import engine.DefaultLayouts
import parser.IrBuilder
import kotlin.math.sqrt

class SequenceRenderer(
    private val textMeasurer: TextMeasurer,
    renderConfig: RenderConfig
) : DiagramRenderer {

    private val irBuilder = IrBuilder()
    private val styles = PaletteFactory.buildTextFieldBase(renderConfig)
    /**
     * The layout engine measures text with the same TextMeasurer the renderer was given.
     */
    private val layoutEngine = DefaultLayouts.layoutEngine(textMeasurer)

    /**
     * The pipeline drives build, layout and render. postLayout copies the laid-out diagram
     * with the new revision instead of mutating it.
     */
    private val pipeline = DiagramPipeline<SequenceData>(
        acceptLine = { irBuilder.acceptLine(it) },
        snapshot = irBuilder::snapshot,
        diagnostics = irBuilder::diagnosticsSnapshot,
        layout = layoutEngine::layout,
        renderEntities = ::renderSequence,
        postLayout = { _, laidOut, seq -> laidOut.copy(revision = seq) },
    )

    override fun render(
        snapshot: DiagramSnapshot,
        batches: List<List<BatchItem>>,
        seq: Long,
        isFinal: Boolean
    ): PipelineAdvance = pipeline.layoutBatch(snapshot, batches, seq, isFinal)

    override fun reset() = pipeline.clear()

    /**
     * The snapshot argument is not read; entities come from the pipeline's last run.
     */
    override fun computeDrawEntities(snapshot: DiagramSnapshot): List<DrawEntity> =
        pipeline.entities()

    private fun renderSequence(
        sequence: SequenceData,
        laidOut: LaidOutDiagram
    ): List<DrawEntity> {
        val result = ArrayList<DrawEntity>()
        val boxStroke = StrokeStyle(1.5f)
        val actStroke = StrokeStyle(1.5f)
        // The dash pattern is 6 units drawn and 4 skipped; DASHED messages reuse this stroke.
        val lifeStroke = StrokeStyle(1.5f, dash = listOf(6f, 4f))
        val headerFont = Font(
            family = "sans-serif",
            size = 13f,
        )
        val msgFont = Font(
            family = "sans-serif",
            size = 11f,
        )
        // Every lifeline ends at the bottom of the whole layout, whatever the participant's own
        // box.
        val lifeBottomY = laidOut.bounds.bottom

        for (p in sequence.participants) {
            // Participants the layout gave no box are not drawn at all, lifeline included.
            val bounds = laidOut.nodeBoxes[NodeId(p.id)] ?: continue
            val cmds = ArrayList<DrawCommand>(4)
            // The fill's corner radius of 6 matches the border's, so fill and outline line up.
            cmds += DrawCommand.BoxElement(bounds, Color(styles.participantFill), 6f, zIndex = 2)
            cmds += DrawCommand.BorderOp(
                bounds,
                boxStroke,
                Color(styles.participantStroke),
                cornerRadius = 6f,
                zIndex = 3
            )
            // Falls back to the id when the label is not a TextLabel or its text is empty.
            val label = (p.label as? NodeLabel.TextLabel)?.text?.ifEmpty { p.id }
                ?: p.id
            val cx = (bounds.left + bounds.right) / 2f
            val cy = (bounds.top + bounds.bottom) / 2f
            cmds += DrawCommand.TextElement(
                text = label,
                position = Point(cx, cy),
                font = headerFont,
                color = Color(styles.participantText),
                align = TextAlign.CENTER,
                baseline = TextBaseline.MIDDLE,
                zIndex = 4
            )

            // The lifeline drops from the box's bottom edge straight down at the box's horizontal
            // center.
            val lifelineX = cx
            val lifelinePath = PathShape(
                listOf(
                    PathSegment.MoveTo(Point(lifelineX, bounds.bottom)),
                    PathSegment.LineTo(Point(lifelineX, lifeBottomY))
                )
            )
            cmds += DrawCommand.PathElement(lifelinePath, lifeStroke, Color(styles.lifeLine), zIndex = 0)

            result += DrawEntity(
                key = DiagramKeys.nodeKey("mermaid", p.id) + ".participant",
                commands = cmds
            )
        }

        // Every node box is checked, participants included; "#act#" anywhere in the id is tested
        // first, so an id such as "note#1#act#2" draws as an activation, and ids matching none of
        // the three patterns add no commands and so, by the check below, no entity.
        for ((nodeId, bounds) in laidOut.nodeBoxes) {
            val id = nodeId.value
            val cmds = ArrayList<DrawCommand>(2)
            when {
                id.contains("#act#") -> {
                    cmds += DrawCommand.BoxElement(bounds, Color(styles.activationFill), 0f, zIndex = 5)
                    cmds += DrawCommand.BorderOp(
                        bounds,
                        actStroke,
                        Color(styles.activationStroke),
                        cornerRadius = 0f,
                        zIndex = 6
                    )
                }

                id.startsWith("note#") -> {
                    cmds += DrawCommand.BoxElement(
                        bounds,
                        Color(styles.noteFill),
                        cornerRadius = 4f,
                        zIndex = 7
                    )
                    cmds += DrawCommand.BorderOp(
                        bounds,
                        actStroke,
                        Color(styles.noteStroke),
                        cornerRadius = 4f,
                        zIndex = 8
                    )
                }

                // Fragments get only a frame, with no fill.
                id.startsWith("frag#") -> {
                    cmds += DrawCommand.BorderOp(
                        bounds,
                        actStroke,
                        Color(styles.frameStroke),
                        cornerRadius = 4f,
                        zIndex = 9
                    )
                }
            }
            if (cmds.isNotEmpty()) {
                result += DrawEntity(
                    key = DiagramKeys.clusterKey("mermaid", id),
                    commands = cmds
                )
            }
        }

        // Note rects are keyed 0, 1, 2 in nodeBoxes iteration order. This pairing with the NOTE
        // messages below holds only if that order matches message order.
        val noteRects = HashMap<Int, Rect>()
        var noteIdx = 0
        for ((nodeId, bounds) in laidOut.nodeBoxes) {
            if (nodeId.value.startsWith("note#")) {
                noteRects[noteIdx++] = bounds
            }
        }

        val msgEdges = laidOut.edgeLayouts
        var msgEdgeIdx = 0
        // Notes are matched to their laid-out rects in order, starting from the first one
        var noteLookupIdx = 0

        for ((index, msg) in sequence.messages.withIndex()) {
            when (msg.kind) {
                MessageKind.NOTE -> {
                    // Skipped notes do not advance noteLookupIdx, so they use up no rect: with a
                    // hidden note followed by a visible one, the visible note takes rect 0. Once
                    // the rects run out, the remaining notes are dropped.
                    if (msg.hidden || msg.deactivated) continue
                    val nb = noteRects[noteLookupIdx++] ?: continue
                    val nt = (msg.label as? NodeLabel.TextLabel)?.text ?: ""
                    val cmds = ArrayList<DrawCommand>(1)
                    // A note with no text adds no entity here, though its box is still drawn by
                    // the pass above.
                    if (nt.isNotEmpty()) {
                        val nx = (nb.left + nb.right) / 2f
                        val ny = (nb.top + nb.bottom) / 2f
                        cmds += DrawCommand.TextElement(
                            text = nt,
                            position = Point(nx, ny),
                            font = msgFont,
                            color = Color(styles.noteText),
                            align = TextAlign.CENTER,
                            baseline = TextBaseline.MIDDLE,
                            zIndex = 10
                        )
                    }
                    if (cmds.isNotEmpty())
                        result += DrawEntity(
                            key = "mermaid.message.$index.note",
                            commands = cmds
                        )
                }

                else -> {
                    // Edge layouts are consumed one per non-note message, in order, hidden ones
                    // included, so a hidden message gives up its edge without being drawn. Once
                    // they run out, later messages are skipped.
                    val el = msgEdges.getOrNull(msgEdgeIdx++) ?: continue
                    if (msg.hidden) continue
                    // The line runs through every point, so a self-message keeps its loop; the
                    // head follows the last segment.
                    val start = el.points.first()
                    val end = el.points.last()
                    // With a single point, index -1 is out of range and beforeEnd falls back to
                    // start, which is then also the end, so the head collapses onto its tip.
                    val beforeEnd = el.points.getOrElse(el.points.size - 2) { start }
                    val cmds = ArrayList<DrawCommand>(4)
                    // Only DASHED messages use the dashed stroke; every other kind is solid.
                    val lineStroke = if (msg.kind == MessageKind.DASHED) lifeStroke else actStroke
                    val linePath = PathShape(
                        listOf(PathSegment.MoveTo(start)) + el.points.drop(1).map { PathSegment.LineTo(it) }
                    )
                    cmds += DrawCommand.PathElement(linePath, lineStroke, Color(styles.messageStroke), zIndex = 1)

                    // OPEN gets an unfilled chevron, CROSS an X centered on the end point, and
                    // every other kind, DASHED included, a filled triangle.
                    when (msg.kind) {
                        MessageKind.OPEN -> {
                            cmds += buildOpenArrow(beforeEnd, end, styles.messageStroke)
                        }

                        MessageKind.CROSS -> {
                            cmds += buildCross(end, styles.messageStroke)
                        }

                        else -> {
                            cmds += buildArrow(beforeEnd, end, styles.messageStroke)
                        }
                    }
                    val msgText = (msg.label as? NodeLabel.TextLabel)?.text ?: ""
                    if (msgText.isNotEmpty()) {
                        // The label is centered between the first and last point and sits 4 units
                        // above the starting y, and its bottom baseline keeps the text clear of
                        // the line.
                        val mx = (start.x + end.x) / 2f
                        val my = start.y - 4f
                        cmds += DrawCommand.TextElement(
                            text = msgText,
                            position = Point(mx, my),
                            font = msgFont,
                            color = Color(styles.messageText),
                            align = TextAlign.CENTER,
                            baseline = TextBaseline.BOTTOM,
                            zIndex = 10
                        )
                    }
                    result += DrawEntity(
                        key = "mermaid.message.$index.${msg.from}->${msg.to}",
                        commands = cmds
                    )
                }
            }
        }
        return result
    }

    /**
     * Filled triangular head: the tip is at the to point, and the two base corners come from
     * offsetEndpoints, 8 units back along the segment and 4 to each side.
     */
    private fun buildArrow(from: Point, to: Point, color: Int): DrawCommand {
        val arrowSize = 8f
        val (left, right) = offsetEndpoints(from, to, arrowSize)
        val path = PathShape(
            listOf(
                PathSegment.MoveTo(to),
                PathSegment.LineTo(left),
                PathSegment.LineTo(right),
                PathSegment.ClosePath
            )
        )
        return DrawCommand.ArrowElement(path, Color(color), zIndex = 2)
    }

    /**
     * Open head: the same three points as buildArrow, stroked as a polyline from one corner
     * through the tip to the other, without closing or filling.
     */
    private fun buildOpenArrow(from: Point, to: Point, color: Int): DrawCommand {
        val arrowSize = 8f
        val (left, right) = offsetEndpoints(from, to, arrowSize)
        val path = PathShape(
            listOf(
                PathSegment.MoveTo(left),
                PathSegment.LineTo(to),
                PathSegment.LineTo(right)
            )
        )
        return DrawCommand.PathElement(path, StrokeStyle(1.5f), Color(color), zIndex = 2)
    }

    /**
     * Two diagonals of a 10 by 10 square centered on the point; the second MoveTo lifts the pen,
     * so they are drawn as separate strokes.
     */
    private fun buildCross(center: Point, color: Int): DrawCommand {
        val size = 5f
        val path = PathShape(
            listOf(
                PathSegment.MoveTo(Point(center.x - size, center.y - size)),
                PathSegment.LineTo(Point(center.x + size, center.y + size)),
                PathSegment.MoveTo(Point(center.x - size, center.y + size)),
                PathSegment.LineTo(Point(center.x + size, center.y - size))
            )
        )
        return DrawCommand.PathElement(path, StrokeStyle(1.5f), Color(color), zIndex = 2)
    }

    /**
     * Steps back offset units from the to point along the from-to direction, then half the offset
     * each way along the perpendicular; from (0,0) to (100,0) with offset 8 gives the point (92,0)
     * and returns (92,4) and (92,-4).
     */
    private fun offsetEndpoints(
        from: Point, to: Point, offset: Float
    ): Pair<Point, Point> {
        val dx = to.x - from.x
        val dy = to.y - from.y
        val length = sqrt(dx * dx + dy * dy)
        // A segment shorter than 1e-4 has no usable direction, so both points collapse onto the to
        // point and the head has no area.
        if (length > 1e-4f) {
            val ux = dx / length
            val uy = dy / length
            val px = to.x - ux * offset
            val py = to.y - uy * offset
            val perpX = -uy
            val perpY = ux
            return Point(
                px + perpX * offset * 0.5f,
                py + perpY * offset * 0.5f
            ) to Point(
                px - perpX * offset * 0.5f,
                py - perpY * offset * 0.5f
            )
        }
        return Point(to.x, to.y) to Point(to.x, to.y)
    }
}
