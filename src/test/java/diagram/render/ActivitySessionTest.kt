/*
 * Covers PlantUML activity diagrams in two ways. render streams source into a session in
 * 19-character chunks and inspects the drawing and layout, while ActivityHolder is fed single
 * lines and its IR is compared directly. In the IR, lanes, colours, edge labels, goto labels and
 * links to stops appear as NoteActivity markers whose text starts with a __plantuml_...__::
 * prefix, built here by marker.
 */
package diagram.render

import app.diagram.headlessMeasurer
import draw.DrawCommand
import diagram.state.ActivityHolder
import engine.DiagramEngine
import engine.PlantUml
import ir.Activity
import ir.NodeId
import ir.NodeLabel.TextLabel
import ir.SourceLanguage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ActivitySessionTest {
    private fun render(source: String) =
        DiagramEngine.createSession(SourceLanguage.PlantUml, textMeasurer = headlessMeasurer()).run {
            source.chunked(19).forEach { appendText(it) }
            finish()
        }

    @Test
    fun streamedActivityDiagramDrawsEveryLabelAndLane() {
        val final = render(SAMPLE)
        val texts = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().map { it.text }
        listOf(
            "take order", "in stock?", "reserve", "can order?", "order parts", "refuse", "checked daily",
            "items left?", "pick item", "pack", "more boxes?", "invoice", "ship it", "send", "deliver", "Sales", "Stock",
        ).forEach { assertTrue(it in texts, "$it missing from $texts") }
        assertEquals(emptyList<Any>(), final.diagnostics)
        // The activityDiamondBackgroundColor value is looked for among ArrowElement colours, not
        // box colours.
        val fills = final.drawCommands.filterIsInstance<DrawCommand.ArrowElement>().map { it.color.argb }
        assertTrue(0xFFFFEEAA.toInt() in fills, "skinparam colour not used")
        val stock = final.laidOut!!.clusterBoxes.getValue(NodeId("lane_Stock"))
        // The final stop, after the switch to the Stock lane, must start within Stock's horizontal
        // span.
        assertTrue(final.laidOut!!.nodeBoxes.getValue(NodeId("stop#17")).left in stock.left..stock.right, "the stop lies away from the last lane")
    }

    private fun marker(text: String) = Activity.NoteActivity(TextLabel(text))

    @Test
    fun lanesHoldTheirMembersAndDoNotOverlap() {
        val final = render("@startuml\n|A|\nstart\n:a;\n|B|\n:b;\n|A|\n:c;\nstop\n@enduml\n")
        val lanes = final.laidOut!!.clusterBoxes
        val a = lanes.getValue(NodeId("lane_A"))
        val b = lanes.getValue(NodeId("lane_B"))
        // Lane A is left and then re-entered after B. Its box must still gather a and c, b must
        // sit only in B, and the two boxes must not overlap.
        assertTrue(a.right < b.left || b.right < a.left, "lanes overlap: $a $b")
        val at = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().associate { it.text to it.position }
        fun inside(lane: draw.Rect, text: String) = at.getValue(text).let { it.x in lane.left..lane.right && it.y in lane.top..lane.bottom }
        assertTrue(inside(a, "a") && inside(a, "c") && inside(b, "b") && !inside(a, "b"))
    }

    @Test
    fun anEmptyThenBranchStillLeavesTheDecision() {
        val final = render("@startuml\nif (a) then\nelse\n:x;\nendif\n:y;\n@enduml\n")
        // The empty then branch must not cost the decision its edges: it must lead to both action
        // nodes, the else action and the one after endif.
        val out = final.laidOut!!.edgeLayouts.filter { it.from == NodeId("if#0") }.map { it.to }
        assertEquals(setOf(NodeId("action#1"), NodeId("action#2")), out.toSet())
    }

    @Test
    fun parserNestsBranchesLoopsAndForksAndWritesMarkersAndStyles() {
        val holder = ActivityHolder()
        listOf(
            "skinparam activityBarColor red", "skinparam activity {", "FontSize 15", "}", "|#pink|Lane|", "' a comment",
            "if (a) then (yes)", ":x;", "elseif (b)", "#red:multi", "line;", "else", "stop", "endif",
            "repeat", "-> back;", "label top", ":r;", "repeat while (again?)", "fork", "goto top", "fork again", "end fork",
            "note left", "one", "end note", "bogus line", "while (w)",
        ).forEach { holder.createTextBlock(it) }
        holder.createBooleanBlock(true)
        val ir = holder.snapshot()
        // An elseif nests as a ConditionalActivity, and #red before an action becomes a style
        // marker ahead of it. The repeat condition carries a __plantuml_repeat__ prefix, and ->
        // back and label top become markers. goto top in the first fork branch becomes an
        // edge-target marker, and the second branch stays empty. The note text becomes a plain
        // marker, and the unclosed while still yields an empty loop.
        assertEquals(
            listOf(
                marker("__plantuml_swimlane__::Lane|||#pink"),
                Activity.ConditionalActivity(
                    TextLabel("a"), listOf(Activity.ActionActivity(TextLabel("x"))),
                    listOf(Activity.ConditionalActivity(TextLabel("b"), listOf(marker("__plantuml_action_style__::#red"), Activity.ActionActivity(TextLabel("multi\nline"))), emptyList())),
                ),
                Activity.LoopActivity(
                    TextLabel("__plantuml_repeat__::again?"),
                    listOf(marker("__plantuml_edge_label__::back"), marker("__plantuml_node_ref__::top"), Activity.ActionActivity(TextLabel("r"))),
                ),
                Activity.BranchActivity(listOf(listOf(marker("__plantuml_edge_target__::top")), emptyList())),
                marker("one"),
                Activity.LoopActivity(TextLabel("w"), emptyList()),
            ),
            ir.activities,
        )
        // A flat skinparam and one inside a skinparam block map to separate style attributes, and
        // the stop line sets hasStop.
        assertEquals("red", ir.source.attributes["plantuml.activity.style.bar.fill"])
        assertEquals("15", ir.source.attributes["plantuml.activity.style.action.fontSize"])
        assertEquals("true", ir.source.attributes["plantuml.activity.hasStop"])
        assertEquals(listOf(27, 28), holder.diagnosticsSnapshot().map { it.line })
    }

    @Test
    fun aStopInABranchLinksItsLastNodeToTheStop() {
        val holder = ActivityHolder()
        listOf("if (a) then", ":x;", "stop", "endif").forEach { holder.createTextBlock(it) }
        // No createBooleanBlock call is made here. In the then branch the node-ref marker for
        // stop#0 comes before x, and the edge-stop link to it comes after x.
        val branch = (holder.snapshot().activities.single() as Activity.ConditionalActivity).thenBranch
        assertEquals(
            listOf(marker("__plantuml_node_ref__::stop#0"), Activity.ActionActivity(TextLabel("x")), marker("__plantuml_edge_stop__::stop#0")),
            branch,
        )
    }

    @Test
    fun aBranchThatStopsLinksOnlyToTheStop() {
        val final = render("@startuml\nif (a) then\n:x;\nelse\n:y;\nstop\nendif\n:z;\nstop\n@enduml\n")
        val out = final.laidOut!!.edgeLayouts.filter { it.from == NodeId("action#2") }.map { it.to }
        // y's branch ends in stop, so its only outgoing edge goes to a stop and not on to z.
        assertEquals(listOf(NodeId("stop#4")), out)
    }

    @Test
    fun aLabelledBarTakesTheBarFontColour() {
        val final = render("@startuml\nskinparam activityBarFontColor #112233\nstart\n=== B1 ===\n:a;\nstop\n@enduml\n")
        assertEquals(0xFF112233.toInt(), final.drawCommands.filterIsInstance<DrawCommand.TextElement>().single { it.text == "B1" }.color.argb)
    }

    @Test
    fun bodyKindTellsActivityLines() {
        listOf("start", "stop", ":act;", "#red:act;", "|Lane|", "if (x) then", "while (y)", "repeat", "fork").forEach {
            // Note, title and comment lines give null rather than Activity.
            assertEquals(DiagramType.Activity, PlantUml.bodyKind(it), it)
        }
        listOf("note right: n", "title T", "' comment").forEach { assertNull(PlantUml.bodyKind(it), it) }
    }

    companion object {
        /**
         * Uses lanes with and without colour, if/elseif/else with a stop in else, a note, while,
         * repeat, fork, an edge label and a final stop.
         */
        val SAMPLE = """
            @startuml
            skinparam activityDiamondBackgroundColor #FFEEAA
            |Sales|
            start
            :take order;
            if (in stock?) then (yes)
              :reserve;
            elseif (can order?) then (yes)
              :order parts;
            else (no)
              #pink:refuse;
              stop
            endif
            |#lightblue|Stock|
            note right: checked daily
            while (items left?)
              :pick item;
            endwhile
            repeat
              :pack;
            repeat while (more boxes?)
            fork
              :invoice;
            fork again
              :send;
            end fork
            -> ship it;
            :deliver;
            stop
            @enduml
        """.trimIndent() + "\n"
    }
}
