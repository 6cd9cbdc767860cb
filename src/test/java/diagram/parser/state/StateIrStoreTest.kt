/*
 * Tests StateIrStore on PlantUML state text. The parse helper passes each trimmed line to
 * createTextBlock and calls createBooleanBlock(true) before any snapshot is read. The cases cover
 * composite states split into regions, scoped pseudo-states, notes in three placements, skinparam
 * and style settings, and recovery from a bad line and unclosed blocks.
 */
package diagram.parser.state

import ir.NodeId
import ir.NotePlacement
import ir.PortDirection
import ir.StateKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StateIrStoreTest {
    private fun parse(source: String) = StateIrStore().apply {
        source.trimIndent().lines().forEach { createTextBlock(it) }
        createBooleanBlock(true)
    }

    @Test
    fun regionsHistoryPseudoStatesAndNotesByPlacement() {
        val store = parse(
            """
            state "Long name" as L : first
            L : second
            state C {
              [*] --> A
              --
              [H*] --> B
              B -up-> [*] : out
            }
            state ch <<choice>>
            state fo <<fork>>
            state jo <<join>>
            [H] -> L
            note left of L : l
            note top of C
              two
              lines
            end note
            note bottom of A : b\nc
            """,
        )
        val ir = store.snapshot()
        val byId = ir.states.associateBy { it.id }
        // The alias's display name, its inline description and the later "L :" line are joined
        // with newlines.
        assertEquals("Long name\nfirst\nsecond", byId.getValue("L").label)
        val regions = listOf("__plantuml_state_region__#1", "__plantuml_state_region__#2")
        // The -- separator splits C into two synthetic region children, and each region holds its
        // own part of the body.
        assertEquals(regions.map(::NodeId), byId.getValue("C").children)
        assertEquals(listOf("C/[*]start", "A").map(::NodeId), byId.getValue(regions[0]).children)
        // Pseudo-states inside C get ids scoped by their parent, and the end state in region 2
        // also carries the region number. The top-level [H] keeps its plain id.
        assertEquals(listOf("C/[H*]", "B", "C/2/[*]end").map(::NodeId), byId.getValue(regions[1]).children)
        assertEquals(
            listOf(StateKind.DEEP_HISTORY, StateKind.FINAL, StateKind.CHOICE, StateKind.FORK, StateKind.JOIN, StateKind.HISTORY),
            listOf("C/[H*]", "C/2/[*]end", "ch", "fo", "jo", "[H]").map { byId.getValue(it).kind },
        )
        assertEquals(listOf("out"), ir.transitions.mapNotNull { it.label?.text() })
        // A one-line note's \n escape and a note ... end note block both end up as multi-line
        // text.
        assertEquals(
            listOf(Triple("L", NotePlacement.LEFT, "l"), Triple("C", NotePlacement.TOP, "two\nlines"), Triple("A", NotePlacement.BOTTOM, "b\nc")),
            ir.notes.map { Triple(it.target, it.placement, it.label.text()) },
        )
        assertEquals(emptyList<Any>(), store.diagnosticsSnapshot())
    }

    @Test
    fun skinparamsAndStyleRulesFillTheRendererKeysDirectionTurns() {
        val ir = parse(
            """
            left to right direction
            skinparam stateBackgroundColor #FFEEAA
            skinparam ArrowColor red
            skinparam note {
              FontSize 14
            }
            <style>
            stateDiagram {
              state {
                LineColor: blue;
              }
            }
            </style>
            """,
        ).snapshot()
        assertEquals(PortDirection.LeftToRight, ir.settings.direction)
        // Comparing the whole map shows that these four keys are all that the skinparams and the
        // style block produce.
        assertEquals(
            mapOf(
                "plantuml.state.style.state.fill" to "#FFEEAA",
                "plantuml.state.style.edge.color" to "red",
                "plantuml.state.style.note.fontSize" to "14",
                "plantuml.state.style.state.stroke" to "blue",
            ),
            ir.settings.skinParams,
        )
    }

    @Test
    fun aBadLineAndAnUnclosedBlockBecomeDiagnosticsTheRestStays() {
        val store = parse("A --> B\nthis is no state\nstate C {\n  note right of C\n  open")
        assertEquals(listOf(2, 5, 5), store.diagnosticsSnapshot().map { it.line })
        assertEquals(listOf("A", "B", "C"), store.snapshot().states.map { it.id })
        assertEquals("open", store.snapshot().notes.single().label.text())
    }
}
