/*
 * Lays out sequence diagrams for the layout engine in two passes. Measured header and label sizes
 * give minimum gaps between lifelines, which fix each lifeline's centre from left to right; a walk
 * down the messages then gives each row its y and opens and closes block frames around it.
 * Activation bars, message edges and each row's horizontal extent come from those centres and
 * rows, frames are built innermost first from the extents, and a last step moves everything right
 * to the padding. The note boxes are appended in message order and read back in that same order.
 */
package engine

import draw.Font
import draw.Point
import draw.Rect
import ir.MessageKind
import ir.NodeId
import ir.SequenceData
import ir.SequenceData.NoteSide
import layout.EdgeLayout
import layout.LaidOutDiagram
import layout.LayoutEngine
import options.LayoutOptions
import text.TextMeasurer

/** The layouts that kinds with no graph of their own take. */
object DefaultLayouts {
    /**
     * Each call builds a new layout bound to the given measurer.
     */
    fun layoutEngine(measurer: TextMeasurer): LayoutEngine<SequenceData> = SequenceLayout(measurer)
}

/**
 * Places a sequence diagram: the headers in a row at the top, each message and note on its own
 * row below them in source order, activation bars on their lifelines, notes beside or over their
 * participants and block frames round their rows. Node boxes come headers first, then `#act#`
 * bars, `note#<n>` and `frag#<n>` boxes; there is one edge per message that is not a note.
 */
private class SequenceLayout(private val measurer: TextMeasurer) : LayoutEngine<SequenceData> {
    /**
     * Header labels are measured in this font and message and note labels in textFont, so the
     * boxes match the measured text.
     */
    private val headerFont = Font(family = "sans-serif", size = 13f)
    private val textFont = Font(family = "sans-serif", size = 11f)

