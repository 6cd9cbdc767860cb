/*
 * Checks the engine from LayoutEngineFactory on six nodes whose edge e to a closes the cycle a, b,
 * d, e. Cluster g holds b and d, and its nested cluster h holds c under a title wider than c. One
 * test checks that ranks follow each of the four directions. The other measures cluster titles
 * with GroupLayout and passes them to the engine through the layout options. It then runs
 * GroupLayout over the result and checks that node boxes never overlap, each cluster holds its
 * members and no other node, h widens to fit its title, and every edge gets a route.
 */
package layoutengines

import app.diagram.headlessMeasurer
import app.graph.render.GroupLayout
import draw.Font
import draw.Rect
import draw.Size
import ir.Cluster
import ir.DiagramModel
import ir.Edge
import ir.GraphConfig
import ir.Node
import ir.NodeId
import ir.NodeLabel
import ir.PortDirection
import options.LayoutOptions
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LayoutEngineFactoryTest {
    private fun id(name: String) = NodeId(name)

    private val model = DiagramModel(
        nodes = listOf("a", "b", "c", "d", "e", "f").map { Node(id(it)) },
        edges = listOf("a" to "b", "a" to "c", "b" to "d", "c" to "d", "d" to "e", "a" to "f", "e" to "a")
            .map { (from, to) -> Edge(id(from), id(to)) },
        clusters = listOf(Cluster(id("g"), NodeLabel.TextLabel("g"), listOf(id("b"), id("d")), listOf(Cluster(id("h"), NodeLabel.TextLabel("A title a good deal wider than the node it holds, so it wraps"), listOf(id("c")))))),
        config = GraphConfig(),
    )
    /**
     * The engine takes a default node size of 80 by 40 and a per-node size function, which here
     * gives c 160 by 60 and every other node 0 by 0.
     */
    private val engine = LayoutEngineFactory.create(Size(80f, 40f)) { if (it == id("c")) Size(160f, 60f) else Size(0f, 0f) }

    private fun layoutIn(direction: PortDirection) = engine.layout(null, model, LayoutOptions(direction = direction))

    /**
     * The comparisons are strict, so boxes that only share an edge do not count as overlapping.
     */
    private fun overlaps(a: Rect, b: Rect) = a.left < b.right && b.left < a.right && a.top < b.bottom && b.top < a.bottom

    @Test
    fun rankOrderFollowsTheDirection() {
        val centre = { r: Rect -> (r.left + r.right) / 2f to (r.top + r.bottom) / 2f }
        // Each direction maps to a test of whether box a comes before box b along its axis, for
        // example TopToBottom needs a smaller centre y.
        mapOf(PortDirection.TopToBottom to { a: Rect, b: Rect -> centre(a).second < centre(b).second },
            PortDirection.BottomToTop to { a: Rect, b: Rect -> centre(a).second > centre(b).second },
            PortDirection.LeftToRight to { a: Rect, b: Rect -> centre(a).first < centre(b).first },
            PortDirection.RightToLeft to { a: Rect, b: Rect -> centre(a).first > centre(b).first },
        ).forEach { (direction, before) ->
            val boxes = layoutIn(direction).nodeBoxes
            // a, b, d and e lie on one chain, so each must precede the next in every direction
            // even though e to a closes a cycle.
            listOf("a" to "b", "b" to "d", "d" to "e").forEach { (from, to) ->
                assertTrue(before(boxes.getValue(id(from)), boxes.getValue(id(to))), "$direction: $from before $to")
            }
        }
    }

    /** Cluster boxes come from GroupLayout, which the layout leaves room for: a wide title widens its box. */
    @Test
    fun nodeBoxesNeverOverlapAndClusterBoxesHoldTheirMembersAndNoOtherNode() {
        val measurer = headlessMeasurer()
        val font = Font("sans-serif", 12f, 600)
        listOf(PortDirection.TopToBottom, PortDirection.BottomToTop, PortDirection.LeftToRight, PortDirection.RightToLeft).forEach { direction ->
            val titles = GroupLayout.titleSizes(model, measurer, font)
            val laidOut = GroupLayout.layout(model, engine.layout(null, model, LayoutOptions(direction = direction, clusterTitles = titles)), measurer, font)
            val boxes = laidOut.nodeBoxes.values.toList()
            // All six nodes get a box, including those inside clusters.
            assertTrue(boxes.size == 6)
            boxes.forEachIndexed { i, a -> boxes.drop(i + 1).forEach { b -> assertTrue(!overlaps(a, b), "$direction: $a and $b overlap") } }
            val contains = { outer: Rect, inner: Rect -> outer.left <= inner.left && outer.top <= inner.top && outer.right >= inner.right && outer.bottom >= inner.bottom }
            val outer = laidOut.clusterBoxes.getValue(id("g"))
            val inner = laidOut.clusterBoxes.getValue(id("h"))
            listOf("b", "d").forEach { assertTrue(contains(outer, laidOut.nodeBoxes.getValue(id(it)))) }
            assertTrue(contains(inner, laidOut.nodeBoxes.getValue(id("c"))))
            assertTrue(contains(outer, inner))
            // h must be at least its title's width plus 24 wide, so the title widens the box.
            assertTrue(inner.size.width >= titles.getValue(id("h")).width + 24f)
            // Nodes outside g must stay out of its box, and b and d must stay out of h even though
            // they share h's parent g.
            listOf("a", "e", "f").forEach { assertTrue(!overlaps(outer, laidOut.nodeBoxes.getValue(id(it))), "$direction: $it in g") }
            listOf("b", "d").forEach { assertTrue(!overlaps(inner, laidOut.nodeBoxes.getValue(id(it))), "$direction: $it in h") }
            assertTrue(contains(laidOut.bounds, outer))
            // All seven model edges get a route of at least two points, the e to a back edge
            // included.
            assertTrue(laidOut.edgeLayouts.size == 7 && laidOut.edgeLayouts.all { it.points.size >= 2 })
        }
    }
}
