package diagram.layout.state

import draw.Font
import draw.Point
import draw.Rect
import draw.Size
import ir.DiagramModel
import ir.Edge
import ir.Node
import ir.NodeId
import ir.NotePlacement
import ir.PortDirection
import ir.StateEntry
import ir.StateIR
import ir.StateKind
import layout.EdgeLayout
import layout.LaidOutDiagram
import layout.LayoutEngine
import layout.RouteKind
import layoutengines.LayoutEngineFactory
import options.LayoutOptions
import text.TextMeasurer
import kotlin.math.abs
import kotlin.math.max

/**
 * Lays out a state diagram scope by scope: each composite's children are ranked as one layered
 * graph, and the composite is sized around them below its title; a composite's concurrent regions
 * stack one under another instead. A state with notes is ranked with room for them on their side,
 * so notes stay clear of other states. Transitions within one scope follow the layered routes; the
 * others run straight from state to state.
 */
class StateLayoutEngine(private val textMeasurer: TextMeasurer) : LayoutEngine<StateIR> {

    /** Boxes and routes of one scope, in that scope's own coordinates. */
    private class Placed {
        /**
         * Insertion order is kept, and a composite's box is entered before its shifted content.
         */
        val states = LinkedHashMap<NodeId, Rect>()
        val notes = LinkedHashMap<NodeId, Rect>()
        /**
         * Keyed by the transition's index in the model's transition list.
         */
        val routes = HashMap<Int, EdgeLayout>()

        fun all(): List<Rect> = states.values + notes.values

        /**
         * Moves a child scope into this scope's coordinates, route points included.
         */
        fun addShifted(other: Placed, dx: Float, dy: Float) {
            other.states.forEach { (id, r) -> states[id] = r.shift(dx, dy) }
            other.notes.forEach { (id, r) -> notes[id] = r.shift(dx, dy) }
            other.routes.forEach { (i, e) -> routes[i] = e.copy(points = e.points.map { Point(it.x + dx, it.y + dy) }) }
        }
    }

    override fun layout(previous: LaidOutDiagram?, model: StateIR, options: LayoutOptions): LaidOutDiagram {
        val byId = model.states.associateBy { it.id }
        val parentOf = HashMap<String, String>()
        // A child listed by two composites ends up under the later one.
        model.states.forEach { s -> s.children.forEach { parentOf[it.value] = s.id } }
        val top = model.states.filter { it.id !in parentOf }.map { it.id }
        val placed = layoutScope(top, Context(model, byId, parentOf, options))

        // Routes between scopes run straight from one state's edge to the other's.
        val routes = model.transitions.mapIndexed { index, t ->
            placed.routes[index] ?: run {
                val from = placed.states[NodeId(t.from)]
                val to = placed.states[NodeId(t.to)]
                // An end with no placed state leaves the route without points; otherwise each end
                // is clipped to its state's border on the centre-to-centre line.
                val points = if (from == null || to == null) emptyList() else listOf(clip(from, centre(to)), clip(to, centre(from)))
                EdgeLayout(NodeId(t.from), NodeId(t.to), points, RouteKind.Polyline)
            }
        }
        val points = routes.flatMap { it.points }
        // Routes can reach past every box, as self-loops and parallel offsets do, so the bounds
        // cover points too. An empty diagram gets bounds of 20 by 20.
        val right = max(placed.all().maxOfOrNull { it.right } ?: 0f, points.maxOfOrNull { it.x } ?: 0f)
        val bottom = max(placed.all().maxOfOrNull { it.bottom } ?: 0f, points.maxOfOrNull { it.y } ?: 0f)
        return LaidOutDiagram(
            bounds = Rect(0f, 0f, right + MARGIN, bottom + MARGIN),
            nodeBoxes = placed.states,
            edgeLayouts = routes,
            clusterBoxes = placed.notes,
            diagram = model,
        )
    }