    override fun layout(previous: LaidOutDiagram?, model: SequenceData, options: LayoutOptions): LaidOutDiagram {
        val ids = model.participants.map { it.id }
        // Maps a participant id to its column; getValue throws when a message or activation names
        // an id that is not a participant.
        val column = ids.withIndex().associate { it.value to it.index }
        // An empty label falls back to the participant id.
        val headers = model.participants.map { measurer.measure(it.label.text().ifEmpty { it.id }, headerFont) }
        // A 50-wide label gives 50 + 32 = 82, which is raised to the 90 minimum.
        val widths = headers.map { maxOf(it.width + 2 * HEADER_PAD_X, MIN_HEADER_WIDTH) }
        // The tallest header sets the row's height; with no participants only the 20 of padding is
        // left.
        val headerHeight = (headers.maxOfOrNull { it.height } ?: 0f) + 2 * HEADER_PAD_Y
        val labels = model.messages.map { measurer.measure(it.label.text(), textFont) }
        val noteWidths = labels.map { it.width + 2 * NOTE_PAD }

        // Minimum distances between two lifelines, so that labels, loops and notes fit between them.
        val needs = mutableListOf<Triple<Int, Int, Float>>()
        // Each entry (lo, hi, need) asks that column hi's centre lie at least need to the right of
        // column lo's centre.
        model.messages.forEachIndexed { m, msg ->
            val a = column.getValue(msg.from)
            val b = column.getValue(msg.to)
            val width = labels[m].width
            when {
                msg.kind == MessageKind.NOTE -> when {
                    // A left note on column 0 gives lo = -1, which the centre loop skips, so the
                    // note is made room for by the final shift instead.
                    msg.noteSide == NoteSide.LEFT -> needs += Triple(a - 1, a, noteWidths[m] + 2 * NOTE_OFFSET)
                    msg.noteSide == NoteSide.RIGHT -> needs += Triple(a, a + 1, noteWidths[m] + 2 * NOTE_OFFSET)
                    // A note over a single lifeline needs half its width on each side of it.
                    a == b -> { needs += Triple(a - 1, a, noteWidths[m] / 2 + NOTE_OFFSET); needs += Triple(a, a + 1, noteWidths[m] / 2 + NOTE_OFFSET) }
                    else -> needs += Triple(minOf(a, b), maxOf(a, b), noteWidths[m] - 2 * NOTE_OVERHANG)
                }
                // A self-message needs half its label to the left, and the larger of half its
                // label and the loop width to the right.
                a == b -> { needs += Triple(a - 1, a, width / 2 + LABEL_MARGIN); needs += Triple(a, a + 1, maxOf(width / 2, LOOP_WIDTH) + LABEL_MARGIN) }
                else -> needs += Triple(minOf(a, b), maxOf(a, b), width + 2 * LABEL_MARGIN)
            }
        }
        val centers = FloatArray(ids.size)
        for (j in ids.indices) {
            // With widths 90 and 90, centre 0 is 45 and centre 1 is 45 + 45 + 40 + 45 = 175,
            // unless a need pushes it further right.
            var x = if (j == 0) widths[0] / 2 else centers[j - 1] + widths[j - 1] / 2 + HEADER_GAP + widths[j] / 2
            // Only entries ending at j whose lo is already placed count; a hi past the last column
            // never matches and is dropped.
            for ((lo, hi, need) in needs) if (hi == j && lo >= 0) x = maxOf(x, centers[lo] + need)
            centers[j] = x
        }

        // Rows, top to bottom; a block takes room above its first row and below its last.
        val lineY = FloatArray(model.messages.size)
        val fragTop = FloatArray(model.fragments.size)
        val fragBottom = FloatArray(model.fragments.size)
        val noteBoxes = mutableListOf<Rect>()
        var y = PADDING + headerHeight + ROW_GAP
        model.messages.forEachIndexed { m, msg ->
            model.fragments.forEachIndexed { f, frag -> if (frag.firstMessage == m) { fragTop[f] = y; y += FRAG_TOP } }
            val a = centers[column.getValue(msg.from)]
            val b = centers[column.getValue(msg.to)]
            if (msg.kind == MessageKind.NOTE) {
                val width = noteWidths[m]
                val height = labels[m].height + 2 * NOTE_PAD
                val (left, right) = when (msg.noteSide) {
                    NoteSide.LEFT -> a - NOTE_OFFSET - width to a - NOTE_OFFSET
                    NoteSide.RIGHT -> a + NOTE_OFFSET to a + NOTE_OFFSET + width
                    NoteSide.OVER -> {
                        val mid = (a + b) / 2
                        // An over note is at least as wide as the gap between its lifelines plus
                        // the overhang on both sides.
                        val half = maxOf(width, kotlin.math.abs(b - a) + 2 * NOTE_OVERHANG) / 2
                        mid - half to mid + half
                    }
                }
                noteBoxes += Rect(left, y, right, y + height)
                // A note's line y is its middle, which is where activation bars start or end on a
                // note row.
                lineY[m] = y + height / 2
                y += height + ROW_GAP
            } else {
                // With a label 14 high, the line sits at y + 14 + 6 and the next row starts 16
                // lower, or 34 lower for a self-loop.
                lineY[m] = y + (if (labels[m].width > 0f) labels[m].height else 0f) + LABEL_GAP
                y = lineY[m] + (if (msg.from == msg.to) LOOP_HEIGHT else 0f) + ROW_GAP
            }
            // Frames closing at this row close in reverse index order, so a higher index is
            // treated as inner and gets the smaller bottom.
            model.fragments.indices.reversed().forEach { f -> if (model.fragments[f].lastMessage == m) { fragBottom[f] = y; y += FRAG_BOTTOM } }
        }

        // Activation bars: a bar that starts while another of its participant is open sits offset to the right.
        val bars = model.activations.mapIndexed { n, act ->
            val depth = model.activations.take(n).count {
                // Depth counts earlier bars of the same participant that are open at this bar's
                // first row; each one shifts it half a bar width right.
                it.participant == act.participant && it.firstMessage <= act.firstMessage && act.firstMessage <= it.lastMessage
            }
            val left = centers[column.getValue(act.participant)] - ACT_WIDTH / 2 + depth * ACT_WIDTH / 2
            val top = lineY[act.firstMessage]
            // A bar is always at least 16 high, even when it starts and ends on the same row.
            Rect(left, top, left + ACT_WIDTH, maxOf(lineY[act.lastMessage], top + MIN_ACT_HEIGHT))
        }

        /** Where a message at row m leaves or meets the lifeline of [id]: the edge of an open bar, facing [towards]. */
        fun lifelineX(id: String, m: Int, towards: Float): Float {
            val x = centers[column.getValue(id)]
            val open = model.activations.indices.filter { model.activations[it].participant == id && model.activations[it].firstMessage <= m && m <= model.activations[it].lastMessage }
            if (open.isEmpty()) return x
            // A message heading right leaves from the rightmost open bar edge, and one heading
            // left from the leftmost.
            return if (towards >= x) open.maxOf { bars[it].right } else open.minOf { bars[it].left }
        }

        // Each row's horizontal extent, for the frames and the bounds.
        val edges = mutableListOf<EdgeLayout>()
        var noteIndex = 0
        val extents = model.messages.mapIndexed { m, msg ->
            val a = centers[column.getValue(msg.from)]
            val b = centers[column.getValue(msg.to)]
            when {
                // Reads the note boxes in the order they were appended, which is message order.
                msg.kind == MessageKind.NOTE -> noteBoxes[noteIndex++].let { it.left to it.right }
                msg.from == msg.to -> {
                    // Passing a + 1 makes the loop leave from the right edge of any open bar.
                    val x = lifelineX(msg.from, m, a + 1f)
                    val bottom = lineY[m] + LOOP_HEIGHT
                    edges += EdgeLayout(NodeId(msg.from), NodeId(msg.to), listOf(
                        Point(x, lineY[m]), Point(x + LOOP_WIDTH, lineY[m]), Point(x + LOOP_WIDTH, bottom), Point(x, bottom),
                    ))
                    minOf(x - labels[m].width / 2, a) to maxOf(x + labels[m].width / 2, x + LOOP_WIDTH)
                }
                else -> {
                    edges += EdgeLayout(NodeId(msg.from), NodeId(msg.to), listOf(
                        Point(lifelineX(msg.from, m, b), lineY[m]), Point(lifelineX(msg.to, m, a), lineY[m]),
                    ))
                    minOf(a, b) to maxOf(a, b)
                }
            }
        }

        // Frames enclose their rows' lifelines, notes and loops; an outer frame encloses the inner ones.
        val frames = arrayOfNulls<Rect>(model.fragments.size)
        // Walking from the highest index first builds inner frames before the outer frames that
        // read them.
        for (f in model.fragments.indices.reversed()) {
            val frag = model.fragments[f]
            val rows = extents.subList(frag.firstMessage, frag.lastMessage + 1)
            var left = rows.minOf { it.first } - FRAG_MARGIN
            var right = rows.maxOf { it.second } + FRAG_MARGIN
            for (g in f + 1 until frames.size) {
                val inner = model.fragments[g]
                // A frame counts as inner when its row range lies within this one's.
                if (inner.firstMessage >= frag.firstMessage && inner.lastMessage <= frag.lastMessage) {
                    left = minOf(left, frames[g]!!.left - FRAG_NEST)
                    right = maxOf(right, frames[g]!!.right + FRAG_NEST)
                }
            }
            frames[f] = Rect(left, fragTop[f], right, fragBottom[f])
        }

        // Insertion order gives headers, then bars, then notes, then frames.
        val boxes = LinkedHashMap<NodeId, Rect>()
        ids.forEachIndexed { j, id -> boxes[NodeId(id)] = Rect(centers[j] - widths[j] / 2, PADDING, centers[j] + widths[j] / 2, PADDING + headerHeight) }
        // The bar index keeps several bars of one participant apart.
        bars.forEachIndexed { n, bar -> boxes[NodeId("${model.activations[n].participant}#act#$n")] = bar }
        noteBoxes.forEachIndexed { n, box -> boxes[NodeId("note#$n")] = box }
        frames.forEachIndexed { n, frame -> boxes[NodeId("frag#$n")] = frame!! }

        // Everything moves right so that the leftmost box or loop starts at the padding.
        val minLeft = minOf(boxes.values.minOfOrNull { it.left } ?: PADDING, extents.minOfOrNull { it.first } ?: PADDING)
        // A left note reaching x = -60 gives dx = 20 + 60 = 80.
        val dx = PADDING - minLeft
        val moved = LinkedHashMap<NodeId, Rect>()
        boxes.forEach { (id, box) -> moved[id] = Rect(box.left + dx, box.top, box.right + dx, box.bottom) }
        // Only x moves; row positions stay.
        val movedEdges = edges.map { edge -> edge.copy(points = edge.points.map { Point(it.x + dx, it.y) }) }
        val right = maxOf(moved.values.maxOfOrNull { it.right } ?: 0f, extents.maxOfOrNull { it.second + dx } ?: 0f)
        // The bottom edge is the y after the last row plus half the padding.
        return LaidOutDiagram(Rect(0f, 0f, right + PADDING, y + PADDING / 2), moved, movedEdges, diagram = model)
    }

    private companion object {
        const val PADDING = 20f
        const val HEADER_PAD_X = 16f
        const val HEADER_PAD_Y = 10f
        const val MIN_HEADER_WIDTH = 90f
        const val HEADER_GAP = 40f
        const val LABEL_MARGIN = 16f
        const val LABEL_GAP = 6f
        const val ROW_GAP = 16f
        const val LOOP_WIDTH = 30f
        const val LOOP_HEIGHT = 18f
        const val NOTE_PAD = 8f
        const val NOTE_OFFSET = 10f
        const val NOTE_OVERHANG = 20f
        const val ACT_WIDTH = 10f
        const val MIN_ACT_HEIGHT = 16f
        const val FRAG_TOP = 20f
        const val FRAG_BOTTOM = 10f
        const val FRAG_MARGIN = 16f
        const val FRAG_NEST = 8f
    }
}
