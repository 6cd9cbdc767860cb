/*
 * Checks that StateProvider builds the state IR from stateDiagram text: scoped start and end
 * pseudo-states, composite nesting, names, descriptions, choice, fork and join stereotypes, notes,
 * transition labels, style overrides and diagnostics. The parse helper sends each line as a Token
 * numbered from 1 followed by a Newline, so a diagnostic's line matches the line's position once
 * trimIndent has dropped the leading blank line.
 */
package state

import batch.BatchItem
import ir.NodeId
import ir.NodeLabel
import ir.NotePlacement
import ir.PortDirection
import ir.StateKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StateProviderTest {
    private fun parse(source: String) = StateProvider().apply {
        source.trimIndent().lines().forEachIndexed { i, line -> applyBatch(listOf(BatchItem.Token(line, i + 1), BatchItem.Newline)) }
    }

    @Test
    fun startAndEndBelongToTheirScopeAndCompositesNest() {
        val ir = parse(
            """
            stateDiagram-v2
              direction LR
              [*] --> Outer
              state Outer {
                [*] --> Inner
                state Inner {
                  a --> [*]
                }
              }
              Outer --> [*]
            """,
        ).snapshot()
        // Each [*] gets an id per scope and role: top-level ones are [*]start and [*]end, nested
        // ones are prefixed with the enclosing composite's id and a slash.
        val kinds = ir.states.associate { it.id to it.kind }
        assertEquals(StateKind.INITIAL, kinds["[*]start"])
        assertEquals(StateKind.FINAL, kinds["[*]end"])
        assertEquals(StateKind.INITIAL, kinds["Outer/[*]start"])
        assertEquals(StateKind.FINAL, kinds["Inner/[*]end"])
        // A state declared with a body becomes COMPOSITE.
        assertEquals(StateKind.COMPOSITE, kinds["Inner"])
        val children = ir.states.associate { it.id to it.children }
        // Children keep declaration order, and the end node reached from a sits inside Inner
        // rather than at the top level.
        assertEquals(listOf("Outer/[*]start", "Inner").map(::NodeId), children["Outer"])
        assertEquals(listOf("a", "Inner/[*]end").map(::NodeId), children["Inner"])
        assertEquals(PortDirection.LeftToRight, ir.settings.direction)
    }

    @Test
    fun namesDescriptionsPseudoStatesNotesAndLabels() {
        val ir = parse(
            """
            stateDiagram
              state "Waiting for input" as wait
              wait : polls the queue
              state c <<choice>>
              state f <<fork>>
              state j <<join>>
              wait --> c : tick
              note left of wait : one line
              note right of c
                first
                second
              end note
            """,
        ).snapshot()
        val wait = ir.states.first { it.id == "wait" }
        // The quoted name goes to name and the text after wait : goes to label.
        assertEquals("Waiting for input" to "polls the queue", wait.name to wait.label)
        // States are listed in declaration order, so dropping wait leaves c, f and j.
        assertEquals(listOf(StateKind.CHOICE, StateKind.FORK, StateKind.JOIN), ir.states.drop(1).map { it.kind })
        assertEquals(NodeLabel.TextLabel("tick"), ir.transitions.single().label)
        // A multi-line note body is joined with newlines up to end note.
        assertEquals(listOf("one line" to NotePlacement.LEFT, "first\nsecond" to NotePlacement.RIGHT), ir.notes.map { it.label.text() to it.placement })
    }

    @Test
    fun stylesGoToTheOverridesAndABadLineBecomesADiagnostic() {
        val parser = parse(
            """
            stateDiagram
              classDef hot fill:#ff0000
              a:::hot --> b
              class b,c hot
              style a stroke:#00ff00
              a --> --> b
              c
            """,
        )
        assertEquals(listOf("a", "b", "c"), parser.snapshot().states.map { it.id })
        // Assignments from :::hot and from class b,c hot are gathered per state on styles, which
        // is read apart from the snapshot.
        assertEquals(mapOf(NodeId("a") to listOf("hot"), NodeId("b") to listOf("hot"), NodeId("c") to listOf("hot")), parser.styles.classAssignments)
        assertEquals(0xFF00FF00.toInt(), parser.styles.idStyles.getValue(NodeId("a")).stroke!!.argb)
        // Only the doubled arrow, sixth after trimming, is reported.
        assertEquals(listOf(6), parser.diagnosticsSnapshot().map { it.line })
    }
}
