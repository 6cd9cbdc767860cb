/*
 * Renders a tree diagram: text lines fed through the pipeline are parsed by a shared
 * DiagramBuilder, laid out by TreeLayout, and turned into draw entities by renderTree. The builder
 * is the shared state: the layout's room lookup and the entity step both read its shape map and
 * drawing also reads its icon map, so all of them see whatever lines have been built so far.
 * Drawing walks the tree twice from the root, first emitting every edge as a cubic curve, then
 * each node's shape followed by its label or icon. Layer numbers run from 0 for edges up to 4 for
 * icon initials, so nodes stack above edges.
 */
package diagram.mermaid

import app.api.DiagramSnapshot
import app.api.PipelineAdvance
import app.diagram.keys.DiagramRegistry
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
import ir.NodeId
import ir.NodeLabel
import ir.NodeShape
import ir.TreeIR
import ir.TreeNode
import batch.BatchItem
import text.TextMeasurer
import config.RenderConfig
import layout.LaidOutDiagram
import treelayout.TreeConfig
import treelayout.TreeLayout
import app.parse.DiagramBuilder

/**
 * Mermaid tree renderer: input goes through [DiagramBuilder], layout through
 * [TreeLayout], then edges, node shapes (circle / rounded rect / hexagon /
 * cloud / bang) and either the node label or icon initials are drawn.
 * Frame handling goes through [DiagramPipeline].
 */
