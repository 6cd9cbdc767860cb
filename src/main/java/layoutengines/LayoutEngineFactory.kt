package layoutengines

import app.graph.render.styleText
import draw.Font
import draw.Point
import draw.Rect
import draw.Size
import ir.Cluster
import ir.DiagramModel
import ir.Edge
import ir.NodeId
import ir.PortDirection
import layout.EdgeLayout
import layout.LaidOutDiagram
import layout.LayoutEngine
import layout.RouteKind
import options.LayoutOptions
import text.TextMeasurer
import kotlin.math.abs
import kotlin.math.max

/**
 * The layered graph layout: nodes in ranks along the model's direction, ranks ordered for few
 * crossings, room around each cluster's members for the box GroupLayout draws there, and edges
 * routed through the ranks they span.
 */
object LayoutEngineFactory {
    /** [fallbackSize] is the size of a node that [sizeOf] does not know (a zero size counts as unknown). */
    fun create(fallbackSize: Size, sizeOf: (NodeId) -> Size): LayoutEngine<DiagramModel> = LayeredLayout(fallbackSize, sizeOf)

    /** Each labelled edge's label as [font] draws it, by the edge's index: the room `LayoutOptions.edgeLabels` keeps. */
    fun labelSizes(edges: List<Edge>, textMeasurer: TextMeasurer, font: Font): Map<Int, Size> =
        edges.withIndex().filter { it.value.label.styleText().isNotBlank() }
            .associate { (i, e) -> i to textMeasurer.measure(e.label.styleText(), font).let { Size(it.width, it.height) } }
}

/**
 * The blank border on every side. The left and top margins come from the offsets, and the right
 * and bottom ones are added to the bounds.
 */
private const val MARGIN = 20f
/** GroupLayout's box around a cluster's members: 24 at the sides, 20 below, the title and 34 above. */
private const val CLUSTER_SIDE = 24f
private const val CLUSTER_BOTTOM = 20f
private const val CLUSTER_TOP = 34f
/**
 * Rounds for crossing reduction and cluster separation. place doubles it for its pull passes and
 * also uses it to cap its push-out loop.
 */
private const val SWEEPS = 6
/** Room beyond a link's label between the two ranks it joins, half on each side. */
private const val LABEL_PAD = 16f

/**
 * Keeps no state between calls: every vertex is rebuilt in each layout call.
 */
