/*
 * Turns a parsed Mermaid block diagram into a list of draw commands. Each batch goes through the
 * pipeline: the graph store takes in the lines, the style resolver applies overrides, the block
 * layout places the shapes, and renderDiagram draws the result. renderDiagram emits the
 * background, then clusters, then nodes, then edges. Each command carries a zIndex, so stacking
 * comes from those numbers rather than from emit order. Node, cluster and edge colours come from
 * the model's own style when set, and from the resolved palette otherwise.
 */
package diagram.mermaid

import app.api.DiagramSnapshot
import app.api.PipelineAdvance
import app.api.SessionPatch
import app.diagram.keys.DiagramRegistry
import app.palette.ColorMath
import app.palette.PaletteFactory
import app.textcache.DrawEntity
import draw.Color
import draw.DrawCommand
import draw.Font
import draw.PathSegment
import draw.PathShape
import draw.Point
import draw.Rect
import draw.Size
import draw.StrokeStyle
import draw.TextAlign
import draw.TextBaseline
import ir.ArrowKind
import ir.Cluster
import ir.Diagnostic
import ir.DiagramModel
import ir.Edge
import ir.Node
import ir.NodeId
import ir.NodeLabel
import ir.NodeShape
import ir.Rgb
import batch.BatchItem
import batch.Change
import text.TextMeasurer
import config.RenderConfig
import layout.EdgeLayout
import layout.LaidOutDiagram
import graph.GraphStore
import diagram.render.StyleParser
import kotlin.math.sqrt

