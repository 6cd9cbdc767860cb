/*
 * Checks ClassLayouter on a small class model: Circle inheriting from Shape, Car linked to Driver,
 * Wheel and Engine by three relation kinds, a note on Car, a free note, and a Vehicles namespace
 * holding Car and Wheel. Namespace frames appear among cluster boxes as ns#name and notes as
 * note#index, next to node boxes, bounds and edge routes. The first two tests check box sizes
 * against measured text, overlap, frame containment, note placement and where routes start and
 * end. The third uses PlantUML mode with nested namespaces and notes placed on a named side.
 */
package layouter

import app.diagram.headlessMeasurer
import draw.Font
import draw.Point
import draw.Rect
import ir.ClassIR
import ir.ClassMember
import ir.ClassNamespace
import ir.ClassNode
import ir.ClassNote
import ir.ClassRelation
import ir.NodeId
import ir.NodeLabel
import ir.RelationKind
import ir.Side
import ir.Visibility
import options.LayoutOptions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.abs

class ClassLayouterTest {
    private val measurer = headlessMeasurer()
    private fun id(name: String) = NodeId(name)
    /**
     * Only Shape gets these members, so its box is the one whose size depends on measured rows.
     */
    private val members = listOf(
        ClassMember(Visibility.Public, false, "aRatherLongAttributeName", type = "String"),
        ClassMember(Visibility.Private, true, "run", isStatic = true),
    )
    private val ir = ClassIR(
        nodes = listOf("Shape", "Circle", "Driver", "Car", "Wheel", "Engine").map { ClassNode(id(it), it, members = if (it == "Shape") members else emptyList()) },
        relations = listOf(
            ClassRelation(RelationKind.Inheritance, id("Circle"), id("Shape")),
            ClassRelation(RelationKind.Association, id("Driver"), id("Car")),
            ClassRelation(RelationKind.Composition, id("Wheel"), id("Car")),
            ClassRelation(RelationKind.Dependency, id("Car"), id("Engine")),
        ),
        notes = listOf(ClassNote(NodeLabel.TextLabel("by the car"), id("Car")), ClassNote(NodeLabel.TextLabel("free"))),
        namespaces = listOf(ClassNamespace("Vehicles", listOf(id("Car"), id("Wheel")))),
    )
    /**
     * Laid out once with default options and shared by the first two tests.
     */
    private val laidOut = ClassLayouter(measurer).layout(null, ir, LayoutOptions())

    private fun overlaps(a: Rect, b: Rect) = a.left < b.right && b.left < a.right && a.top < b.bottom && b.top < a.bottom
    private fun contains(outer: Rect, inner: Rect) =
        outer.left <= inner.left && outer.top <= inner.top && outer.right >= inner.right && outer.bottom >= inner.bottom

    @Test
    fun boxesFitTheirRowsAndNeitherOverlapNorCrossFrames() {
        val shape = laidOut.nodeBoxes.getValue(id("Shape"))
        val rows = listOf("+aRatherLongAttributeName : String", "+run()$").map { measurer.measure(it, Font("sans-serif", 11f)) }
        val header = measurer.measure("Shape", Font("sans-serif", 13f)).height + 8f
        // These are lower bounds: the 13-pt name plus 8, a 2 gap, every 11-pt row and 6 more in
        // height, and the widest row plus 12 in width, so extra padding still passes.
        assertTrue(shape.size.height >= header + 2f + rows.sumOf { it.height.toDouble() } + 6f)
        assertTrue(shape.size.width >= rows.maxOf { it.width } + 12f)
        // Circle inherits from Shape, so the parent must rank wholly above the child.
        assertTrue(shape.bottom < laidOut.nodeBoxes.getValue(id("Circle")).top, "the parent ranks above")

        val frame = laidOut.clusterBoxes.getValue(id("ns#Vehicles"))
        // Notes are checked together with class boxes, and the frame is left out because it must
        // contain Car and Wheel.
        val boxes = laidOut.nodeBoxes + laidOut.clusterBoxes.filterKeys { it.value.startsWith("note#") }
        val list = boxes.values.toList()
        list.forEachIndexed { i, a -> list.drop(i + 1).forEach { b -> assertTrue(!overlaps(a, b), "$a and $b overlap") } }
        boxes.forEach { (key, box) ->
            // The note of Car may sit inside the frame that holds Car, but crosses no frame.
            when (key) {
                id("Car"), id("Wheel") -> assertTrue(contains(frame, box))
                id("note#0") -> assertTrue(contains(frame, box) || !overlaps(frame, box), "$key crosses the frame")
                else -> assertTrue(!overlaps(frame, box), "$key in the frame")
            }
            assertTrue(contains(laidOut.bounds, box))
        }
    }