    private class Context(
        val model: StateIR,
        val byId: Map<String, StateEntry>,
        val parentOf: Map<String, String>,
        val options: LayoutOptions,
    ) {
        val horizontal = options.direction == PortDirection.LeftToRight || options.direction == PortDirection.RightToLeft
        /** The fonts the style settings give states and notes, as the renderer draws them. */
        val stateFont = fontOf("state", FONT)
        /**
         * Notes fall back to the state font, not to FONT.
         */
        val noteFont = fontOf("note", stateFont)
        /** Transition labels are drawn two units smaller than states, never below 10. */
        val edgeFont = stateFont.copy(size = maxOf(stateFont.size - 2f, 10f))

        private fun fontOf(scope: String, base: Font) = model.settings.skinParams.let { params ->
            base.copy(
                family = params["plantuml.state.style.$scope.fontName"]?.trim()?.trim('"')?.ifEmpty { null } ?: base.family,
                size = params["plantuml.state.style.$scope.fontSize"]?.trim()?.toFloatOrNull()?.takeIf { it > 0f } ?: base.size,
            )
        }

        /** The member of [scope] that holds [id] (itself or an ancestor), or null when [id] lies outside it. */
        fun memberOf(id: String, scope: Set<String>): String? {
            var at: String? = id
            while (at != null && at !in scope) at = parentOf[at]
            return at
        }
    }

