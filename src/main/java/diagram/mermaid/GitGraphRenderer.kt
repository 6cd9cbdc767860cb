/*
 * Turns GitGraph batches into draw entities. render hands each batch list to a DiagramPipeline,
 * which feeds lines into the snapshotter, lays out the snapshot IR with the layouter, and then
 * calls renderEntities with the IR and its layout. renderEntities looks up node boxes in the
 * layout by string ids of the form gitgraph:kind:key and emits commands layered by zIndex, from
 * the background at 0 up to text at 10. computeDrawEntities returns what the pipeline currently
 * holds instead of rebuilding from the snapshot it is given, and reset clears the pipeline. Branch
 * colours come from the theme palette, assigned by branch order in the IR.
 */
package diagram.mermaid

import batch.BatchItem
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
import app.textcache.DrawEntity
import gitlayout.GitGraphLayouter
import ir.CommitKind
import ir.GitGraphIR
import ir.NodeId
import ir.NodeLabel
import layout.LaidOutDiagram
import text.TextMeasurer
import app.palette.PaletteFactory
import app.diagram.keys.DiagramRegistry
import state.GitGraphSnapshotter
import app.api.DiagramSnapshot
import app.api.PipelineAdvance

/**
 * Concrete [DiagramRenderer] for GitGraph diagrams.
 *
 * Wraps the pipeline:
 *   GitGraphSnapshotter -> GitGraphLayouter -> DrawEntity list
 */