    @Test
    fun notesSitBesideTheirClassAndRoutesFollowTheRelations() {
        val note = laidOut.clusterBoxes.getValue(id("note#0"))
        // The gap is the largest of the four signed separations, so a box 10 to the right of
        // another gives 10, and overlapping boxes give a negative value.
        val gap = { a: Rect, b: Rect -> maxOf(a.left - b.right, b.left - a.right, a.top - b.bottom, b.top - a.bottom) }
        val car = laidOut.nodeBoxes.getValue(id("Car"))
        // The note counts as beside Car when it is within 13 of Car or of the Vehicles frame that
        // holds Car.
        assertTrue(minOf(gap(note, car), gap(note, laidOut.clusterBoxes.getValue(id("ns#Vehicles")))) <= 13f, "$note by $car")
        // A note with no class still gets a box.
        assertTrue(id("note#1") in laidOut.clusterBoxes)

        // Routes come out in relation order with the same from and to ids.
        assertEquals(ir.relations.map { it.from to it.to }, laidOut.edgeLayouts.map { it.from to it.to })
        // A point is on the border when it is within 1 of some side and inside the box grown by 1
        // on every side.
        val onBorder = { p: Point, r: Rect ->
            (abs(p.x - r.left) < 1f || abs(p.x - r.right) < 1f || abs(p.y - r.top) < 1f || abs(p.y - r.bottom) < 1f) &&
                p.x in r.left - 1f..r.right + 1f && p.y in r.top - 1f..r.bottom + 1f
        }
        ir.relations.zip(laidOut.edgeLayouts).forEach { (relation, route) ->
            assertTrue(route.points.size == 2 || (route.points.size - 1) % 3 == 0)
            assertTrue(onBorder(route.points.first(), laidOut.nodeBoxes.getValue(relation.from)), "$relation starts on its from border")
            assertTrue(onBorder(route.points.last(), laidOut.nodeBoxes.getValue(relation.to)), "$relation ends on its to border")
        }
    }

    @Test
    fun nestedFramesHoldTheirInnerFramesAndNotesTakeTheirNamedSide() {
        val nested = ClassIR(
            nodes = listOf("A", "B", "C").map { ClassNode(id(it), it) },
            relations = listOf(ClassRelation(RelationKind.Association, id("A"), id("C"))),
            notes = listOf(ClassNote(NodeLabel.TextLabel("l"), id("C"), Side.LEFT), ClassNote(NodeLabel.TextLabel("t"), id("A"), Side.TOP)),
            namespaces = listOf(ClassNamespace("outer", listOf(id("B")), listOf(ClassNamespace("inner", listOf(id("A")))))),
        )
        // The second argument switches the layouter to PlantUML mode.
        val laid = ClassLayouter(measurer, plantUml = true).layout(null, nested, LayoutOptions())
        val outer = laid.clusterBoxes.getValue(id("ns#outer"))
        val inner = laid.clusterBoxes.getValue(id("ns#inner"))
        assertTrue(contains(outer, inner) && contains(inner, laid.nodeBoxes.getValue(id("A"))) && contains(outer, laid.nodeBoxes.getValue(id("B"))))
        // Frames are listed outer before inner.
        assertEquals(listOf("ns#outer", "ns#inner"), laid.clusterBoxes.keys.map { it.value }.take(2), "outer frame drawn first")
        // The bounds reach at least 10 above the outer frame to make room for the frame's name
        // chip.
        assertTrue(laid.bounds.top <= outer.top - 10f, "the name chip is out of ${laid.bounds}")
        val c = laid.nodeBoxes.getValue(id("C"))
        // A LEFT note must end at or before C's left edge, and a TOP note must end above A and
        // still lie within the bounds.
        assertTrue(laid.clusterBoxes.getValue(id("note#0")).right <= c.left, "note left of C")
        val a = laid.nodeBoxes.getValue(id("A"))
        val top = laid.clusterBoxes.getValue(id("note#1"))
        assertTrue(top.bottom <= a.top && contains(laid.bounds, top), "note above A: $top")
    }
}