private class LayeredLayout(
    private val fallbackSize: Size,
    private val sizeOf: (NodeId) -> Size,
) : LayoutEngine<DiagramModel> {

    /** The room a cluster's box takes beyond its members on each side, along the cross and the depth axis. */
    private class Room(val crossLow: Float, val crossHigh: Float, val depthLow: Float, val depthHigh: Float)

    /** How far the boxes of these clusters reach past a member on one side. */
    private fun List<NodeId>.reach(room: Map<NodeId, Room>, side: (Room) -> Float): Float =
        fold(0f) { sum, id -> sum + (room[id]?.let(side) ?: 0f) }

    /** A node of the layered graph: a model node, or a waypoint of an edge that spans ranks. */
    private class Vertex(val id: NodeId?, val cross: Float, val depth: Float, val clusters: List<NodeId>) {
        /**
         * rank and order come from assignRanks and order. pos is the centre on the cross axis, and
         * cross and depth are the extent across and along the ranks.
         */
        var rank = 0
        var order = 0
        var pos = 0f
        /**
         * Neighbours one rank earlier and one rank later, with back edges already turned. Parallel
         * edges list the same neighbour more than once.
         */
        val up = mutableListOf<Vertex>()
        val down = mutableListOf<Vertex>()
    }

    override fun layout(previous: LaidOutDiagram?, model: DiagramModel, options: LayoutOptions): LaidOutDiagram {
        val direction = options.direction
        val horizontal = direction == PortDirection.LeftToRight || direction == PortDirection.RightToLeft
        val reversed = direction == PortDirection.BottomToTop || direction == PortDirection.RightToLeft
        // The floor of 8 keeps nodes apart even when the options give a zero or negative spacing.
        val spacing = options.nodeSpacing.coerceAtLeast(8f)
        val clusterPath = clusterPaths(model.clusters)

        val vertices = LinkedHashMap<NodeId, Vertex>()
        model.nodes.forEach { node ->
            val known = sizeOf(node.id)
            // A zero or negative width or height counts as unknown, so a node that has not been
            // measured still takes up room.
            val s = if (known.width > 0f && known.height > 0f) known else fallbackSize
            vertices[node.id] = Vertex(
                node.id,
                cross = if (horizontal) s.height else s.width,
                depth = if (horizontal) s.width else s.height,
                clusters = clusterPath[node.id].orEmpty(),
            )
        }
        // A title wider than the cluster's widest member widens its box to the right.
        val widest = HashMap<NodeId, Float>()
        // Both branches pick the node's screen width, which is the axis a title runs along.
        vertices.values.forEach { v -> v.clusters.forEach { widest[it] = max(widest[it] ?: 0f, if (horizontal) v.depth else v.cross) } }
        val room = widest.mapValues { (id, width) ->
            val title = options.clusterTitles[id]
            val top = CLUSTER_TOP + (title?.height ?: 0f)
            // Example: a 120-wide title over members at most 60 wide gives right = 24 + max(0, 120
            // - 24 - 60) = 60.
            val right = CLUSTER_SIDE + max(0f, (title?.width ?: 0f) - CLUSTER_SIDE - width)
            // Maps screen sides onto the layout axes. When the direction is reversed, the depth
            // ends swap because toPoint mirrors depth.
            if (horizontal) {
                Room(top, CLUSTER_BOTTOM, if (reversed) right else CLUSTER_SIDE, if (reversed) CLUSTER_SIDE else right)
            } else {
                Room(CLUSTER_SIDE, right, if (reversed) CLUSTER_BOTTOM else top, if (reversed) top else CLUSTER_BOTTOM)
            }
        }
        // Edges whose ends are not both nodes are dropped. The original indices are kept, so
        // edgeLabels and chains still match the model's numbering.
        val edges = model.edges.withIndex().filter { it.value.from in vertices && it.value.to in vertices }
        val backEdges = findBackEdges(vertices.keys.toList(), edges.map { it.value.from to it.value.to })
        // Back edges are ranked as if reversed, which leaves no cycle for ranking to follow.
        assignRanks(vertices, edges.map { (i, e) -> if (i in backEdges) e.to to e.from else e.from to e.to })

        // Each edge becomes a chain through one waypoint per rank it crosses. A labelled edge's
        // middle waypoints take the label's size; a labelled edge between neighbouring ranks
        // deepens the gap between them.
        val chains = HashMap<Int, List<Vertex>>()
        val labelGap = HashMap<Int, Float>()
        fun along(s: Size) = if (horizontal) s.width else s.height
        fun across(s: Size) = if (horizontal) s.height else s.width
        for ((index, edge) in edges) {
            // Self-loops get no chain; selfLoop draws them later.
            if (edge.from == edge.to) continue
            val flip = index in backEdges
            val top = vertices.getValue(if (flip) edge.to else edge.from)
            val bottom = vertices.getValue(if (flip) edge.from else edge.to)
            // Only the clusters both ends share hold the waypoints, so an edge that leaves a
            // cluster does not widen that cluster's box.
            val shared = top.clusters.zip(bottom.clusters).takeWhile { it.first == it.second }.map { it.first }
            val chain = mutableListOf(top)
            val label = options.edgeLabels[index]
            val legs = bottom.rank - top.rank
            // Only an edge between neighbouring ranks deepens the gap. A longer edge puts its
            // label on a middle waypoint instead. When several labels share a gap, the largest
            // wins.
            if (label != null && legs == 1) labelGap.merge(top.rank, along(label) + LABEL_PAD, ::maxOf)
            for (rank in top.rank + 1 until bottom.rank) {
                // Example: with legs = 4 the label sits at top + 2 only; with legs = 3 it sits at
                // both top + 1 and top + 2.
                val mid = label?.takeIf { rank - top.rank in setOf(legs / 2, (legs + 1) / 2) }
                // An unlabelled waypoint is 1 across and 0 deep, so it takes almost no room in its
                // rank.
                chain += Vertex(null, cross = mid?.let(::across) ?: 1f, depth = mid?.let(::along) ?: 0f, clusters = shared).also { it.rank = rank }
            }
            chain += bottom
            // Links always run from the top down, even for a flipped edge; only the stored chain
            // is turned back to run from source to target.
            chain.zipWithNext { a, b -> a.down += b; b.up += a }
            chains[index] = if (flip) chain.reversed() else chain
        }

        val all = vertices.values + chains.values.flatten().filter { it.id == null }
        // The list index must equal the rank number, because bandStart is indexed by rank.
        // Longest-path ranking leaves no empty rank below the highest one.
        val ranks = all.groupBy { it.rank }.toSortedMap().values.map { it.toMutableList() }
        val siblingIndex = HashMap<NodeId, Int>()
        // Each cluster's position among its siblings, so sibling clusters keep the same
        // left-to-right order in every rank.
        fun index(clusters: List<Cluster>): Unit = clusters.forEachIndexed { i, c -> siblingIndex[c.id] = i; index(c.children) }
        index(model.clusters)
        order(ranks, siblingIndex)
        place(ranks, spacing, room)
        // Sibling clusters take disjoint ranges across all ranks; each rank then keeps its gaps.
        val placed = all.map { it.pos }
        repeat(SWEEPS) {
            separate(model.clusters, 0, all, spacing, room)
            // Shifting a cluster can push its members onto their neighbours, so later vertices are
            // pushed right until every gap holds again.
            ranks.forEach { rank -> for (i in 1 until rank.size) rank[i].pos = max(rank[i].pos, rank[i - 1].pos + gap(rank[i - 1], rank[i], spacing, room)) }
        }
        // If clusters moved, the ranks that no cluster spans follow their neighbours again: once down, once up.
        val spans = all.filter { it.clusters.isNotEmpty() }.groupBy { it.clusters[0] }.values.map { m -> m.minOf { it.rank }..m.maxOf { it.rank } }
        val free = ranks.filter { rank -> spans.none { rank[0].rank in it } }
        // This makes one downward pass and then one upward pass over the same ranks; i < free.size
        // marks the downward half.
        if (all.map { it.pos } != placed) (free + free.reversed()).forEachIndexed { i, rank -> pull(rank, i < free.size) { a, b -> gap(a, b, spacing, room) } }

        // Rank bands along the depth axis; each node is centred in its band. Between two bands is
        // the room of the clusters that end at the first and of those that start at the second.
        val bandDepth = ranks.map { rank -> rank.maxOf { it.depth } }
        val firstRank = HashMap<NodeId, Int>()
        val lastRank = HashMap<NodeId, Int>()
        // Only model nodes count, so a box spans its members' ranks and not those of waypoints
        // passing through.
        vertices.values.forEach { v -> v.clusters.forEach { firstRank.merge(it, v.rank, ::minOf); lastRank.merge(it, v.rank, ::maxOf) } }
        // The deepest room any vertex of rank r needs for the clusters that end (or start) there.
        // Nested clusters ending at the same rank add up.
        fun roomAt(r: Int, ends: Map<NodeId, Int>, side: (Room) -> Float) =
            ranks.getOrNull(r).orEmpty().maxOfOrNull { v -> v.clusters.filter { ends[it] == r }.reach(room, side) } ?: 0f
        val bandStart = FloatArray(ranks.size)
        for (r in 1 until ranks.size) {
            // Example: bands 40 deep, rankSpacing 50 and a 30-deep label on a one-rank edge (gap
            // 46), with no clusters, give bandStart[1] = 40 + max(50, 46) = 90.
            bandStart[r] = bandStart[r - 1] + bandDepth[r - 1] + max(options.rankSpacing, labelGap[r - 1] ?: 0f) + roomAt(r - 1, lastRank) { it.depthHigh } + roomAt(r, firstRank) { it.depthLow }
        }
        val totalDepth = if (ranks.isEmpty()) 0f else bandStart.last() + bandDepth.last()
        // The lowest cross extent, walls included. Shifting by it puts that extent at MARGIN, even
        // when pos went negative.
        val minCross = all.minOfOrNull { it.pos - it.cross / 2f - it.clusters.reach(room) { r -> r.crossLow } } ?: 0f
        val offset = MARGIN - minCross
        // Takes the larger of the first and last ranks' room, because a reversed direction swaps
        // which of them lies at the start.
        val depthOffset = MARGIN + max(roomAt(0, firstRank) { it.depthLow }, roomAt(ranks.size - 1, lastRank) { it.depthHigh })

        fun toPoint(cross: Float, depth: Float): Point {
            // A reversed direction mirrors depth within the total, so rank 0 lands at the far
            // side.
            val d = depthOffset + if (reversed) totalDepth - depth else depth
            val c = offset + cross
            return if (horizontal) Point(d, c) else Point(c, d)
        }
        fun centreOf(v: Vertex): Point = toPoint(v.pos, bandStart[v.rank] + bandDepth[v.rank] / 2f)

        val nodeBoxes = LinkedHashMap<NodeId, Rect>()
        vertices.forEach { (id, v) ->
            val c = centreOf(v)
            val w = if (horizontal) v.depth else v.cross
            val h = if (horizontal) v.cross else v.depth
            nodeBoxes[id] = Rect(c.x - w / 2f, c.y - h / 2f, c.x + w / 2f, c.y + h / 2f)
        }

        val routes = edges.map { (index, edge) ->
            val points = chains[index]?.let { chain ->
                val inner = chain.map(::centreOf)
                // A chain always holds at least two vertices, so inner[1] and inner[size - 2]
                // exist. The ends are moved to the box edges facing the next point.
                val first = clip(nodeBoxes.getValue(edge.from), inner[1])
                val last = clip(nodeBoxes.getValue(edge.to), inner[inner.size - 2])
                listOf(first) + inner.subList(1, inner.size - 1) + last
            } ?: selfLoop(nodeBoxes.getValue(edge.from), horizontal)
            when {
                // If both flags are set, splines win.
                options.splineEdges -> EdgeLayout(edge.from, edge.to, bentLegs(points, horizontal), RouteKind.Spline)
                options.orthogonalEdges -> EdgeLayout(edge.from, edge.to, bentLegs(points, horizontal), RouteKind.Polyline)
                else -> EdgeLayout(edge.from, edge.to, points, RouteKind.Polyline)
            }
        }

        val rects = nodeBoxes.values
        // Route points count too, because self-loops stick out 20 past their box.
        val right = max(rects.maxOfOrNull { it.right } ?: 0f, routes.flatMap { it.points }.maxOfOrNull { it.x } ?: 0f)
        val bottom = max(rects.maxOfOrNull { it.bottom } ?: 0f, routes.flatMap { it.points }.maxOfOrNull { it.y } ?: 0f)
        return LaidOutDiagram(
            bounds = Rect(0f, 0f, right + MARGIN, bottom + MARGIN),
            nodeBoxes = nodeBoxes,
            edgeLayouts = routes,
        )
    }

    /** For each node, the ids of the clusters that hold it, outermost first. */
    private fun clusterPaths(clusters: List<Cluster>): Map<NodeId, List<NodeId>> {
        // A node listed in more than one cluster keeps the path of the last cluster visited, which
        // is the innermost when the clusters are nested.
        val paths = HashMap<NodeId, List<NodeId>>()
        fun visit(cluster: Cluster, outer: List<NodeId>) {
            val path = outer + cluster.id
            cluster.nodeIds.forEach { paths[it] = path }
            cluster.children.forEach { visit(it, path) }
        }
        clusters.forEach { visit(it, emptyList()) }
        return paths
    }

    /** The indices of the edges that close a cycle in a depth-first walk; they are laid out reversed. */
    private fun findBackEdges(nodes: List<NodeId>, edges: List<Pair<NodeId, NodeId>>): Set<Int> {
        val out = edges.withIndex().groupBy({ it.value.first }, { it })
        // 1 means the node is on the current walk and 2 means it is finished. An edge to a node
        // marked 1 closes a cycle.
        val state = HashMap<NodeId, Int>()
        val back = HashSet<Int>()
        fun visit(node: NodeId) {
            state[node] = 1
            for ((index, edge) in out[node].orEmpty()) {
                when (state[edge.second]) {
                    null -> visit(edge.second)
                    1 -> back += index
                }
            }
            state[node] = 2
        }
        // Walks start in node order, so which edge of a cycle gets turned depends on the model's
        // node order.
        nodes.forEach { if (it !in state) visit(it) }
        return back
    }

    /** Longest path from the sources, so every edge points to a later rank. */
    private fun assignRanks(vertices: Map<NodeId, Vertex>, edges: List<Pair<NodeId, NodeId>>) {
        val incoming = edges.filter { it.first != it.second }.groupBy({ it.second }, { it.first })
        val rank = HashMap<NodeId, Int>()
        fun rankOf(node: NodeId): Int = rank[node] ?: run {
            // Storing 0 before recursing stops the recursion on any cycle that is still left.
            rank[node] = 0
            val r = incoming[node].orEmpty().maxOfOrNull { rankOf(it) + 1 } ?: 0
            rank[node] = r
            r
        }
        vertices.forEach { (id, v) -> v.rank = rankOf(id) }
    }

    /**
     * Barycentre sweeps down and up the ranks. Within a rank the members of one cluster stay side
     * by side, so a cluster box does not take in nodes from outside it.
     */
    private fun order(ranks: List<MutableList<Vertex>>, siblingIndex: Map<NodeId, Int>) {
        ranks.forEach { rank -> rank.forEachIndexed { i, v -> v.order = i } }
        repeat(SWEEPS) { sweep ->
            val down = sweep % 2 == 0
            // Going down, rank 0 is skipped, and going up the last rank is, since neither has a
            // rank to follow on that side.
            val sequence = if (down) ranks.indices.drop(1) else ranks.indices.reversed().drop(1)
            for (r in sequence) {
                val rank = ranks[r]
                val weight = rank.associateWith { v ->
                    val neighbours = if (down) v.up else v.down
                    // A vertex with no neighbours on that side keeps its current index as its
                    // weight.
                    if (neighbours.isEmpty()) v.order.toFloat() else neighbours.map { it.order }.average().toFloat()
                }
                val sorted = groupOrder(rank, weight, 0, siblingIndex)
                rank.clear()
                rank += sorted
                rank.forEachIndexed { i, v -> v.order = i }
            }
        }
    }

    private fun groupOrder(members: List<Vertex>, weight: Map<Vertex, Float>, depth: Int, siblingIndex: Map<NodeId, Int>): List<Vertex> {
        // Groups by the cluster at this nesting depth. Vertices with none at this depth stay as
        // single blocks.
        val groups = members.groupBy { it.clusters.getOrNull(depth) }
        val blocks = groups.flatMap { (cluster, group) ->
            if (cluster == null) group.map { null to listOf(it) } else listOf(cluster to groupOrder(group, weight, depth + 1, siblingIndex))
        }.sortedBy { (_, block) -> block.map { weight.getValue(it) }.average() }
        // The slots of sibling clusters are filled in model order, the same in every rank.
        val clustered = blocks.filter { it.first != null }.sortedBy { siblingIndex[it.first] }.iterator()
        // Cluster blocks take the slots their weights chose, but the slots are filled in sibling
        // order, so two clusters never swap sides between ranks.
        return blocks.flatMap { (cluster, block) -> if (cluster == null) block else clustered.next().second }
    }

    /** Moves each cluster of [clusters] (at [depth]) past the range of its earlier siblings, inner clusters first. */
    private fun separate(clusters: List<Cluster>, depth: Int, all: List<Vertex>, spacing: Float, room: Map<NodeId, Room>) {
        var end = Float.NEGATIVE_INFINITY
        for (cluster in clusters) {
            separate(cluster.children, depth + 1, all, spacing, room)
            val members = all.filter { it.clusters.getOrNull(depth) == cluster.id }
            if (members.isEmpty()) continue
            // Only shifts right; a cluster already past end stays where it is.
            val shift = end - members.minOf { it.pos - it.cross / 2f - it.clusters.drop(depth).reach(room) { r -> r.crossLow } }
            if (shift > 0f) members.forEach { it.pos += shift }
            // end includes spacing, so the next sibling keeps a gap beyond this cluster's wall.
            end = members.maxOf { it.pos + it.cross / 2f + it.clusters.drop(depth).reach(room) { r -> r.crossHigh } } + spacing
        }
    }

    /** The least distance between [a] and the next vertex [b] of its rank: half of each, a gap and the room of the boxes between them. */
    private fun gap(a: Vertex, b: Vertex, spacing: Float, room: Map<NodeId, Room>): Float {
        val shared = a.clusters.zip(b.clusters).takeWhile { it.first == it.second }.size
        // Only clusters the two do not share count: a's walls closing on its high side and b's
        // walls opening on its low side.
        val walls = a.clusters.drop(shared).reach(room) { it.crossHigh } + b.clusters.drop(shared).reach(room) { it.crossLow }
        // Example: nodes 100 and 60 across with spacing 40 and no walls must be 80 + 40 = 120
        // apart. If either is a waypoint, the gap term drops to 20.
        val g = if (a.id == null || b.id == null) spacing / 2f else spacing
        return (a.cross + b.cross) / 2f + g + walls
    }

    /** Positions along each rank: pulled towards the neighbours' average, never closer than the gaps allow. */
    private fun place(ranks: List<List<Vertex>>, spacing: Float, room: Map<NodeId, Room>) {
        fun gap(a: Vertex, b: Vertex): Float = gap(a, b, spacing, room)
        ranks.forEach { rank ->
            rank.forEachIndexed { i, v -> v.pos = if (i == 0) 0f else rank[i - 1].pos + gap(rank[i - 1], v) }
        }
        // Doubled because each sweep runs in one direction only.
        repeat(SWEEPS * 2) { sweep ->
            val down = sweep % 2 == 0
            val sequence = if (down) ranks.indices.toList() else ranks.indices.reversed()
            for (r in sequence) pull(ranks[r], down, ::gap)
        }
        // A cluster's box spans its members of every rank it covers, so a node of one of those
        // ranks can fall inside it: push such a node out past the nearer side, with its rank's
        // neighbours on that side.
        val nodes = ranks.flatten().filter { it.id != null }
        repeat(SWEEPS) {
            var moved = false
            for (cluster in nodes.flatMap { it.clusters }.distinct()) {
                val inside = nodes.filter { cluster in it.clusters }
                // Counts the walls from this cluster inward only; boxes enclosing it are not
                // counted.
                fun reach(v: Vertex, side: (Room) -> Float) = v.cross / 2f + v.clusters.drop(v.clusters.indexOf(cluster)).reach(room, side)
                val low = inside.minOf { it.pos - reach(it) { r -> r.crossLow } }
                val high = inside.maxOf { it.pos + reach(it) { r -> r.crossHigh } }
                val covered = inside.minOf { it.rank }..inside.maxOf { it.rank }
                // The clusters enclosing this one, taken from the first member's path.
                val outer = inside.first().clusters.let { it.subList(0, it.indexOf(cluster)) }
                for (rank in ranks) for ((i, v) in rank.withIndex()) {
                    if (v.id == null || v.rank !in covered || cluster in v.clusters) continue
                    // Only v's clusters below the part it shares with the enclosing path add
                    // walls.
                    val own = v.clusters.drop(v.clusters.zip(outer).takeWhile { it.first == it.second }.size)
                    val below = v.cross / 2f + spacing + own.reach(room) { it.crossLow }
                    val above = v.cross / 2f + spacing + own.reach(room) { it.crossHigh }
                    // v already clears the box on one side.
                    if (v.pos + above <= low || v.pos - below >= high) continue
                    moved = true
                    // Moves v out past the nearer side, then pushes its rank neighbours on that
                    // side along with it.
                    if (v.pos > (low + high) / 2f) {
                        v.pos = high + below
                        for (j in i + 1 until rank.size) rank[j].pos = max(rank[j].pos, rank[j - 1].pos + gap(rank[j - 1], rank[j]))
                    } else {
                        v.pos = low - above
                        for (j in i - 1 downTo 0) rank[j].pos = minOf(rank[j].pos, rank[j + 1].pos - gap(rank[j], rank[j + 1]))
                    }
                }
            }
            // Stops early once a round moves nothing.
            if (!moved) return
        }
    }

    /**
     * Moves each vertex of [rank] to the average of its neighbours above (or below, going up), never closer than the gaps
     * allow: vertices that want the same place are packed from the left and from the right, and the two averaged, so
     * they centre on it.
     */
    private fun pull(rank: List<Vertex>, down: Boolean, gap: (Vertex, Vertex) -> Float) {
        val desired = rank.map { v ->
            val neighbours = (if (down) v.up else v.down).ifEmpty { v.up + v.down }
            if (neighbours.isEmpty()) v.pos else neighbours.map { it.pos }.average().toFloat()
        }
        val left = desired.toMutableList()
        val right = desired.toMutableList()
        for (i in 1 until rank.size) left[i] = max(left[i], left[i - 1] + gap(rank[i - 1], rank[i]))
        for (i in rank.size - 2 downTo 0) {
            right[i] = minOf(right[i], right[i + 1] - gap(rank[i], rank[i + 1]))
        }
        // Example: two vertices both wanting 100 with a gap of 50 give left = 100, 150 and right =
        // 50, 100; averaged, they sit at 75 and 125, centred on 100.
        rank.forEachIndexed { i, v -> v.pos = (left[i] + right[i]) / 2f }
    }

    /** Where the line from the centre of [rect] towards [toward] leaves the rectangle. */
    private fun clip(rect: Rect, toward: Point): Point {
        val cx = (rect.left + rect.right) / 2f
        val cy = (rect.top + rect.bottom) / 2f
        val dx = toward.x - cx
        val dy = toward.y - cy
        // Points that coincide give back the centre instead of dividing by zero.
        if (abs(dx) < 0.001f && abs(dy) < 0.001f) return Point(cx, cy)
        val tx = if (abs(dx) < 0.001f) Float.MAX_VALUE else rect.size.width / 2f / abs(dx)
        val ty = if (abs(dy) < 0.001f) Float.MAX_VALUE else rect.size.height / 2f / abs(dy)
        // t never exceeds 1, so a target inside the box is returned as it is.
        val t = minOf(tx, ty, 1f)
        return Point(cx + dx * t, cy + dy * t)
    }

    /**
     * Two bend points per leg, halfway along the rank axis: read as a polyline the leg bends at
     * right angles, read as a spline they are the control points of one cubic.
     */
    private fun bentLegs(points: List<Point>, horizontal: Boolean): List<Point> =
        listOf(points.first()) + points.zipWithNext { a, b ->
            if (horizontal) {
                // Each leg adds three points, so the result is one start point followed by the
                // (control, control, end) triples RouteKind.Spline expects.
                val mid = (a.x + b.x) / 2f
                listOf(Point(mid, a.y), Point(mid, b.y), b)
            } else {
                val mid = (a.y + b.y) / 2f
                listOf(Point(a.x, mid), Point(b.x, mid), b)
            }
        }.flatten()

    /** A loop out of one side of the node and back in. */
    private fun selfLoop(rect: Rect, horizontal: Boolean): List<Point> {
        val cx = (rect.left + rect.right) / 2f
        val cy = (rect.top + rect.bottom) / 2f
        return if (horizontal) {
            // The loop is 20 wide and sticks out 20 past the side facing across the ranks, which
            // is below the box when horizontal and to its right otherwise.
            listOf(Point(cx - 10f, rect.bottom), Point(cx - 10f, rect.bottom + 20f), Point(cx + 10f, rect.bottom + 20f), Point(cx + 10f, rect.bottom))
        } else {
            listOf(Point(rect.right, cy - 10f), Point(rect.right + 20f, cy - 10f), Point(rect.right + 20f, cy + 10f), Point(rect.right, cy + 10f))
        }
    }
}
