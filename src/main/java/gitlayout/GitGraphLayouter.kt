package gitlayout

import draw.Font
import draw.Point
import draw.Rect
import ir.CommitKind
import ir.GitGraphIR
import ir.NodeId
import ir.NodeLabel
import layout.EdgeLayout
import layout.LaidOutDiagram
import options.LayoutOptions
import text.TextMeasurer

/**
 * Places a git graph left to right: the title on top, one lane per branch below it in declared
 * order with the branch name left of [LANE_START], and one column per commit in statement order,
 * each wide enough for its commit, label and tag pill, so that nothing overlaps.
 */
class GitGraphLayouter(private val textMeasurer: TextMeasurer) {

    fun layout(previous: LaidOutDiagram?, ir: GitGraphIR, options: LayoutOptions): LaidOutDiagram {
        val boxes = LinkedHashMap<NodeId, Rect>()
        var top = MARGIN
        // A blank title gets no box and takes no vertical room.
        ir.title()?.takeIf { it.isNotBlank() }?.let { title ->
            val size = textMeasurer.measure(title, titleFont)
            boxes[NodeId("gitgraph:title")] = Rect(MARGIN, top, MARGIN + size.width, top + size.height)
            top += size.height + GAP
        }

        // Measured once from sample text, so every lane reserves the same room for a tag above and
        // a label below, whether or not its commits have them.
        val tagHeight = textMeasurer.measure("Tag", tagFont).height + 2 * TAG_PADDING_Y
        val labelHeight = textMeasurer.measure("Label", labelFont).height
        val above = COMMIT_SIZE / 2 + GAP / 2 + tagHeight
        val below = COMMIT_SIZE / 2 + GAP / 2 + labelHeight
        // With tagHeight 19 and labelHeight 13, above is 9 + 5 + 19 = 33 and below is 27. Lane 0
        // sits at top + 33 and lane 1 at top + 103, a pitch of 70.
        val laneY = ir.branches().withIndex().associate { (index, branch) ->
            branch to top + above + index * (above + below + GAP)
        }
        // Columns start at LANE_START at least, and further right when a branch name needs more
        // room. A name 120 wide pushes the start to 10 + 120 + 10 = 140.
        var columnsStart = LANE_START
        ir.branches().forEach { branch ->
            val y = laneY.getValue(branch)
            val size = textMeasurer.measure(branch, branchFont)
            boxes[NodeId("gitgraph:branch:$branch")] = Rect(MARGIN, y - size.height / 2, MARGIN + size.width, y + size.height / 2)
            columnsStart = maxOf(columnsStart, MARGIN + size.width + GAP)
        }

        val centres = HashMap<String, Point>()
        var x = columnsStart + GAP
        ir.commits().forEach { commit ->
            val y = laneY[commit.branch()] ?: return@forEach
            val text = (commit.label() as? NodeLabel.TextLabel)?.text().orEmpty()
            // A cherry-pick shows its label only in the renderer's "pick:" caption, so it gets no label slot.
            val caption = if (commit.kind() == CommitKind.CHERRY_PICK) "pick:$text" else text
            val labelSize = textMeasurer.measure(caption, labelFont)
            val tagSize = commit.tag()?.let { textMeasurer.measure(it, tagFont) }
            val tagWidth = tagSize?.let { it.width + 2 * TAG_PADDING_X } ?: 0f
            // A caption 60 wide makes the column 60 wide: the commit centre is at x + 30 and the
            // next column starts at x + 70.
            val width = maxOf(COMMIT_SIZE, labelSize.width, tagWidth)
            val cx = x + width / 2
            val node = Rect(cx - COMMIT_SIZE / 2, y - COMMIT_SIZE / 2, cx + COMMIT_SIZE / 2, y + COMMIT_SIZE / 2)
            boxes[NodeId("gitgraph:commit:${commit.id()}")] = node
            if (commit.kind() != CommitKind.CHERRY_PICK) {
                boxes[NodeId("gitgraph:label:${commit.id()}")] = Rect(
                    cx - labelSize.width / 2, node.bottom + GAP / 2, cx + labelSize.width / 2, node.bottom + GAP / 2 + labelSize.height,
                )
            }
            if (tagSize != null) {
                // The pill sits GAP / 2 above the commit circle, inside the room reserved by
                // `above`.
                val bottom = node.top - GAP / 2
                boxes[NodeId("gitgraph:tag:${commit.id()}")] = Rect(cx - tagWidth / 2, bottom - tagHeight, cx + tagWidth / 2, bottom)
            }
            centres[commit.id()] = Point(cx, y)
            x += width + GAP
        }

        val edges = ir.commits().flatMap { commit ->
            val to = centres[commit.id()] ?: return@flatMap emptyList()
            commit.parents().mapIndexedNotNull { index, parent ->
                val from = centres[parent] ?: return@mapIndexedNotNull null
                // A merged branch runs along its own lane up to the merge, then turns into it; any
                // other change of lane turns at the parent and runs along the child's lane.
                val turn = if (index > 0) Point(to.x, from.y) else Point(from.x, to.y)
                // An edge within one lane is a straight two-point line. A change of lane adds
                // exactly one corner.
                EdgeLayout(
                    NodeId("gitgraph:commit:$parent"),
                    NodeId("gitgraph:commit:${commit.id()}"),
                    if (from.y == to.y) listOf(from, to) else listOf(from, turn, to),
                )
            }
        }

        val lanesBottom = top + ir.branches().size * (above + below + GAP)
        // x already includes the GAP after the last column. Wide boxes such as the title can still
        // push the right edge further.
        val right = maxOf(x + LANE_END, (boxes.values.maxOfOrNull { it.right } ?: 0f) + MARGIN)
        return LaidOutDiagram(
            bounds = Rect(0f, 0f, right, maxOf(lanesBottom, boxes.values.maxOfOrNull { it.bottom } ?: 0f) + MARGIN),
            nodeBoxes = boxes,
            edgeLayouts = edges,
            diagram = ir,
        )
    }

    private companion object {
        const val MARGIN = 10f
        const val GAP = 10f
        /** Where lanes and the commit columns start; the renderer draws lanes from here. */
        const val LANE_START = 90f
        /** Room right of the last commit; lanes stop 20 before the right edge. */
        const val LANE_END = 30f
        const val COMMIT_SIZE = 18f
        const val TAG_PADDING_X = 6f
        const val TAG_PADDING_Y = 3f
        // The renderer's fonts, so boxes fit the drawn text.
        val titleFont = Font("sans-serif", 14f, 600)
        val branchFont = Font("sans-serif", 12f, 600)
        val labelFont = Font("sans-serif", 10f)
        val tagFont = Font("sans-serif", 10f, 600)
    }
}