class GitGraphRenderer(
    private val textMeasurer: TextMeasurer,
    config: RenderConfig
) : DiagramRenderer {

    private val snapshotter = GitGraphSnapshotter()
    /**
     * Colours for the background, text, lanes, borders, tags and the per-branch palette are built
     * once from config; config itself is not kept, so this instance never sees later changes to
     * it.
     */
    private val theme = PaletteFactory.buildGitGraphColors(config)
    private val layouter = GitGraphLayouter(textMeasurer)

    /**
     * Each lambda binds one pipeline stage to this instance; layout also receives the previous
     * layout result that the pipeline passes in.
     */
    private val pipeline = DiagramPipeline(
        acceptLine = { items -> snapshotter.accept(items) },
        snapshot = { snapshotter.snapshot() },
        diagnostics = { snapshotter.diagnosticsSnapshot() },
        layout = { previous, ir, opts -> layouter.layout(previous, ir, opts) },
        renderEntities = { ir, laidOut -> renderEntities(ir, laidOut) }
    )

    override fun render(
        snapshot: DiagramSnapshot,
        batches: List<List<BatchItem>>,
        seq: Long,
        isFinal: Boolean
    ): PipelineAdvance {
        // Delegates entirely to the pipeline, which produces the PipelineAdvance for this sequence
        // number and final flag.
        return pipeline.layoutBatch(snapshot, batches, seq, isFinal)
    }

    private fun renderEntities(ir: GitGraphIR, laidOut: LaidOutDiagram): List<DrawEntity> {
        // Every add below carries a zIndex: 0 for the background, 1 for lanes, 2 for edges, 4 to 6
        // for commit marks, 7 and 8 for tags, and 10 for all text.
        val builder = DiagramRegistry.builder("mermaid", ir, laidOut)
        val bounds = laidOut.bounds
        // Colours are fixed by branch position in ir.branches() and wrap through the palette via
        // paletteColor. A commit whose branch is missing from this map falls back to theme.border
        // below.
        val branchColors = ir.branches().mapIndexed { index, branch -> branch to Color(paletteColor(index)) }.toMap()

        // The background fill starts at the origin, spans the layout's full size and sits under
        // everything else.
        builder.add(
            DrawCommand.BoxElement(
                Rect(Point(0f, 0f), bounds.size),
                color = theme.background,
                zIndex = 0
            )
        )

        // The title is drawn only when layout reserved a box for it and the IR title is non-blank;
        // its text is anchored at the box's top-left.
        laidOut.nodeBoxes[NodeId("gitgraph:title")]?.let { title ->
            ir.title()?.takeIf { it.isNotBlank() }?.let { txt ->
                builder.add(
                    DrawCommand.TextElement(
                        text = txt,
                        position = Point(title.left, title.top),
                        font = titleFont,
                        color = theme.text,
                        align = TextAlign.START,
                        baseline = TextBaseline.TOP,
                        zIndex = 10
                    )
                )
            }
        }

        // Branches without a layout box are skipped, so they get neither a lane nor a name.
        ir.branches().forEach { branch ->
            val branchRect = laidOut.nodeBoxes[NodeId("gitgraph:branch:$branch")] ?: return@forEach
            // The lane sits at the vertical middle of the branch box: a box with top 40 and height
            // 20 gives y = 50.
            val y = branchRect.top + branchRect.size.height / 2f
            // The lane runs from x = 90 to 20 px short of the right edge of the bounds, whatever
            // the branch box's width.
            builder.add(
                DrawCommand.PathElement(
                    PathShape(listOf(
                        PathSegment.MoveTo(Point(90f, y)),
                        PathSegment.LineTo(Point(bounds.right - 20f, y))
                    )),
                    StrokeStyle(1f),
                    theme.lane,
                    1
                )
            )
            builder.add(
                DrawCommand.TextElement(
                    text = branch,
                    position = Point(branchRect.left, branchRect.top),
                    font = branchFont,
                    color = theme.text,
                    align = TextAlign.START,
                    baseline = TextBaseline.TOP,
                    zIndex = 10
                )
            )
        }

        // An edge is drawn only if its target id matches a commit, and its colour follows the
        // child commit's branch, so an edge into a merge takes the merging branch's colour.
        laidOut.edgeLayouts.forEach { edge ->
            val childCommit = ir.commits().firstOrNull { edge.to == NodeId("gitgraph:commit:${it.id()}") } ?: return@forEach
            val color = branchColors[childCommit.branch()] ?: theme.border
            // Points become one polyline, with the first as MoveTo and the rest as LineTo. Child
            // commits with more than one parent get a 2 px stroke, all others 1.5 px.
            builder.add(
                DrawCommand.PathElement(
                    PathShape(edge.points.mapIndexed { index, point ->
                        if (index == 0) PathSegment.MoveTo(point) else PathSegment.LineTo(point)
                    }),
                    StrokeStyle(if (childCommit.parents().size > 1) 2f else 1.5f),
                    color,
                    2
                )
            )
        }

        // The commit shape is chosen by kind. A commit without a layout box is skipped entirely,
        // along with its label and tag.
        ir.commits().forEach { commit ->
            val nodeRect = laidOut.nodeBoxes[NodeId("gitgraph:commit:${commit.id()}")] ?: return@forEach
            val color = branchColors[commit.branch()] ?: theme.border
            when (commit.kind()) {
                // Normal commits are boxes with a 4 px corner radius, filled in the branch colour
                // and outlined in the theme border colour.
                CommitKind.NORMAL -> {
                    builder.add(
                        DrawCommand.BoxElement(nodeRect, color, 4f, 4)
                    )
                    builder.add(
                        DrawCommand.BorderOp(nodeRect, StrokeStyle(1f), theme.border, 4f, 5)
                    )
                }
                // Reverse commits are unfilled: a 2 px ring in the branch colour, whose corner
                // radius is half the width so a square box becomes a circle, crossed by an X inset
                // 3 px from each corner.
                CommitKind.REVERSE -> {
                    builder.add(
                        DrawCommand.BorderOp(nodeRect, StrokeStyle(2f), color, nodeRect.size.width / 2f, 5)
                    )
                    builder.add(
                        DrawCommand.PathElement(
                            PathShape(listOf(
                                PathSegment.MoveTo(Point(nodeRect.left + 3f, nodeRect.top + 3f)),
                                PathSegment.LineTo(Point(nodeRect.right - 3f, nodeRect.bottom - 3f)),
                                PathSegment.MoveTo(Point(nodeRect.left + 3f, nodeRect.bottom - 3f)),
                                PathSegment.LineTo(Point(nodeRect.right - 3f, nodeRect.top + 3f))
                            )),
                            StrokeStyle(1.5f),
                            color,
                            6
                        )
                    )
                }
                // Highlight commits add an inner 1 px ring in the background colour, inset 4 px;
                // for a 20 px box the inner rect is 12 px wide with a radius of 6.
                CommitKind.HIGHLIGHT -> {
                    builder.add(
                        DrawCommand.BoxElement(nodeRect, color, nodeRect.size.width / 2f, 4)
                    )
                    builder.add(
                        DrawCommand.BorderOp(nodeRect, StrokeStyle(2f), theme.border, nodeRect.size.width / 2f, 5)
                    )
                    val inner = Rect(nodeRect.left + 4f, nodeRect.top + 4f, nodeRect.right - 4f, nodeRect.bottom - 4f)
                    builder.add(
                        DrawCommand.BorderOp(inner, StrokeStyle(1f), theme.background, inner.size.width / 2f, 6)
                    )
                }
                // Cherry-picks use the same round fill and 1 px border as other commits, plus the
                // caption below.
                CommitKind.CHERRY_PICK -> {
                    builder.add(
                        DrawCommand.BoxElement(nodeRect, color, nodeRect.size.width / 2f, 4)
                    )
                    builder.add(
                        DrawCommand.BorderOp(nodeRect, StrokeStyle(1f), theme.border, nodeRect.size.width / 2f, 5)
                    )
                    // The "pick:" caption is centered 10px below the node. Layout gives a
                    // cherry-pick no label slot, so the label shows only here.
                    val label = (commit.label() as? NodeLabel.TextLabel)?.text().orEmpty()
                    if (label.isNotBlank()) {
                        builder.add(
                            DrawCommand.TextElement(
                                text = "pick:$label",
                                position = Point((nodeRect.left + nodeRect.right) / 2f, nodeRect.bottom + 10f),
                                font = labelFont,
                                color = theme.text,
                                align = TextAlign.CENTER,
                                baseline = TextBaseline.ALPHABETIC,
                                zIndex = 10
                            )
                        )
                    }
                }
                else -> {
                    // Any other kind gets the plain round fill and 1 px border, with no caption.
                    builder.add(
                        DrawCommand.BoxElement(nodeRect, color, nodeRect.size.width / 2f, 4)
                    )
                    builder.add(
                        DrawCommand.BorderOp(nodeRect, StrokeStyle(1f), theme.border, nodeRect.size.width / 2f, 5)
                    )
                }
            }

            // A label is drawn only where layout made a label box and the label is a non-blank
            // TextLabel; any other label type yields empty text and is skipped.
            laidOut.nodeBoxes[NodeId("gitgraph:label:${commit.id()}")]?.let { labelRect ->
                val labelText = (commit.label() as? NodeLabel.TextLabel)?.text().orEmpty()
                if (labelText.isNotBlank()) {
                    builder.add(
                        DrawCommand.TextElement(
                            text = labelText,
                            position = Point(labelRect.left, labelRect.top),
                            font = labelFont,
                            color = theme.text,
                            align = TextAlign.START,
                            baseline = TextBaseline.TOP,
                            zIndex = 10
                        )
                    )
                }
            }

            // Tags are rounded boxes (radius 10) in the tag colours, layered above commits at 7
            // and 8, with text centred horizontally 3 px below the box top.
            laidOut.nodeBoxes[NodeId("gitgraph:tag:${commit.id()}")]?.let { tagRect ->
                if (!commit.tag().isNullOrBlank()) {
                    builder.add(
                        DrawCommand.BoxElement(tagRect, theme.tagFill, 10f, 7)
                    )
                    builder.add(
                        DrawCommand.BorderOp(tagRect, StrokeStyle(1f), theme.border, 10f, 8)
                    )
                    builder.add(
                        DrawCommand.TextElement(
                            text = commit.tag()!!,
                            position = Point((tagRect.left + tagRect.right) / 2f, tagRect.top + 3f),
                            font = tagFont,
                            color = theme.tagText,
                            align = TextAlign.CENTER,
                            baseline = TextBaseline.TOP,
                            zIndex = 10
                        )
                    )
                }
            }
        }

        // The built list is what the pipeline stores and what computeDrawEntities later returns.
        return builder.build()
    }

    /**
     * Ignores the snapshot argument and returns whatever entities the pipeline currently holds.
     */
    override fun computeDrawEntities(snapshot: DiagramSnapshot): List<DrawEntity> = pipeline.entities()

    override fun reset() {
        // Only the pipeline is cleared here; the snapshotter, layouter and theme fields are not
        // touched.
        pipeline.clear()
    }

    /**
     * The index wraps around the palette size: index 7 with a 5-entry palette picks entry 2.
     */
    private fun paletteColor(index: Int): Int =
        theme.branchPalette[index % theme.branchPalette.size.coerceAtLeast(1)].argb

    /**
     * Each font is given as family, size and weight; the label font leaves the weight to the Font
     * default.
     */
    private val titleFont = Font("sans-serif", 14f, 600)
    private val branchFont = Font("sans-serif", 12f, 600)
    private val labelFont = Font("sans-serif", 10f)
    private val tagFont = Font("sans-serif", 10f, 600)
}
