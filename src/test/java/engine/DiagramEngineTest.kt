/*
 * Exercises the diagram engine's streaming session, its language detection and its choice of
 * PlantUML diagram kind. A session made with a headless measurer takes text in chunks. Each append
 * returns a snapshot whose seq rises by one, and the snapshot flow holds the latest one. finish
 * adds one more, final snapshot, and close makes further appends throw. detect is checked on
 * comment lines, blank lines, start directives and plain text. PlantUml.startDirective and
 * bodyKind pick a type from the directive name or from a body line.
 */
package engine

import app.diagram.headlessMeasurer
import app.diagram.resolveLanguageHint
import config.RenderConfig
import diagram.render.DiagramType
import ir.SourceLanguage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DiagramEngineTest {
    @Test
    fun sessionGivesRisingSeqAndAFinalSnapshotAndRefusesTextAfterClose() {
        // headlessMeasurer measures text without a display, so the session can lay out in a plain
        // JVM run.
        val session = DiagramEngine.createSession(SourceLanguage.Mermaid, RenderConfig.default(), textMeasurer = headlessMeasurer())
        val first = session.appendText("flowchart LR\n")
        val second = session.appendText("  A --> B\n")
        // Seq counts from 1 per append, so two chunks give 1 and then 2.
        assertEquals(listOf(1L, 2L), listOf(first.seq, second.seq))
        // The flow's current value follows the latest append and stays non-final until finish.
        assertEquals(2L, session.snapshotFlow().value.seq)
        assertFalse(session.snapshotFlow().value.isFinal)

        // finish takes the next seq, 3 here, marks the snapshot final and leaves that same
        // snapshot as the flow's value.
        val last = session.finish()
        assertTrue(last.isFinal)
        assertEquals(3L, last.seq)
        assertEquals(last, session.snapshotFlow().value)

        session.close()
        // Once closed, the session refuses more text with IllegalStateException rather than
        // ignoring it.
        assertThrows<IllegalStateException> { session.appendText("B --> C\n") }
    }

    @Test
    fun detectTellsMermaidFromPlantUmlFromUnknown() {
        // A leading %% comment and a blank line are skipped before the graph TD header is
        // recognised.
        assertEquals(SourceLanguage.Mermaid, DiagramEngine.detect("%% a comment\n\ngraph TD\nA-->B").language)
        assertEquals(SourceLanguage.Mermaid, DiagramEngine.detect("stateDiagram-v2\n").language)
        // A leading ' comment is skipped for PlantUML too, and any @start directive counts,
        // including @startmindmap.
        assertEquals(SourceLanguage.PlantUml, DiagramEngine.detect("' note\n@startuml\n[A] --> [B]\n@enduml").language)
        assertEquals(SourceLanguage.PlantUml, DiagramEngine.detect("@startmindmap\n* root").language)
        // Text with no known header, including empty text, gives a null language, while
        // resolveLanguageHint maps such text to SourceLanguage.Unknown.
        assertNull(DiagramEngine.detect("hello world").language)
        assertNull(DiagramEngine.detect("").language)
        assertEquals(SourceLanguage.Unknown, resolveLanguageHint("not a diagram"))
    }

    @Test
    fun plantUmlKindComesFromTheDirectiveOrTheFirstTellingBodyLine() {
        // A specific directive such as mindmap fixes both the kind and its matching closing
        // directive.
        assertEquals(DiagramType.Mindmap, PlantUml.startDirective("mindmap", null)?.kind)
        assertEquals("@endmindmap", PlantUml.startDirective("mindmap", null)?.closingDirective)
        // The generic uml directive gives null on its own, but takes the kind that bodyKind reads
        // from a body line.
        assertNull(PlantUml.startDirective("uml", null))
        assertEquals(DiagramType.Component, PlantUml.startDirective("uml", PlantUml.bodyKind("[Api] --> [Db]"))?.kind)
        // Each list holds lines that bodyKind maps to one type, and the line is the assertion
        // message so a failure names it.
        listOf("component X", "() I", "portin p", "database D", "[A] --> [B]").forEach {
            assertEquals(DiagramType.Component, PlantUml.bodyKind(it), it)
        }
        listOf("actor User", "artifact app.war", "node N", "cloud \"The Net\" as net").forEach {
            assertEquals(DiagramType.Deployment, PlantUml.bodyKind(it), it)
        }
        // Class covers the class, abstract and enum keywords and the relation arrows with <|, |>,
        // * and o ends on either side.
        listOf("class A", "abstract B", "enum E {", "A <|-- B", "B ..|> A", "A *-- B", "A o-- B", "A --o B").forEach {
            assertEquals(DiagramType.Class, PlantUml.bodyKind(it), it)
        }
        // Styling, direction, interface, package, namespace, a braced node and a bracketless arrow
        // are not telling lines, so bodyKind returns null for them. A bare "node N" gives
        // Deployment, but "node N {" gives null.
        listOf(
            "skinparam componentBackgroundColor red", "<style>", "left to right direction",
            "interface I", "package P {", "node N {", "namespace n {", "A --> other",
        ).forEach {
            assertNull(PlantUml.bodyKind(it), it)
        }
    }
}
