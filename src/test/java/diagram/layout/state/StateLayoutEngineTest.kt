/*
 * Parses state diagrams with StateProvider and lays them out with StateLayoutEngine using the
 * headless measurer. The tests check composite containment, that boxes do not overlap, the shapes
 * and endpoints of routes, where notes sit, and that ranks follow the direction.
 */
package diagram.layout.state

import app.diagram.headlessMeasurer
import batch.BatchItem
import draw.Rect
import ir.NodeId
import layout.RouteKind
import options.LayoutOptions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import state.StateProvider

class StateLayoutEngineTest {
    private fun layout(source: String) = StateProvider().run {
        source.trimIndent().lines().forEach { applyBatch(listOf(BatchItem.Token(it, 0), BatchItem.Newline)) }
        val ir = snapshot()
        ir to StateLayoutEngine(headlessMeasurer()).layout(null, ir, LayoutOptions(direction = ir.settings.direction))
    }

    /**
     * holds is inclusive containment. meets is strict overlap, so boxes that only touch do not
     * meet.
     */
    private fun Rect.holds(o: Rect) = left <= o.left && top <= o.top && right >= o.right && bottom >= o.bottom
    private fun Rect.meets(o: Rect) = left < o.right && o.left < right && top < o.bottom && o.top < bottom

    @Test
    fun compositesHoldChildrenBoxesApartRoutesInOrderNotesBeside() {
        val (ir, laid) = layout(
            """
            stateDiagram
              [*] --> Idle
              Idle --> Work : go
              state Work {
                [*] --> Step
                Step --> Step
              }
              Work --> Idle
              Step --> Done
              note left of Idle : resting
              note right of Step : busy
            """,
        )
        val boxes = laid.nodeBoxes
        val work = boxes.getValue(NodeId("Work"))
        // The composite's own start pseudo-state uses an id scoped to its parent, "Work/[*]start".
        assertTrue(work.holds(boxes.getValue(NodeId("Step"))) && work.holds(boxes.getValue(NodeId("Work/[*]start"))))
        val all = boxes.entries.toList() + laid.clusterBoxes.entries
        // Node and cluster boxes are checked together. Any two must either stay apart or nest.
        for (a in all) for (b in all) if (a != b) {
            assertTrue(!a.value.meets(b.value) || a.value.holds(b.value) || b.value.holds(a.value), "${a.key} overlaps ${b.key}")
        }
        // There is one edge layout per transition, in the same order, including the Step self-loop
        // and Step to Done, which leaves the composite.
        assertEquals(ir.transitions.map { NodeId(it.from) to NodeId(it.to) }, laid.edgeLayouts.map { it.from to it.to })
        laid.edgeLayouts.forEach { edge ->
            val n = edge.points.size
            // A spline is a start point plus three points per cubic segment, so it has at least 4
            // points and (n - 1) is divisible by 3. Any other route is a single straight line of
            // two points.
            assertTrue(if (edge.kind == RouteKind.Spline) n >= 4 && (n - 1) % 3 == 0 else n == 2, "$edge")
            val to = boxes.getValue(edge.to)
            val end = edge.points.last()
            // The nearest side of the target must lie within half a unit of the route's last
            // point, so the route ends on that box's border.
            assertTrue(minOf(end.x - to.left, to.right - end.x, end.y - to.top, to.bottom - end.y) in -0.5f..0.5f, "$edge ends off ${edge.to}")
        }
        val idle = boxes.getValue(NodeId("Idle"))
        // Notes sit in clusterBoxes with ids numbered in declaration order.
        val resting = laid.clusterBoxes.getValue(NodeId("note#0"))
        val busy = laid.clusterBoxes.getValue(NodeId("note#1"))
        // The left note lies wholly left of Idle and overlaps it vertically.
        assertTrue(resting.right <= idle.left && resting.bottom > idle.top && resting.top < idle.bottom)
        assertTrue(busy.left >= boxes.getValue(NodeId("Step")).right)
        assertTrue(laid.bounds.holds(work) && laid.bounds.holds(resting))
    }

    @Test
    fun ranksFollowTheDirection() {
        val (_, laid) = layout("stateDiagram\n  direction LR\n  A --> B\n  B --> C")
        val x = listOf("A", "B", "C").map { laid.nodeBoxes.getValue(NodeId(it)) }
        // With LR, each rank lies strictly to the right of the previous one.
        assertTrue(x[0].right < x[1].left && x[1].right < x[2].left, "$x")
    }
}