    private fun layoutScope(ids: List<String>, ctx: Context): Placed {
        val scope = ids.toSet()
        val inner = HashMap<String, Placed>()
        val sizes = HashMap<String, Size>()
        for (id in ids) {
            val entry = ctx.byId.getValue(id)
            sizes[id] = if (entry.kind == StateKind.COMPOSITE) {
                // Children are laid out first so the composite can be sized around them; unknown
                // child ids are dropped.
                val content = layoutScope(entry.children.map { it.value }.filter { it in ctx.byId }, ctx).also { inner[id] = it }
                val title = textMeasurer.measure(entry.label ?: entry.name, ctx.stateFont, Float.MAX_VALUE)
                val rects = content.all()
                val w = if (rects.isEmpty()) 0f else rects.maxOf { it.right } - rects.minOf { it.left }
                val h = if (rects.isEmpty()) 0f else rects.maxOf { it.bottom } - rects.minOf { it.top }
                // E.g. content of 100 by 50 with a 30-wide title gives 132 by 106: 50 + 24 for the
                // title + 32 for padding.
                Size(max(w + 2 * PAD, title.width + 2 * PAD), h + titleOf(id) + 2 * PAD)
            } else {
                sizeOf(entry, ctx)
            }
        }
        // Each note's size, grouped by its target and side.
        val notes = ctx.model.notes.withIndex().filter { it.value.target in scope }.map { (index, note) ->
            val text = textMeasurer.measure(note.label.text(), ctx.noteFont, NOTE_WIDTH)
            Triple(index, note, Size(text.width + 16f, text.height + 12f))
        }
        fun side(id: String, placement: NotePlacement) = notes.filter { it.second.target == id && it.second.placement == placement }
        fun width(list: List<Triple<Int, *, Size>>) = if (list.isEmpty()) 0f else list.maxOf { it.third.width } + NOTE_GAP
        // Stacked heights with gaps between, e.g. 30 and 40 give 82.
        fun height(list: List<Triple<Int, *, Size>>) = list.sumOf { it.third.height.toDouble() }.toFloat() + NOTE_GAP * (list.size - 1).coerceAtLeast(0)
        fun above(id: String) = side(id, NotePlacement.TOP).let { if (it.isEmpty()) 0f else height(it) + NOTE_GAP }
        fun below(id: String) = side(id, NotePlacement.BOTTOM).let { if (it.isEmpty()) 0f else height(it) + NOTE_GAP }
        // Top and bottom notes centre on the state across the flow; along it they start right of
        // its centre line, where transitions meet the state.
        fun acrossWidth(id: String) = width(side(id, NotePlacement.TOP) + side(id, NotePlacement.BOTTOM))
        // The state's offset inside its slot: room for left notes and, in horizontal flows, for
        // top or bottom notes centred on it. E.g. 120 of notes over a 60-wide state gives 30.
        fun boxLeft(id: String) =
            if (ctx.horizontal) max(width(side(id, NotePlacement.LEFT)), (acrossWidth(id) - sizes.getValue(id).width) / 2f) else width(side(id, NotePlacement.LEFT))
        // The size the ranking engine sees for each state, with its note room.
        val reserved = ids.associateWith { id ->
            val left = side(id, NotePlacement.LEFT)
            val right = side(id, NotePlacement.RIGHT)
            val s = sizes.getValue(id)
            // Across the flow notes stand above the centre line, where transitions meet the state.
            val lift = if (ctx.horizontal) 2f else 1f
            val centre = boxLeft(id) + s.width / 2f
            val across = if (ctx.horizontal) centre + acrossWidth(id) / 2f else centre + acrossWidth(id)
            Size(
                max(boxLeft(id) + s.width + width(right), across),
                maxOf(s.height, lift * (height(left) + NOTE_GAP), lift * (height(right) + NOTE_GAP)) + above(id) + below(id),
            )
        }
        // A composite's regions stack one under another, each as wide as the widest.
        val stacked = ids.isNotEmpty() && ids.all { isRegion(it) }

        // Transitions that touch two members of this scope rank them; those between two direct members are routed here.
        val edges = if (stacked) emptyList() else ctx.model.transitions.withIndex().mapNotNull { (index, t) ->
            val from = ctx.memberOf(t.from, scope) ?: return@mapNotNull null
            val to = ctx.memberOf(t.to, scope) ?: return@mapNotNull null
            // A transition inside one member is ranked in that member's own scope. Only a true
            // self-transition of the member stays here.
            if (from == to && (from != t.from || to != t.to)) return@mapNotNull null
            index to Edge(NodeId(from), NodeId(to), t.label)
        }
        val graph = DiagramModel(ids.map { Node(NodeId(it)) }, edges.map { it.second })
        val labels = LayoutEngineFactory.labelSizes(graph.edges, textMeasurer, ctx.edgeFont)
        // Each node is ranked with its reserved size, so note room counts as part of the state.
        val laid = LayoutEngineFactory.create(Size(40f, 40f)) { reserved[it.value] ?: Size(0f, 0f) }
            .layout(null, graph, ctx.options.copy(splineEdges = true, orthogonalEdges = false, edgeLabels = labels))
        // Stacked regions skip the ranking result, e.g. heights 50 and 80 get slots 0–50 and
        // 66–146.
        val slots = if (!stacked) laid.nodeBoxes else {
            val regionWidth = ids.maxOf { sizes.getValue(it).width }
            var y = 0f
            ids.associate { id -> NodeId(id) to Rect(0f, y, regionWidth, y + sizes.getValue(id).height).also { y = it.bottom + REGION_GAP } }
        }

        val placed = Placed()
        for (id in ids) {
            val slot = slots[NodeId(id)] ?: continue
            // A region takes its whole slot, so every region is as wide as the widest.
            val size = if (stacked) slot.size else sizes.getValue(id)
            val left = side(id, NotePlacement.LEFT)
            val right = side(id, NotePlacement.RIGHT)
            // Centres the state between its top and bottom note bands; e.g. slot 0–200 with 40
            // above gives 120.
            val cy = (slot.top + above(id) + slot.bottom - below(id)) / 2f
            val box = Rect(slot.left + boxLeft(id), cy - size.height / 2f, slot.left + boxLeft(id) + size.width, cy + size.height / 2f)
            placed.states[NodeId(id)] = box
            fun stack(list: List<Triple<Int, *, Size>>, x: (Size) -> Float) {
                // Horizontal flows end side notes half a gap above the centre line; vertical flows
                // centre them on it.
                var y = if (ctx.horizontal) cy - NOTE_GAP / 2f - height(list) else cy - height(list) / 2f
                list.forEach { (index, _, s) ->
                    placed.notes[NodeId("note#$index")] = Rect(x(s), y, x(s) + s.width, y + s.height)
                    y += s.height + NOTE_GAP
                }
            }
            stack(left) { s -> box.left - NOTE_GAP - s.width }
            stack(right) { _ -> box.right + NOTE_GAP }
            val cx = (box.left + box.right) / 2f
            fun across(list: List<Triple<Int, *, Size>>, top: Float) {
                var y = top
                list.forEach { (index, _, s) ->
                    val x = if (ctx.horizontal) cx - s.width / 2f else cx + NOTE_GAP / 2f
                    placed.notes[NodeId("note#$index")] = Rect(x, y, x + s.width, y + s.height)
                    y += s.height + NOTE_GAP
                }
            }
            side(id, NotePlacement.TOP).let { across(it, box.top - NOTE_GAP - height(it)) }
            across(side(id, NotePlacement.BOTTOM), box.bottom + NOTE_GAP)
            inner[id]?.let { content ->
                val rects = content.all()
                if (rects.isNotEmpty()) {
                    val contentWidth = rects.maxOf { it.right } - rects.minOf { it.left }
                    val dx = box.left + (size.width - contentWidth) / 2f - rects.minOf { it.left }
                    // Content is centred across the box and starts below the title band and
                    // padding.
                    placed.addShifted(content, dx, box.top + titleOf(id) + PAD - rects.minOf { it.top })
                }
            }
        }
        // Keyed by the unordered pair, so A to B and B to A also run apart.
        val pairs = HashMap<Set<NodeId>, Int>()
        edges.forEachIndexed { i, (index, edge) ->
            val t = ctx.model.transitions[index]
            // Transitions to nested states are not routed here; layout gives them straight lines.
            if (edge.from.value != t.from || edge.to.value != t.to) return@forEachIndexed
            // Indices match graph.edges, which follow edges; with no route the transition falls
            // back to a straight line.
            val route = laid.edgeLayouts.getOrNull(i) ?: return@forEachIndexed
            val from = placed.states.getValue(edge.from)
            val to = placed.states.getValue(edge.to)
            val p = route.points
            placed.routes[index] = if (edge.from == edge.to) {
                route.copy(points = selfLoop(from, ctx.horizontal, side(t.from, NotePlacement.LEFT).isEmpty(), side(t.from, NotePlacement.RIGHT).isEmpty()))
            } else {
                // Each end meets the middle of the state's face towards the route, the leg beside it squared to that face.
                val start = attach(from, p[1], ctx.horizontal)
                val end = attach(to, p[p.size - 2], ctx.horizontal)
                val points = p.toMutableList()
                points[0] = start
                points[1] = align(p[1], start, ctx.horizontal)
                points[p.size - 1] = end
                points[p.size - 2] = align(p[p.size - 2], end, ctx.horizontal)
                // A later transition between the same two states runs beside the earlier ones, not over them.
                val shift = PARALLEL_GAP * pairs.merge(setOf(edge.from, edge.to), 1, Int::plus)!!.minus(1)
                val shifted = points.map { if (ctx.horizontal) Point(it.x, it.y + shift) else Point(it.x + shift, it.y) }.toMutableList()
                // The shift can carry an end off its state, so it is pulled back onto the face.
                shifted[0] = onFace(from, shifted[0], ctx.horizontal)
                shifted[p.size - 1] = onFace(to, shifted[p.size - 1], ctx.horizontal)
                route.copy(points = shifted)
            }
        }
        return placed
    }

