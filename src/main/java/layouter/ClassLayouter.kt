package layouter

import app.graph.render.GroupLayout
import draw.Font
import draw.Point
import draw.Rect
import draw.Size
import ir.ClassIR
import ir.ClassMember
import ir.ClassNamespace
import ir.ClassNode
import ir.Cluster
import ir.DiagramModel
import ir.Edge
import ir.Node
import ir.NodeId
import ir.RelationKind
import ir.Side
import ir.Visibility
import layout.EdgeLayout
import layout.LaidOutDiagram
import layout.RouteKind
import layout.LayoutEngine
import diagram.render.StyleParser
import layoutengines.LayoutEngineFactory
import options.LayoutOptions
import text.TextMeasurer
import kotlin.math.abs

/**
 * Lays out a class diagram: each class box sized to its header and member rows, the classes ranked
 * by the layered graph layout with each namespace as a cluster `ns#<name>`, and each note placed
 * beside its class as the cluster box `note#<index>`. Routes follow the relations' order and run
 * from the `from` class to the `to` class. With [plantUml], members and generics are measured in
 * PlantUML's text forms (`<T>`, `{static}`) and in the class font its style keys set.
 */
class ClassLayouter(private val textMeasurer: TextMeasurer, private val plantUml: Boolean = false) : LayoutEngine<ClassIR> {
    private var titleFont = Font("sans-serif", 13f)
    private var rowFont = Font("sans-serif", 11f)

    override fun layout(previous: LaidOutDiagram?, model: ClassIR, options: LayoutOptions): LaidOutDiagram {
        val style = model.options.styleMap
        // Both fonts are reset on every call, before any measuring, because measureClass and
        // placeNotes read these fields rather than taking a font.
        titleFont = StyleParser.withFontSize(Font("sans-serif", 13f), style[FONT_NAME], style[FONT_SIZE])
        rowFont = StyleParser.withFontSize(Font("sans-serif", 11f), style[FONT_NAME], style[FONT_SIZE])
        val sizes = model.nodes.associate { it.id to measureClass(it) }
        // The class a head marks for inheritance, realization, composition or aggregation is
        // ranked above the other one.
        val graph = DiagramModel(
            nodes = model.nodes.map { Node(it.id) },
            edges = model.relations.map { if (it.kind in MARKED_ABOVE) Edge(it.to, it.from, it.label) else Edge(it.from, it.to, it.label) },
            clusters = model.namespaces.map(::cluster),
        )
        // Relation labels keep room between ranks in the font the renderer draws them in.
        val labelFont = if (plantUml) Font(titleFont.family, maxOf(titleFont.size - 1f, 10f)) else Font("sans-serif", 10f)
        val labels = LayoutEngineFactory.labelSizes(graph.edges, textMeasurer, labelFont)
        val placed = LayoutEngineFactory.create(Size(40f, 24f)) { sizes[it] ?: Size(0f, 0f) }
            .layout(previous, graph, options.copy(splineEdges = true, edgeLabels = labels))
        val laid = GroupLayout.layout(graph, placed, textMeasurer, rowFont)
        // This relies on edge layouts coming back in the order of graph.edges, which maps the
        // relations one to one, so index i is relation i.
        val routes = model.relations.mapIndexed { i, relation ->
            val route = laid.edgeLayouts[i]
            // This undoes the swap made for ranking, so the points again run from the from class
            // to the to class.
            val points = if (relation.kind in MARKED_ABOVE) route.points.reversed() else route.points
            EdgeLayout(relation.from, relation.to, points, route.kind)
        }
        // Outer frames first, so an outer frame's fill does not cover the frames inside it.
        val frames = laid.clusterBoxes.entries.sortedByDescending { (_, r) -> r.size.width * r.size.height }
        val boxes = placeNotes(model, laid.copy(clusterBoxes = frames.associate { it.toPair() }))
        // A frame's name chip rises 10 above its top border; a note on its named side may lie left
        // of or above the origin.
        val all = boxes.values + laid.nodeBoxes.values + laid.clusterBoxes.values.map { Rect(it.left, it.top - CHIP, it.right, it.top) }
        return laid.copy(
            bounds = Rect(
                minOf(0f, (all.minOfOrNull { it.left } ?: 0f) - GAP),
                minOf(0f, (all.minOfOrNull { it.top } ?: 0f) - GAP),
                (all + laid.bounds).maxOf { it.right } + GAP,
                (all + laid.bounds).maxOf { it.bottom } + GAP,
            ),
            edgeLayouts = routes,
            clusterBoxes = boxes,
        )
    }