class MermaidMindmapRenderer(
    private val textMeasurer: TextMeasurer,
    renderConfig: RenderConfig,
) : DiagramRenderer {

    /**
     * Single builder shared by the pipeline, the layout's room lookup and renderTree; its
     * accumulated state is what all three read.
     */
    private val builder = DiagramBuilder()
    /**
     * Supplies the edge, root and node fill, stroke and text colours that drawEdges and drawNode
     * read.
     */
    private val styles = PaletteFactory.buildFilledButton(renderConfig)
    // The bang and the cloud are drawn well inside their box, so their text gets more room there.
    private val layoutEngine = TreeLayout(textMeasurer, TreeConfig.MINDMAP, roomOf = { id ->
        when (builder.shapes()[id]) {
            // The shape map is looked up on every layout call, so a shape parsed in a later line
            // changes the room given on the next layout; ids with no recorded shape fall to the 1
            // by 1 case.
            NodeShape.ShapeCloud -> Size(1.8f, 2f)
            // Matched by equality against a Named value whose kind is exactly "bang".
            NodeShape.Named("bang") -> Size(2f, 2.5f)
            else -> Size(1f, 1f)
        }
    })

    /**
     * Wires each stage to the builder: lines go to build, snapshots and diagnostics come from the
     * builder, and the entity step reads the builder's shapes at render time rather than at
     * construction.
     */
    private val pipeline = DiagramPipeline(
        acceptLine = { builder.build(it) },
        snapshot = builder::snapshot,
        diagnostics = builder::diagnosticsSnapshot,
        layout = layoutEngine::layout,
        renderEntities = { tree, laid -> renderTree(tree, laid, builder.shapes()) },
    )

    /**
     * All batch and frame work is delegated; the entities produced here are later returned by
     * computeDrawEntities.
     */
    override fun render(
        snapshot: DiagramSnapshot,
        batches: List<List<BatchItem>>,
        seq: Long,
        isFinal: Boolean,
    ): PipelineAdvance =
        pipeline.layoutBatch(snapshot, batches, seq, isFinal)

    /**
     * Builds the full entity list for one laid-out tree; only nodes and edges with a box in
     * laid.nodeBoxes are drawn.
     */
    private fun renderTree(
        tree: TreeIR,
        laid: LaidOutDiagram,
        shapes: Map<NodeId, NodeShape>,
    ): List<DrawEntity> {
        val out = DiagramRegistry.builder("mermaid", tree, laid)
        val icons = builder.icons()
        // Edges are emitted before any node, and at a lower layer, so node shapes cover the curve
        // ends.
        drawEdges(laid, out, this, tree.root)
        // Only the root gets isRoot = true, which selects the root colours and the thicker 2-unit
        // border.
        drawNode(laid, shapes, this, icons, out, tree.root, isRoot = true)
        return out.build()
    }

    /** Two-letter badge from the last icon class token, e.g. "fa-user-circle" gives "UC". */
    private fun initialsOf(s: String): String {
        // Splitting on single spaces can leave empty pieces from repeated spaces; trim and filter
        // drop them so lastOrNull sees a real token.
        val words = s.split(' ').map { it.trim() }.filter { it.isNotEmpty() }
        val icon = words.lastOrNull().orEmpty()
        // Each prefix is removed at most once, in this order. Example "fa fa-user-circle": last
        // token "fa-user-circle", then "user-circle", then "user circle".
        val token = icon
            .removePrefix("fa-")
            .removePrefix("mdi-")
            .replace('-', ' ')
            .trim()
        val parts = token.split(' ').filter { it.isNotEmpty() }
        return when {
            // A blank or all-dash input yields no parts and falls back to "I".
            parts.isEmpty() -> "I"
            // A one-word token gives its first two letters, e.g. "mdi-home" gives "HO"; a
            // one-letter word gives one letter.
            parts.size == 1 -> parts[0].take(2).uppercase()
            else -> (parts[0].take(1) + parts[1].take(1)).uppercase()
        }
    }

    /**
     * The returned entities come from the pipeline's last render. The snapshot passed here is not
     * read.
     */
    override fun computeDrawEntities(snapshot: DiagramSnapshot): List<DrawEntity> {
        // Returns cached entities, so this stays empty or stale until render has been called.
        return pipeline.entities()
    }

    /**
     * Clears the pipeline's state only; the builder passed to it is not reset here.
     */
    override fun reset(): Unit = pipeline.clear()

    /**
     * Passes straight to the default handling; nothing in this class reads the overrides.
     */
    override fun bindState(overrides: StyleOverrides) {
        super.bindState(overrides)
    }

    /**
     * Passes straight to the default handling; the options do not affect layout or drawing here.
     */
    override fun bindOptions(options: Map<String, String>) {
        super.bindOptions(options)
    }

    private fun drawEdges(
        laid: LaidOutDiagram,
        out: DiagramRegistry.DiagramBuilder,
        renderer: MermaidMindmapRenderer,
        node: TreeNode,
    ) {
        // A node without a box ends the recursion, so none of the edges in its subtree are drawn.
        val parentRect = laid.nodeBoxes[node.id] ?: return
        for (child in node.children) {
            // A child without a box is skipped along with its whole subtree, since the recursive
            // call below is never reached for it.
            val childRect = laid.nodeBoxes[child.id] ?: continue
            // Side is chosen by left edges only: a child whose left is at or past the parent's
            // left is treated as lying to the right.
            val goesRight = childRect.left >= parentRect.left
            val start = if (goesRight) Point(parentRect.right, (parentRect.top + parentRect.bottom) / 2f) else Point(parentRect.left, (parentRect.top + parentRect.bottom) / 2f)
            val end = if (goesRight) Point(childRect.left, (childRect.top + childRect.bottom) / 2f) else Point(childRect.right, (childRect.top + childRect.bottom) / 2f)
            // Both control points share this x, so the curve leaves and enters horizontally.
            // Example: parent right 200, child left 250, gives bend 225 and an S-shape between the
            // two mid-heights.
            val bend = (start.x + end.x) / 2f
            out.add(
                DrawCommand.PathElement(
                    PathShape(
                        listOf(
                            PathSegment.MoveTo(start),
                            PathSegment.CubicTo(Point(bend, start.y), Point(bend, end.y), end),
                        ),
                    ),
                    StrokeStyle(width = 1.5f),
                    Color(renderer.styles.edge),
                    0,
                ),
            )
            // Depth-first: each child's own edges are emitted right after the edge into it.
            drawEdges(laid, out, renderer, child)
        }
    }

    private fun drawNode(
        laid: LaidOutDiagram,
        shapes: Map<NodeId, NodeShape>,
        renderer: MermaidMindmapRenderer,
        icons: Map<NodeId, String>,
        out: DiagramRegistry.DiagramBuilder,
        node: TreeNode,
        isRoot: Boolean,
    ) {
        // A node with no box is not drawn and its children are not visited either.
        val rect = laid.nodeBoxes[node.id] ?: return
        // Ids with no recorded shape get the default 4-unit rounded box in the else branch.
        val shape = shapes[node.id] ?: NodeShape.Default
        val fill = Color(if (isRoot) renderer.styles.rootFill else renderer.styles.nodeFill)
        val stroke = Color(if (isRoot) renderer.styles.rootStroke else renderer.styles.nodeStroke)
        val text = Color(if (isRoot) renderer.styles.rootText else renderer.styles.nodeText)
        // Root border is 2 units wide, other nodes 1.5.
        val border = StrokeStyle(width = if (isRoot) 2f else 1.5f)
        val glyphIcon = icons[node.id]
        val w = rect.size.width
        val h = rect.size.height
        val l = rect.left
        val t = rect.top
        val r = rect.right
        val b = rect.bottom

        when (shape) {
            is NodeShape.ShapeCircle -> {
                // Half the shorter side rounds the short ends fully: a 100 by 40 box gets radius
                // 20, a pill; a square box becomes a circle.
                val cornerR = minOf(w, h) / 2f
                out.add(DrawCommand.BoxElement(rect, fill, cornerR, 1))
                out.add(DrawCommand.BorderOp(rect, border, stroke, cornerR, 2))
            }
            is NodeShape.ShapeRect -> {
                val cornerR = 14f
                out.add(DrawCommand.BoxElement(rect, fill, cornerR, 1))
                out.add(DrawCommand.BorderOp(rect, border, stroke, cornerR, 2))
            }
            is NodeShape.HexagonIcon -> {
                // Side points are inset 16% of the width, e.g. 16 units for a 100-wide box, and
                // the two middle vertices sit at mid-height on the box edges.
                val ins = w * 0.16f
                val midY = (t + b) / 2f
                val path = PathShape(
                    listOf(
                        PathSegment.MoveTo(Point(l + ins, t)),
                        PathSegment.LineTo(Point(r - ins, t)),
                        PathSegment.LineTo(Point(r, midY)),
                        PathSegment.LineTo(Point(r - ins, b)),
                        PathSegment.LineTo(Point(l + ins, b)),
                        PathSegment.LineTo(Point(l, midY)),
                        PathSegment.ClosePath,
                    ),
                )
                // Fill at layer 1 and outline at layer 2 both use the same path, as with the box
                // shapes.
                out.add(DrawCommand.ArrowElement(path, fill, 1))
                out.add(DrawCommand.PathElement(path, border, stroke, 2))
            }
            is NodeShape.ShapeCloud -> {
                // Five curves trace the lobes clockwise from the lower left; some control points
                // reach up to 2% of the width or 4% of the height outside the box, so the outline
                // can bulge slightly past the laid-out bounds.
                val path = PathShape(
                    listOf(
                        PathSegment.MoveTo(Point(l + w * 0.18f, b - h * 0.18f)),
                        PathSegment.CubicTo(
                            Point(l - w * 0.02f, b - h * 0.26f),
                            Point(l + w * 0.02f, t + h * 0.38f),
                            Point(l + w * 0.2f, t + h * 0.38f),
                        ),
                        PathSegment.CubicTo(
                            Point(l + w * 0.2f, t + h * 0.08f),
                            Point(l + w * 0.42f, t + h * 0.02f),
                            Point(l + w * 0.54f, t + h * 0.2f),
                        ),
                        PathSegment.CubicTo(
                            Point(l + w * 0.64f, t - h * 0.02f),
                            Point(r - w * 0.1f, t + h * 0.06f),
                            Point(r - w * 0.12f, t + h * 0.32f),
                        ),
                        PathSegment.CubicTo(
                            Point(r + w * 0.02f, t + h * 0.36f),
                            Point(r + w * 0.02f, b - h * 0.12f),
                            Point(r - w * 0.12f, b - h * 0.12f),
                        ),
                        PathSegment.CubicTo(
                            Point(r - w * 0.18f, b + h * 0.04f),
                            Point(l + w * 0.34f, b + h * 0.04f),
                            Point(l + w * 0.18f, b - h * 0.18f),
                        ),
                        PathSegment.ClosePath,
                    ),
                )
                out.add(DrawCommand.ArrowElement(path, fill, 1))
                out.add(DrawCommand.PathElement(path, border, stroke, 2))
            }
            is NodeShape.Named -> {
                // Unlike the room lookup, this test ignores case, so any casing of "bang" draws
                // the star.
                if (shape.kind.equals("bang", ignoreCase = true)) {
                    val cx = (l + r) / 2f
                    val cy = (t + b) / 2f
                    // Half-extents scale the star's offsets: the ten vertices alternate between
                    // outer points on the box edges and inner points nearer the centre.
                    val px = w / 2f
                    val py = h / 2f
                    val path = PathShape(
                        listOf(
                            PathSegment.MoveTo(Point(cx, t)),
                            PathSegment.LineTo(Point(cx + px * 0.36f, cy - py * 0.42f)),
                            PathSegment.LineTo(Point(r, cy - py * 0.14f)),
                            PathSegment.LineTo(Point(cx + px * 0.52f, cy + py * 0.12f)),
                            PathSegment.LineTo(Point(cx + px * 0.68f, b)),
                            PathSegment.LineTo(Point(cx, cy + py * 0.42f)),
                            PathSegment.LineTo(Point(cx - px * 0.68f, b)),
                            PathSegment.LineTo(Point(cx - px * 0.52f, cy + py * 0.12f)),
                            PathSegment.LineTo(Point(l, cy - py * 0.14f)),
                            PathSegment.LineTo(Point(cx - px * 0.36f, cy - py * 0.42f)),
                            PathSegment.ClosePath,
                        ),
                    )
                    out.add(DrawCommand.ArrowElement(path, fill, 1))
                    out.add(DrawCommand.PathElement(path, border, stroke, 2))
                } else {
                    // Any other named kind gets a plain box with the small 4-unit radius.
                    val cornerR = 4f
                    out.add(DrawCommand.BoxElement(rect, fill, cornerR, 1))
                    out.add(DrawCommand.BorderOp(rect, border, stroke, cornerR, 2))
                }
            }
            else -> {
                val cornerR = 4f
                out.add(DrawCommand.BoxElement(rect, fill, cornerR, 1))
                out.add(DrawCommand.BorderOp(rect, border, stroke, cornerR, 2))
            }
        }

        // Non-text labels and a missing text draw as an empty string.
        val labelStr = (node.label as? NodeLabel.TextLabel)?.text ?: ""
        val cx = (l + r) / 2f
        val cy = (t + b) / 2f
        val center = Point(cx, cy)
        // When an icon label is present, it replaces the node label: the icon goes into an image
        // box inset 10 units, and its initials are drawn centred one layer above.
        if (glyphIcon != null) {
            // The 10-unit inset is fixed, not scaled with the box.
            val iconRect = Rect(l + 10f, t + 10f, r - 10f, b - 10f)
            out.add(DrawCommand.ImageElement(iconRect, glyphIcon, 3))
            out.add(
                DrawCommand.TextElement(
                    text = renderer.initialsOf(glyphIcon),
                    position = center,
                    font = renderer.defaultTextStyle.copy(weight = 600),
                    color = text,
                    maxWidth = w - 12f,
                    align = TextAlign.CENTER,
                    baseline = TextBaseline.MIDDLE,
                    4,
                ),
            )
        } else {
            out.add(
                DrawCommand.TextElement(
                    text = labelStr,
                    position = center,
                    font = renderer.defaultTextStyle,
                    color = text,
                    maxWidth = w - 12f,
                    align = TextAlign.CENTER,
                    baseline = TextBaseline.MIDDLE,
                    3,
                ),
            )
        }

        // Children are drawn after their parent, so in entity order a child follows its own parent
        // and every node that parent drew first.
        for (child in node.children) {
            drawNode(laid, shapes, renderer, icons, out, child, isRoot = false)
        }
    }

    /**
     * Plain sans-serif at size 12 for node labels; it is read only while drawing, never during
     * construction.
     */
    private val defaultTextStyle: Font = Font("sans-serif", 12f)
}