    /** A region has no title; a composite's title stands above its content. */
    private fun titleOf(id: String) = if (isRegion(id)) 0f else TITLE

    private fun isRegion(id: String) = id.startsWith("__plantuml_state_region__#")

    /** Text fits a simple state; pseudo-states are square, fork and join bars lie across the flow. */
    private fun sizeOf(entry: StateEntry, ctx: Context): Size = when (entry.kind) {
        StateKind.INITIAL, StateKind.FINAL -> Size(20f, 20f)
        StateKind.HISTORY, StateKind.DEEP_HISTORY -> Size(24f, 24f)
        StateKind.CHOICE -> Size(28f, 28f)
        // Bars lie across the flow: tall in horizontal flows, wide in vertical ones.
        StateKind.FORK, StateKind.JOIN -> if (ctx.horizontal) Size(8f, 70f) else Size(70f, 8f)
        else -> {
            val text = textMeasurer.measure(entry.label ?: entry.name, ctx.stateFont, 220f)
            // Text wraps at 220, with a floor of 60 by 36.
            Size(max(text.width + 24f, 60f), max(text.height + 16f, 36f))
        }
    }

    private fun attach(box: Rect, toward: Point, horizontal: Boolean): Point {
        val c = centre(box)
        // Horizontal flows attach only to the left or right face, vertical flows only to the top
        // or bottom.
        return if (horizontal) Point(if (toward.x < c.x) box.left else box.right, c.y) else Point(c.x, if (toward.y < c.y) box.top else box.bottom)
    }

