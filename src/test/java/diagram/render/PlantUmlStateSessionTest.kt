/*
 * Streams PlantUML state diagrams through a session in pieces of 19 characters and checks labels,
 * skinparam fill and left-to-right order. It also checks that the concurrent regions of a
 * composite state stack inside it, with one horizontal separator between each pair. A separate
 * test pins how PlantUml.bodyKind tells state lines from component lines.
 */
package diagram.render

import app.diagram.headlessMeasurer
import draw.DrawCommand
import draw.PathSegment
import engine.DiagramEngine
import engine.PlantUml
import ir.NodeId
import ir.SourceLanguage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PlantUmlStateSessionTest {
    private fun render(source: String) =
        DiagramEngine.createSession(SourceLanguage.PlantUml, textMeasurer = headlessMeasurer()).run {
            source.chunked(19).forEach { appendText(it) }
            finish()
        }

    @Test
    fun streamedStateDiagramDrawsEveryLabel() {
        val final = render(
            """
            @startuml
            left to right direction
            skinparam stateBackgroundColor #FFEEAA
            [*] --> Idle
            state "Waiting" as Idle
            Idle : blinking
            Idle --> Check : key
            state Check <<choice>>
            Check --> Busy : valid
            state Busy {
              [*] --> Parse
              --
              [H] --> Log
            }
            state f <<fork>>
            state j <<join>>
            Busy --> f
            f --> A
            f --> j
            A --> j : done
            j --> [*]
            note right of Idle : waits here
            @enduml
            """.trimIndent() + "\n",
        )
        assertEquals(emptyList<Any>(), final.diagnostics)
        val texts = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().joinToString("|") { it.text }
        // "H" is the history pseudostate's text, and "A" is the plain state reached from the fork.
        listOf("Waiting", "blinking", "key", "valid", "Busy", "Parse", "Log", "H", "A", "done", "waits here").forEach {
            assertTrue(texts.contains(it), "$it missing from $texts")
        }
        assertTrue(final.drawCommands.filterIsInstance<DrawCommand.BoxElement>().any { it.color.argb == 0xFFFFEEAA.toInt() })
        val boxes = final.laidOut!!.nodeBoxes
        // The top-level initial pseudostate has the id "[*]start". With left to right direction it
        // must end before Idle starts.
        assertTrue(boxes.getValue(NodeId("[*]start")).right < boxes.getValue(NodeId("Idle")).left, "not left to right")
    }

    @Test
    fun startAndStateBodiesAreStateDiagramsBracketsStayComponents() {
        listOf("[*] --> A", "state X {", "[H] --> X").forEach { assertEquals(DiagramType.State, PlantUml.bodyKind(it), it) }
        // Bracketed names, with or without an arrow between them, stay component syntax. Only [*]
        // and [H] make a state diagram.
        listOf("[X]", "component C", "[X] --> [Y]").forEach { assertEquals(DiagramType.Component, PlantUml.bodyKind(it), it) }
        // A word that merely begins with "state" is not a state line.
        assertNull(PlantUml.bodyKind("statement"))
    }

    @Test
    fun regionsStackApartInsideTheirCompositeWithSeparatorsBetween() {
        // "--" and "||" both split C into regions, which gives three regions: {A1, A2}, {B1, B2}
        // and {D1}.
        val final = render("@startuml\nstate C {\n  [*] --> A1\n  A1 --> A2\n  --\n  B1 --> B2\n  ||\n  D1\n}\n@enduml\n")
        val boxes = final.laidOut!!.nodeBoxes
        val c = boxes.getValue(NodeId("C"))
        // Each region is laid out as a node box under a numbered id, counted from 1.
        val regions = (1..3).map { boxes.getValue(NodeId("__plantuml_state_region__#$it")) }
        // The nested initial pseudostate is keyed under its composite, as "C/[*]start".
        val held = listOf(listOf("C/[*]start", "A1", "A2"), listOf("B1", "B2"), listOf("D1"))
        regions.forEachIndexed { i, r ->
            assertTrue(r.left >= c.left && r.right <= c.right && r.top >= c.top && r.bottom <= c.bottom, "region $i outside C")
            held[i].map { boxes.getValue(NodeId(it)) }.forEach { s -> assertTrue(s.top >= r.top && s.bottom <= r.bottom, "$s outside region $i") }
        }
        // A separator is found as a path of exactly two points at one y that spans more than 40
        // units, and its y is kept.
        val separators = final.drawCommands.filterIsInstance<DrawCommand.PathElement>().mapNotNull { cmd ->
            val (from, to) = cmd.path.segments.map { (it as? PathSegment.MoveTo)?.point ?: (it as? PathSegment.LineTo)?.point }
            from?.y?.takeIf { cmd.path.segments.size == 2 && to?.y == from.y && to.x - from.x > 40f }
        }
        // Each separator lies halfway across the gap between adjacent regions. For example, a
        // region bottom of 100 and a next top of 120 give y = 110. Drawing order must match region
        // order.
        assertEquals(listOf(0, 1).map { (regions[it].bottom + regions[it + 1].top) / 2f }, separators)
        assertTrue(regions[0].bottom < regions[1].top && regions[1].bottom < regions[2].top)
    }
}