    private fun cluster(namespace: ClassNamespace): Cluster =
        Cluster(NodeId("ns#${namespace.name}"), nodeIds = namespace.classIds, children = namespace.children.map(::cluster))

    /**
     * Each note beside its class, or beside a frame that holds the class: the nearest spot on its
     * named side, else on its right, left, top or bottom side, where it covers no box, frame title
     * or other note and crosses no frame, and no link's route crosses it. Failing that, and for a
     * note of no class, in a column right of everything.
     */
    private fun placeNotes(model: ClassIR, laid: LaidOutDiagram): Map<NodeId, Rect> {
        val boxes = LinkedHashMap(laid.clusterBoxes)
        val frames = laid.clusterBoxes.values
        val taken = (laid.nodeBoxes.values + frames.map { Rect(it.left, it.top, it.right, it.top + TITLE) }).toMutableList()
        var columnTop = GAP
        model.notes.forEachIndexed { i, note ->
            val text = textMeasurer.measure(note.label.text(), rowFont, NOTE_WIDTH)
            // The wrapped text is padded 16 across and 12 down, so 100 by 30 gives 116 by 42.
            val w = text.width + 16f
            val h = text.height + 12f
            val owner = note.classId?.let { laid.nodeBoxes[it] }
            // A spot on the named side may reach past the diagram's top or left edge.
            fun free(r: Rect, named: Boolean = false) = (named || (r.left >= 0f && r.top >= 0f)) && taken.none { overlaps(it, r) } &&
                frames.none { f -> overlaps(f, r) && !(owner != null && contains(f, owner) && contains(f, r)) } && laid.edgeLayouts.none { crosses(it, r) }
            // This includes notes already placed, so a fallback note clears them as well.
            val right = (taken + boxes.values).maxOfOrNull { it.right } ?: 0f
            // Spots are tried beside the class first, then beside each frame holding it, narrowest
            // first.
            val anchors = listOfNotNull(owner) + frames.filter { owner != null && contains(it, owner) }.sortedBy { it.size.width }
            val rect = owner?.let { b ->
                val cx = (b.left + b.right) / 2f - w / 2f
                // Offsets are tried nearest first: 0, 1, -1 up to 10, -10 steps of GAP, so up to
                // ±120. distinct drops the second 0. At each offset every anchor and side is tried
                // before sliding further.
                fun spots(sides: List<Side>) = (0..SHIFTS).flatMap { k -> listOf(k, -k).distinct() }.asSequence().flatMap { k ->
                    val d = k * GAP
                    anchors.asSequence().flatMap { a ->
                        sides.asSequence().map { side ->
                            when (side) {
                                Side.RIGHT -> Rect(a.right + GAP, b.top + d, a.right + GAP + w, b.top + d + h)
                                Side.LEFT -> Rect(a.left - GAP - w, b.top + d, a.left - GAP, b.top + d + h)
                                Side.TOP -> Rect(cx + d, a.top - GAP - h, cx + d + w, a.top - GAP)
                                Side.BOTTOM -> Rect(cx + d, a.bottom + GAP, cx + d + w, a.bottom + GAP + h)
                            }
                        }
                    }
                }
                // Only a named side may go past the top or left edge. If no spot is free, the note
                // sits right of everything at the class's top and may cover something.
                note.side?.let { side -> spots(listOf(side)).firstOrNull { free(it, named = true) } }
                    ?: spots(SIDES).firstOrNull { free(it) } ?: Rect(right + GAP, b.top, right + GAP + w, b.top + h)
            } ?: Rect(right + GAP, columnTop, right + GAP + w, columnTop + h).also { columnTop = it.bottom + GAP }
            boxes[NodeId("note#$i")] = rect
            taken += rect
        }
        return boxes
    }

    /**
     * Rectangles that only touch do not overlap.
     */
    private fun overlaps(a: Rect, b: Rect) = a.left < b.right && b.left < a.right && a.top < b.bottom && b.top < a.bottom