class MermaidRenderer(
    private val textMeasurer: TextMeasurer,
    config: RenderConfig,
) : DiagramRenderer {

    /**
     * Holds the parsed graph, its diagnostics and its style overrides; the pipeline reads and
     * writes it only through the function references passed below.
     */
    private val graphStore = GraphStore()
    private val theme = config.base
    /**
     * Palette used wherever a model element has no colour of its own; orFallback reads its Int
     * values.
     */
    private val colors = PaletteFactory.resolveFallbacks(config)
    private val blockLayout = BlockLayout(textMeasurer)
    private val styleResolver: ScopedResolver<DiagramModel> = ScopedResolver.create()
    /**
     * Wires each stage as a function reference. beforeLayout hands the store's current block model
     * to blockLayout, so blockLayout.layout always works on the state left by the latest batch.
     * postLayout stamps the layout with the batch sequence number as its revision.
     */
    private val pipeline = DiagramPipeline(
        acceptLine = graphStore::applyBatch,
        snapshot = graphStore::snapshot,
        diagnostics = graphStore::diagnosticsSnapshot,
        transformModel = styleResolver::applyTransform,
        beforeLayout = { blockLayout.setModel(graphStore.blockModel()) },
        layout = blockLayout::layout,
        renderEntities = ::renderDiagram,
        postLayout = { _, laidOut, seq -> laidOut.copy(revision = seq) },
        patchFactory = ::blockPatch,
    )

    // The parser fills its style overrides from classDef, class and style lines.
    init { bindState(graphStore.styles) }

    /**
     * Calling this again replaces the scope that the constructor's init block set.
     */
    override fun bindState(overrides: StyleOverrides) {
        // The overrides go into the resolver that transformModel reads, and they take effect on the next
        // pipeline pass.
        styleResolver.setScope(overrides)
    }


    /**
     * Node labels use this font; cluster titles use semiboldFont and edge labels use smallFont,
     * which is also the font used to measure the edge label background.
     */
    private val labelFont = Font(family = "sans-serif", size = 13f)
    private val semiboldFont = Font(family = "sans-serif", size = 12f, weight = 600)
    private val smallFont = Font(family = "sans-serif", size = 11f)

    override fun computeDrawEntities(snapshot: DiagramSnapshot): List<DrawEntity> {
        // The entities come from the pipeline's last render. The snapshot argument is not read here.
        return pipeline.entities()
    }

    /**
     * Hands the batches to the pipeline, which runs the stages wired above and returns how far it
     * advanced for this sequence number.
     */
    override fun render(snapshot: DiagramSnapshot, batches: List<List<BatchItem>>, seq: Long, isFinal: Boolean): PipelineAdvance {
        return pipeline.layoutBatch(snapshot, batches, seq, isFinal)
    }

    /**
     * Clears the pipeline's state; the graph store and the style scope are not touched in this
     * method.
     */
    override fun reset() {
        pipeline.clear()
    }

    /**
     * Only NodeAdded and EdgeAdded changes are copied into the patch; all other change kinds are
     * dropped. The third list is always empty here.
     */
    private fun blockPatch(seq: Long, isFinal: Boolean, changes: List<Change>, diagnostics: List<Diagnostic>): SessionPatch {
        return SessionPatch(
            seq = seq,
            addedNodes = changes.filterIsInstance<Change.NodeAdded>().map { it.node.id },
            addedEdges = changes.filterIsInstance<Change.EdgeAdded>().map { it.edge },
            emptyList(),
            newDiagnostics = diagnostics,
            isFinal = isFinal,
        )
    }

    /**
     * Z order across the whole diagram: background 0, cluster fill 1, cluster border 2, cluster
     * label and edges 3, node fill and arrow heads 4, node outline 5, node decorations 6, node
     * label 7, edge label background 8, edge label text 9.
     */
    private fun renderDiagram(ir: DiagramModel, laidOut: LaidOutDiagram): List<DrawEntity> {
        val buf = DiagramRegistry.builder("mermaid", ir, laidOut)

        // Background
        buf += DrawCommand.BoxElement(
            Rect(Point(laidOut.bounds.left, laidOut.bounds.top), Size(laidOut.bounds.size.width, laidOut.bounds.size.height)),
            color = Color(colors.background),
            zIndex = 0,
        )

        // Render clusters first (behind nodes)
        for (cluster in ir.clusters) {
            // Only top-level clusters are passed here; nested ones are reached through the
            // recursion.
            renderClusterRecursive(cluster, laidOut.clusterBoxes, buf)
        }

        // Render nodes
        for (node in ir.nodes) {
            // A node without a laid-out box is skipped inside renderNodeFromLayout.
            renderNodeFromLayout(node, laidOut, buf)
        }

        // Render edges
        for ((i, el) in laidOut.edgeLayouts.withIndex()) {
            // Edges are paired with layouts by list position. A layout with no edge at the same
            // index is skipped, and an edge beyond the end of edgeLayouts is never drawn.
            val edge = ir.edges.getOrNull(i) ?: continue
            renderEdge(edge, el, buf)
        }

        return buf.build()
    }

    /**
     * Draws a cluster and then its children, all at the same z values, so a nested cluster's fill
     * lands over its parent's only because it comes later in the buffer.
     */
    private fun renderClusterRecursive(
        cluster: Cluster,
        clusterRects: Map<NodeId, Rect>,
        buf: MutableList<DrawCommand>,
    ) {
        // A cluster with no box is dropped together with its whole subtree, because the return
        // comes before the recursion into children.
        val rect = clusterRects[cluster.id] ?: return

        // Style fill and stroke override the palette only when they are set.
        val fill = cluster.style.fill.orFallback(colors.clusterFill)
        val stroke = cluster.style.stroke.orFallback(colors.clusterStroke)

        buf += DrawCommand.BoxElement(rect, color = fill, cornerRadius = 12f, zIndex = 1)
        // The border is dashed with 7-unit dashes and 5-unit gaps and is 1.5 wide unless the
        // cluster style gives a width.
        buf += DrawCommand.BorderOp(rect, style = StrokeStyle(cluster.style.strokeWidth ?: 1.5f, listOf(7f, 5f)), color = stroke, cornerRadius = 12f, zIndex = 2)

        // Cluster label
        val label = (cluster.label as? NodeLabel.TextLabel)?.text.orEmpty()
        // An empty or blank label, or a label that is not a TextLabel, shows the cluster id
        // instead.
        val effectiveLabel = label.ifBlank { cluster.id.value }

        // The title is inset 10 from the left and 12 from the top, and is limited to the width
        // minus 20 so it keeps 10 of margin on both sides.
        buf += DrawCommand.TextElement(
            text = effectiveLabel,
            position = Point(rect.left + 10f, rect.top + 12f),
            font = semiboldFont,
            color = stroke,
            maxWidth = rect.size.width - 20f,
            align = TextAlign.START,
            baseline = TextBaseline.TOP,
            zIndex = 3,
        )

        for (child in cluster.children) {
            renderClusterRecursive(child, clusterRects, buf)
        }
    }

    private fun renderNodeFromLayout(
        node: Node,
        laidOut: LaidOutDiagram,
        buf: MutableList<DrawCommand>,
    ) {
        // A node with no box is dropped entirely, label included.
        val rect = laidOut.nodeBoxes[node.id] ?: return
        // Style gives the palette defaults for this node kind; the node's own fill, stroke and
        // text colour take precedence below.
        val style = resolveStyle(node)
        val fill = node.style.fill.orFallback(style.fill)
        val stroke = node.style.stroke.orFallback(style.stroke)
        val textColor = node.style.textColor.orFallback(style.text)
        val cornerRadius = 8f
        val strokeStyle = StrokeStyle(node.style.strokeWidth ?: 1.5f)

        when (val shape = node.shape) {
            is NodeShape.ShapeStadium -> {
                // The radius is half the shorter side, so the short ends become semicircles; a
                // 120x40 box gets r = 20.
                val r = minOf(rect.size.width, rect.size.height) / 2f
                buf += DrawCommand.BoxElement(rect, color = fill, cornerRadius = r, zIndex = 4)
                buf += DrawCommand.BorderOp(rect, style = strokeStyle, color = stroke, cornerRadius = r, zIndex = 5)
            }
            is NodeShape.DoubleCircle -> {
                // For a 60x60 box, r = 30; the inner ring sits 6 in, giving a 48x48 rect with
                // radius 24.
                val r = minOf(rect.size.width, rect.size.height) / 2f
                // Outer ring
                buf += DrawCommand.BoxElement(rect, color = fill, cornerRadius = r, zIndex = 4)
                buf += DrawCommand.BorderOp(rect, style = strokeStyle, color = stroke, cornerRadius = r, zIndex = 5)
                // Inner ring
                val inset = 6f
                // Inset 6 on every side of the outer box.
                val innerRect = Rect(
                    rect.left + inset, rect.top + inset,
                    rect.right - inset, rect.bottom - inset,
                )
                // The radius is clamped at 0 so that boxes with a short side under 12 do not get a
                // negative radius.
                buf += DrawCommand.BorderOp(
                    innerRect,
                    style = StrokeStyle(1.2f),
                    color = stroke,
                    cornerRadius = maxOf(0f, r - inset),
                    zIndex = 6,
                )
            }
            is NodeShape.FilledCircle -> {
                // This is a fixed radius, unlike ShapeStadium and ShapeCircle. Only a rect of about
                // 28 on its shorter side or smaller comes out fully round.
                val r = 14f
                buf += DrawCommand.BoxElement(rect, color = fill, cornerRadius = r, zIndex = 4)
                buf += DrawCommand.BorderOp(rect, style = strokeStyle, color = stroke, cornerRadius = r, zIndex = 5)
            }
            is NodeShape.ShapeCircle -> {
                // Rounding with half the shorter side makes a square box a circle and any other
                // box a stadium.
                val r = minOf(rect.size.width, rect.size.height) / 2f
                buf += DrawCommand.BoxElement(rect, color = fill, cornerRadius = r, zIndex = 4)
                buf += DrawCommand.BorderOp(rect, style = strokeStyle, color = stroke, cornerRadius = r, zIndex = 5)
            }
            is NodeShape.Diamond -> {
                // Diamond
                drawDiamond(rect, fill, stroke, strokeStyle, buf)
            }
            is NodeShape.Subroutine -> {
                // Rect with inner double-border
                buf += DrawCommand.BoxElement(rect, color = fill, cornerRadius = cornerRadius, zIndex = 4)
                // The outline is followed by two filled 4-wide bars 10 in from each side. For a
                // box from x = 0 to 100, they cover x 10–14 and 86–90 and run from top + 2 to
                // bottom − 2.
                buf += DrawCommand.BorderOp(rect, style = strokeStyle, color = stroke, cornerRadius = cornerRadius, zIndex = 5)
                val inset = 10f
                // Left & right inner border lines
                val leftMark = Rect(rect.left + inset, rect.top + 2f, rect.left + inset + 4f, rect.bottom - 2f)
                val rightMark = Rect(rect.right - inset - 4f, rect.top + 2f, rect.right - inset, rect.bottom - 2f)
                buf += DrawCommand.BoxElement(leftMark, color = stroke, cornerRadius = 0f, zIndex = 6)
                buf += DrawCommand.BoxElement(rightMark, color = stroke, cornerRadius = 0f, zIndex = 6)
            }
            is NodeShape.HexagonIcon -> {
                // Hexagon
                drawHexagon(rect, fill, stroke, strokeStyle, buf)
            }
            is NodeShape.ShapeTrapezoid -> {
                drawTrapezoid(rect, fill, stroke, strokeStyle, buf)
            }
            is NodeShape.InvTrapezoid -> {
                drawInvTrapezoid(rect, fill, stroke, strokeStyle, buf)
            }
            is NodeShape.Document -> {
                drawDocument(rect, fill, stroke, strokeStyle, buf)
            }
            is NodeShape.Named -> {
                // Only the kind "asymmetric" has its own shape; every other named kind is drawn as
                // an arrow marker directed by the node's attributes.
                when (shape.kind) {
                    "asymmetric" -> drawAsymmetric(rect, fill, stroke, strokeStyle, buf)
                    else -> drawArrowMarker(node, rect, fill, stroke, strokeStyle, buf)
                }
            }
            else -> {
                // Default rect/rounded
                buf += DrawCommand.BoxElement(rect, color = fill, cornerRadius = cornerRadius, zIndex = 4)
                // Shapes not matched above, including plain rectangles, get a box with corner
                // radius 8.
                buf += DrawCommand.BorderOp(rect, style = strokeStyle, color = stroke, cornerRadius = cornerRadius, zIndex = 5)
            }
        }

        // Node label — fetch plain text from the structured NodeLabel
        val nodeText = (node.label as? NodeLabel.TextLabel)?.text.orEmpty()
        // Non-text labels and blank text draw no label command.
        if (nodeText.isNotBlank()) {
            // The label is centred on the box both ways and wraps or clips at the box width minus
            // 14.
            buf += DrawCommand.TextElement(
                text = nodeText,
                position = Point((rect.left + rect.right) / 2f, (rect.top + rect.bottom) / 2f),
                font = labelFont,
                color = textColor,
                maxWidth = rect.size.width - 14f,
                align = TextAlign.CENTER,
                baseline = TextBaseline.MIDDLE,
                zIndex = 7,
            )
        }
    }

    /**
     * Draws the edge as a straight polyline through the layout points, with no curve smoothing.
     */
    private fun renderEdge(edge: Edge, el: EdgeLayout, buf: MutableList<DrawCommand>) {
        val points = el.points
        // Fewer than two points means there is no segment to draw and no direction for an arrow
        // head, so nothing is emitted.
        if (points.size < 2) return

        // Draw path
        val segments = mutableListOf<PathSegment>()
        segments.add(PathSegment.MoveTo(points[0]))
        for (i in 1 until points.size) {
            segments.add(PathSegment.LineTo(points[i]))
        }
        // The same colour is used for the line and its arrow heads.
        val color = edge.style.stroke.orFallback(colors.edge)
        buf += DrawCommand.PathElement(
            PathShape(segments),
            style = StrokeStyle(edge.style.width ?: 1.5f, dash = edge.style.dash),
            color = color,
            zIndex = 3,
        )

        // Arrow heads
        when (edge.arrow) {
            ArrowKind.NONE -> {}
            ArrowKind.END -> {
                // The end head points along the last segment, from the second-to-last point to the
                // last one.
                buf += arrowHead(points[points.size - 2], points.last(), color)
            }
            ArrowKind.START -> {
                // The start head uses the first segment reversed, so it points at the first point.
                buf += arrowHead(points[1], points[0], color)
            }
            ArrowKind.BOTH -> {
                buf += arrowHead(points[points.size - 2], points.last(), color)
                buf += arrowHead(points[1], points[0], color)
            }
        }

        // Label on edge
        val labelText = (edge.label as? NodeLabel.TextLabel)?.text.orEmpty()
        if (labelText.isNotBlank()) {
            // The label sits on the middle layout point, not at the geometric middle of the path.
            // With 4 points it sits on index 2; with 2 points it sits on the end point.
            val mid = points[points.size / 2]
            val labelSize = textMeasurer.measure(labelText, smallFont)
            // The background pads the measured text by 4 horizontally and 2 vertically. A 40x12
            // label at (100, 50) gets a rect from (76, 42) to (124, 58).
            val bgRect = Rect(
                mid.x - labelSize.width / 2f - 4f,
                mid.y - labelSize.height / 2f - 2f,
                mid.x + labelSize.width / 2f + 4f,
                mid.y + labelSize.height / 2f + 2f,
            )
            buf += DrawCommand.BoxElement(bgRect, color = edge.style.labelBackground.orFallback(colors.edgeLabelBackground), cornerRadius = 3f, zIndex = 8)
            // The label text colour always comes from the palette, whatever the edge style says.
            buf += DrawCommand.TextElement(labelText, mid, font = smallFont, color = Color(colors.edgeLabelText), align = TextAlign.CENTER, baseline = TextBaseline.MIDDLE, zIndex = 9)
        }
    }

    /**
     * Picks palette defaults by the node's "mermaid.block.kind" attribute; a missing attribute
     * acts as the empty string and gets the plain node colours.
     */
    private fun resolveStyle(node: Node): BlockSemanticColors {
        val blockKind = node.attributes["mermaid.block.kind"] ?: ""

        return if (blockKind == "arrow") {
            // The fill is the edge colour at 14% opacity. The text colour is picked against that
            // fill as it shows over the canvas.
            val fill = ColorMath.withAlpha(colors.edge, 0.14f)
            BlockSemanticColors(
                fill = fill,
                stroke = colors.edge,
                text = textColorFor(fill),
            )
        } else {
            BlockSemanticColors(
                fill = colors.nodeFill,
                stroke = colors.nodeStroke,
                text = colors.nodeText,
            )
        }
    }

    /**
     * A fill that StyleParser judges dark gets theme.onPrimary; any other fill gets theme.surface.
     */
    private fun textColorFor(fill: Int): Int =
        if (StyleParser.isDarkColor(fill)) theme.onPrimary else theme.surface

    // Shape draw helpers

    private fun drawDiamond(rect: Rect, fill: Color, stroke: Color, style: StrokeStyle, buf: MutableList<DrawCommand>) {
        // The four corners sit at the midpoints of the box's edges.
        val cx = (rect.left + rect.right) / 2f
        val cy = (rect.top + rect.bottom) / 2f
        val path = PathShape(listOf(
            PathSegment.MoveTo(Point(cx, rect.top)),
            PathSegment.LineTo(Point(rect.right, cy)),
            PathSegment.LineTo(Point(cx, rect.bottom)),
            PathSegment.LineTo(Point(rect.left, cy)),
            PathSegment.ClosePath,
        ))
        // The fill is emitted as an ArrowElement and the outline as a PathElement over it; the
        // other polygon helpers below use the same pair.
        buf += DrawCommand.ArrowElement(path, color = fill, zIndex = 4)
        buf += DrawCommand.PathElement(path, style = style, color = stroke, zIndex = 5)
    }

    private fun drawHexagon(rect: Rect, fill: Color, stroke: Color, style: StrokeStyle, buf: MutableList<DrawCommand>) {
        // Cuts 12% of the width from each top and bottom corner, so for width 100 the flat edges
        // span 12 to 88 and the side points sit at mid-height.
        val inset = rect.size.width * 0.12f
        val path = PathShape(listOf(
            PathSegment.MoveTo(Point(rect.left + inset, rect.top)),
            PathSegment.LineTo(Point(rect.right - inset, rect.top)),
            PathSegment.LineTo(Point(rect.right, (rect.top + rect.bottom) / 2f)),
            PathSegment.LineTo(Point(rect.right - inset, rect.bottom)),
            PathSegment.LineTo(Point(rect.left + inset, rect.bottom)),
            PathSegment.LineTo(Point(rect.left, (rect.top + rect.bottom) / 2f)),
            PathSegment.ClosePath,
        ))
        buf += DrawCommand.ArrowElement(path, color = fill, zIndex = 4)
        buf += DrawCommand.PathElement(path, style = style, color = stroke, zIndex = 5)
    }

    private fun drawTrapezoid(rect: Rect, fill: Color, stroke: Color, style: StrokeStyle, buf: MutableList<DrawCommand>) {
        // Narrows only the top by 12% of the width on each side, leaving a full-width bottom.
        val inset = rect.size.width * 0.12f
        val path = PathShape(listOf(
            PathSegment.MoveTo(Point(rect.left + inset, rect.top)),
            PathSegment.LineTo(Point(rect.right - inset, rect.top)),
            PathSegment.LineTo(Point(rect.right, rect.bottom)),
            PathSegment.LineTo(Point(rect.left, rect.bottom)),
            PathSegment.ClosePath,
        ))
        buf += DrawCommand.ArrowElement(path, color = fill, zIndex = 4)
        buf += DrawCommand.PathElement(path, style = style, color = stroke, zIndex = 5)
    }

    /**
     * A box with corner radius 10 plus one cubic curve near the top; its control points lie on the
     * top edge, so the curve bows up from top + 10 toward the border.
     */
    private fun drawDocument(rect: Rect, fill: Color, stroke: Color, style: StrokeStyle, buf: MutableList<DrawCommand>) {
        // Rounded box
        buf += DrawCommand.BoxElement(rect, color = fill, cornerRadius = 10f, zIndex = 4)
        buf += DrawCommand.BorderOp(rect, style = style, color = stroke, cornerRadius = 10f, zIndex = 5)
        // Wavy top decorative line
        val wavePath = PathShape(listOf(
            PathSegment.MoveTo(Point(rect.left + 12f, rect.top + 10f)),
            PathSegment.CubicTo(
                control1 = Point(rect.left + 30f, rect.top),
                control2 = Point(rect.right - 30f, rect.top),
                end = Point(rect.right - 12f, rect.top + 10f),
            ),
        ))
        buf += DrawCommand.PathElement(wavePath, style = StrokeStyle(1f), color = stroke, zIndex = 6)
    }

    private fun drawInvTrapezoid(rect: Rect, fill: Color, stroke: Color, style: StrokeStyle, buf: MutableList<DrawCommand>) {
        // The top spans the full width and the bottom is narrowed by 12% of the width on both
        // sides.
        val inset = rect.size.width * 0.12f
        val path = PathShape(listOf(
            PathSegment.MoveTo(Point(rect.left, rect.top)),
            PathSegment.LineTo(Point(rect.right, rect.top)),
            PathSegment.LineTo(Point(rect.right - inset, rect.bottom)),
            PathSegment.LineTo(Point(rect.left + inset, rect.bottom)),
            PathSegment.ClosePath,
        ))
        buf += DrawCommand.ArrowElement(path, color = fill, zIndex = 4)
        buf += DrawCommand.PathElement(path, style = style, color = stroke, zIndex = 5)
    }

    private fun drawAsymmetric(rect: Rect, fill: Color, stroke: Color, style: StrokeStyle, buf: MutableList<DrawCommand>) {
        // Shifts the top-right and bottom-left corners in by 18% of the width, giving a slanted
        // parallelogram. For width 100, the top runs 0–82 and the bottom 18–100.
        val inset = rect.size.width * 0.18f
        val path = PathShape(listOf(
            PathSegment.MoveTo(Point(rect.left, rect.top)),
            PathSegment.LineTo(Point(rect.right - inset, rect.top)),
            PathSegment.LineTo(Point(rect.right, rect.bottom)),
            PathSegment.LineTo(Point(rect.left + inset, rect.bottom)),
            PathSegment.ClosePath,
        ))
        buf += DrawCommand.ArrowElement(path, color = fill, zIndex = 4)
        buf += DrawCommand.PathElement(path, style = style, color = stroke, zIndex = 5)
    }

    private fun drawArrowMarker(node: Node, rect: Rect, fill: Color, stroke: Color, style: StrokeStyle, buf: MutableList<DrawCommand>) {
        // Only the text before the first comma, trimmed, picks the direction, so "down, up" gives
        // "down". A missing attribute gives "" and falls to the right-pointing default.
        val arrowDir = node.attributes["mermaid.block.arrowDir"] ?: ""
        val direction = arrowDir.substringBefore(',').trim()
        // The single-direction arrows give the head 35% of the box length. "x" is pointed at both
        // horizontal ends with 25% heads, and "y" is pointed at both vertical ends with 35% heads.
        val path = when (direction) {
            "down" -> PathShape(listOf(
                PathSegment.MoveTo(Point(rect.left, rect.top)),
                PathSegment.LineTo(Point(rect.right, rect.top)),
                PathSegment.LineTo(Point(rect.right, rect.bottom - rect.size.height * 0.35f)),
                PathSegment.LineTo(Point((rect.left + rect.right) / 2f, rect.bottom)),
                PathSegment.LineTo(Point(rect.left, rect.bottom - rect.size.height * 0.35f)),
                PathSegment.ClosePath,
            ))
            "up" -> PathShape(listOf(
                PathSegment.MoveTo(Point((rect.left + rect.right) / 2f, rect.top)),
                PathSegment.LineTo(Point(rect.right, rect.top + rect.size.height * 0.35f)),
                PathSegment.LineTo(Point(rect.right, rect.bottom)),
                PathSegment.LineTo(Point(rect.left, rect.bottom)),
                PathSegment.LineTo(Point(rect.left, rect.top + rect.size.height * 0.35f)),
                PathSegment.ClosePath,
            ))
            "left" -> PathShape(listOf(
                PathSegment.MoveTo(Point(rect.left, (rect.top + rect.bottom) / 2f)),
                PathSegment.LineTo(Point(rect.left + rect.size.width * 0.35f, rect.top)),
                PathSegment.LineTo(Point(rect.right, rect.top)),
                PathSegment.LineTo(Point(rect.right, rect.bottom)),
                PathSegment.LineTo(Point(rect.left + rect.size.width * 0.35f, rect.bottom)),
                PathSegment.ClosePath,
            ))
            "x" -> PathShape(listOf(
                PathSegment.MoveTo(Point(rect.left, (rect.top + rect.bottom) / 2f)),
                PathSegment.LineTo(Point(rect.left + rect.size.width * 0.25f, rect.top)),
                PathSegment.LineTo(Point(rect.right - rect.size.width * 0.25f, rect.top)),
                PathSegment.LineTo(Point(rect.right, (rect.top + rect.bottom) / 2f)),
                PathSegment.LineTo(Point(rect.right - rect.size.width * 0.25f, rect.bottom)),
                PathSegment.LineTo(Point(rect.left + rect.size.width * 0.25f, rect.bottom)),
                PathSegment.ClosePath,
            ))
            "y" -> PathShape(listOf(
                PathSegment.MoveTo(Point((rect.left + rect.right) / 2f, rect.top)),
                PathSegment.LineTo(Point(rect.right, rect.top + rect.size.height * 0.35f)),
                PathSegment.LineTo(Point(rect.right, rect.bottom - rect.size.height * 0.35f)),
                PathSegment.LineTo(Point((rect.left + rect.right) / 2f, rect.bottom)),
                PathSegment.LineTo(Point(rect.left, rect.bottom - rect.size.height * 0.35f)),
                PathSegment.LineTo(Point(rect.left, rect.top + rect.size.height * 0.35f)),
                PathSegment.ClosePath,
            ))
            else -> PathShape(listOf(
                PathSegment.MoveTo(Point(rect.left, rect.top)),
                PathSegment.LineTo(Point(rect.right - rect.size.width * 0.35f, rect.top)),
                PathSegment.LineTo(Point(rect.right, (rect.top + rect.bottom) / 2f)),
                PathSegment.LineTo(Point(rect.right - rect.size.width * 0.35f, rect.bottom)),
                PathSegment.LineTo(Point(rect.left, rect.bottom)),
                PathSegment.ClosePath,
            ))
        }
        buf += DrawCommand.ArrowElement(path, color = fill, zIndex = 4)
        buf += DrawCommand.PathElement(path, style = style, color = stroke, zIndex = 5)
    }

    /**
     * Builds a triangle whose tip is at `to`, 8 long and 8 wide at its base. From (0, 0) to (10,
     * 0): the unit direction is (1, 0), the base centre is (2, 0), the half-width vector is (0,
     * 4), and the corners are (2, 4) and (2, −4).
     */
    private fun arrowHead(from: Point, to: Point, color: Color): DrawCommand {
        val dx = to.x - from.x
        val dy = to.y - from.y
        // Near-zero lengths fall back to a divisor of 1
        val len = sqrt(dx * dx + dy * dy).takeIf { it > 0.0001f } ?: 1f
        val nx = dx / len
        val ny = dy / len
        val size = 8f
        val baseX = to.x - nx * size
        val baseY = to.y - ny * size
        // Rotating the unit direction by 90 degrees gives the base direction; 0.5 of size makes
        // each half of the base 4.
        val perpX = -ny * size * 0.5f
        val perpY = nx * size * 0.5f
        val p2 = Point(baseX + perpX, baseY + perpY)
        val p3 = Point(baseX - perpX, baseY - perpY)
        val path = PathShape(listOf(
            PathSegment.MoveTo(to),
            PathSegment.LineTo(p2),
            PathSegment.LineTo(p3),
            PathSegment.ClosePath,
        ))
        return DrawCommand.ArrowElement(path, color = color, zIndex = 4)
    }

    /**
     * A null colour, or a null Rgb receiver, gives the fallback palette value wrapped as a Color.
     */
    private fun Rgb?.orFallback(fallback: Int): Color =
        Color(this?.argb ?: fallback)
}