    /** One cubic out of a face of [box] and back: below it across the flow, else on a side that holds no note. */
    private fun selfLoop(box: Rect, horizontal: Boolean, leftFree: Boolean, rightFree: Boolean): List<Point> {
        val c = centre(box)
        return when {
            // Vertical flows take the right side if it has no note, then the left; otherwise the
            // loop goes below. The ends sit 16 apart on the face, and the controls lie LOOP out.
            !horizontal && rightFree -> listOf(Point(box.right, c.y - 8f), Point(box.right + LOOP, c.y - 16f), Point(box.right + LOOP, c.y + 16f), Point(box.right, c.y + 8f))
            !horizontal && leftFree -> listOf(Point(box.left, c.y - 8f), Point(box.left - LOOP, c.y - 16f), Point(box.left - LOOP, c.y + 16f), Point(box.left, c.y + 8f))
            else -> listOf(Point(c.x - 8f, box.bottom), Point(c.x - 16f, box.bottom + LOOP), Point(c.x + 16f, box.bottom + LOOP), Point(c.x + 8f, box.bottom))
        }
    }

    /**
     * Clamps only the coordinate across the flow.
     */
    private fun onFace(box: Rect, point: Point, horizontal: Boolean) =
        if (horizontal) Point(point.x, point.y.coerceIn(box.top, box.bottom)) else Point(point.x.coerceIn(box.left, box.right), point.y)

    /**
     * The control shares the end's across-flow coordinate, so the leg leaves square to the face.
     */
    private fun align(control: Point, end: Point, horizontal: Boolean) = if (horizontal) Point(control.x, end.y) else Point(end.x, control.y)

    private fun centre(r: Rect) = Point((r.left + r.right) / 2f, (r.top + r.bottom) / 2f)

    /** Where the line from the centre of [rect] towards [toward] leaves the rectangle. */
    private fun clip(rect: Rect, toward: Point): Point {
        val c = centre(rect)
        val dx = toward.x - c.x
        val dy = toward.y - c.y
        // Coincident centres give no direction, so the centre is returned.
        if (abs(dx) < 0.001f && abs(dy) < 0.001f) return c
        val tx = if (abs(dx) < 0.001f) Float.MAX_VALUE else rect.size.width / 2f / abs(dx)
        val ty = if (abs(dy) < 0.001f) Float.MAX_VALUE else rect.size.height / 2f / abs(dy)
        // The nearer face wins, capped at 1 so a point inside stays put. E.g. for a 100 by 40 box
        // at the origin, towards (250, 20): tx is 0.25, giving (100, 20).
        val t = minOf(tx, ty, 1f)
        return Point(c.x + dx * t, c.y + dy * t)
    }

    private companion object {
        val FONT = Font("sans-serif", 12f)
        const val MARGIN = 20f
        const val PAD = 16f
        const val TITLE = 24f
        const val NOTE_GAP = 12f
        const val NOTE_WIDTH = 180f
        const val PARALLEL_GAP = 14f
        const val LOOP = 28f
        const val REGION_GAP = 16f
    }
}

private fun Rect.shift(dx: Float, dy: Float) = Rect(left + dx, top + dy, right + dx, bottom + dy)