    /** Whether [route] passes through [r]: each curve traced in 16 pieces, each piece tried every 2 or less. */
    private fun crosses(route: EdgeLayout, r: Rect): Boolean {
        val p = route.points
        // A spline's points form cubic curves: a start point, then two controls and an end for
        // each curve. Points left over after the last full curve are not traced. Any other route,
        // or one of fewer than 4 points, is checked as straight pieces.
        val line = if (route.kind != RouteKind.Spline || p.size < 4) p else listOf(p[0]) + (3 until p.size step 3).flatMap { j ->
            (1..16).map { s ->
                val t = s / 16f
                val mt = 1f - t
                fun at(a: Float, b: Float, c: Float, d: Float) = mt * mt * mt * a + 3f * mt * mt * t * b + 3f * mt * t * t * c + t * t * t * d
                Point(at(p[j - 3].x, p[j - 2].x, p[j - 1].x, p[j].x), at(p[j - 3].y, p[j - 2].y, p[j - 1].y, p[j].y))
            }
        }
        return line.zipWithNext().any { (a, b) ->
            val n = (maxOf(abs(b.x - a.x), abs(b.y - a.y)) / 2f).toInt() + 1
            (0..n).any { s ->
                val x = a.x + (b.x - a.x) * s / n
                val y = a.y + (b.y - a.y) * s / n
                // Strict comparisons: a point on the border does not cross.
                x > r.left && x < r.right && y > r.top && y < r.bottom
            }
        }
    }

    private fun contains(outer: Rect, inner: Rect) =
        outer.left <= inner.left && outer.top <= inner.top && outer.right >= inner.right && outer.bottom >= inner.bottom

    /**
     * The header (stereotype line and title at 13, plus 8), then a divider gap of 2, the attribute
     * rows, 6 between the compartments and the method rows at 11, as the renderer draws them; as
     * wide as the widest line plus 12.
     */
    private fun measureClass(node: ClassNode): Size {
        val header = buildString {
            node.stereotype?.let { append("«").append(it).append("»\n") }
            append(node.name)
            node.generic?.let { if (plantUml) append("<").append(it).append(">") else append("~").append(it).append("~") }
        }
        val headerSize = textMeasurer.measure(header, titleFont)
        val attributes = node.members.filter { !it.isMethod }.map { textMeasurer.measure(memberText(it), rowFont) }
        val methods = node.members.filter { it.isMethod }.map { textMeasurer.measure(memberText(it), rowFont) }
        var height = headerSize.height + 8f
        // Members add 2 above the rows and 4 below them.
        if (node.members.isNotEmpty()) height += 2f + (attributes + methods).sumOf { it.height.toDouble() }.toFloat() + 4f
        if (attributes.isNotEmpty() && methods.isNotEmpty()) height += 6f
        // The header is always in the list, so maxOf has a value even for a class with no members.
        val width = (attributes + methods + headerSize).maxOf { it.width } + 12f
        return Size(width, height)
    }

    private fun memberText(member: ClassMember): String = buildString {
        append(
            when (member.visibility) {
                Visibility.Public -> "+"
                Visibility.Private -> "-"
                Visibility.Protected -> "#"
                Visibility.Package -> "~"
            },
        )
        append(member.name)
        if (member.isMethod) {
            append(member.parameters.joinToString(", ", "(", ")") { p -> p.type?.let { "${p.name}: $it" } ?: p.name })
        }
        member.type?.let { append(" : ").append(it) }
        if (member.isStatic) append(if (plantUml) " {static}" else "$")
        if (member.isAbstract) append(if (plantUml) " {abstract}" else "*")
    }

    private companion object {
        const val NOTE_WIDTH = 200f
        const val GAP = 12f
        /** The band at the top of a frame that holds its name. */
        const val TITLE = 24f
        /** How many steps of [GAP] a note may slide along a side of its class. */
        const val SHIFTS = 10
        /** How far a frame's name chip rises above the frame. */
        const val CHIP = 10f
        val SIDES = listOf(Side.RIGHT, Side.LEFT, Side.TOP, Side.BOTTOM)
        const val FONT_NAME = "plantuml.class.style.class.fontName"
        const val FONT_SIZE = "plantuml.class.style.class.fontSize"
        /**
         * Edges of these kinds are reversed both for ranking and when mapped back; the two uses
         * must stay in step.
         */
        val MARKED_ABOVE = setOf(RelationKind.Inheritance, RelationKind.Realization, RelationKind.Composition, RelationKind.Aggregation)
    }
}
