/*
 * Feeds single lines to StyleDirectiveHandler, which returns true when it has taken a line.
 * `<style>` blocks go whole to the backend, or to the plain list when there is no backend.
 * Skinparams go through a per-type filter: accepted ones reach the backend, while a rejected one
 * adds a warning change and has its block skipped. With no backend, whole skinparam blocks are
 * collected in handler.settings.
 */
package diagram.render

import app.diagram.headlessMeasurer
import batch.Change
import config.RenderConfig
import ir.Diagnostic
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import parsing.StyleResolver

class StyleDirectiveHandlerTest {
    /**
     * Only skinparams whose scope is in StyleResolver.SCOPES pass the filter for component
     * diagrams.
     */
    private val handler = StyleDirectiveHandler(BlockLineCollector(), SkinparamFilter(mapOf(DiagramType.Component to StyleResolver.SCOPES)))
    private val backend = ComponentDiagramLayout(headlessMeasurer(), RenderConfig.default())
    private val changes = mutableListOf<Change>()
    /**
     * One shared warning instance lets the tests compare the collected changes by equality.
     */
    private val warning = Change.DiagnosticAdded(Diagnostic("rejected"))

    private fun handle(line: String, backend: StructElementFactory? = this.backend, plain: MutableList<String> = mutableListOf()) =
        handler.handleLine(line, DiagramType.Component, backend, plain, changes) { warning }

    @Test
    fun styleBlocksGoWholeToTheBackendOrToPlainLines() {
        assertTrue(handle("<style>"))
        assertTrue(handle("component {"))
        assertTrue(handle("}"))
        assertTrue(handle("</style>"))
        assertFalse(handle("[A] --> [B]"))
        val plain = mutableListOf<String>()
        // Without a backend, every style line is still consumed and copied unchanged to plain,
        // tags included.
        listOf("<style>", "x {", "}", "</style>").forEach { assertTrue(handle(it, null, plain)) }
        assertEquals(listOf("<style>", "x {", "}", "</style>"), plain)
    }

    @Test
    fun acceptedSkinparamsReachTheBackendAndRejectedOnesWarnAndSkipTheirBlock() {
        assertTrue(handle("skinparam componentBackgroundColor #ABCDEF"))
        // A sequence skinparam has no place in a component diagram, so it is consumed but adds
        // exactly one warning.
        assertTrue(handle("skinparam sequenceArrowColor red"))
        assertEquals(listOf(warning), changes)
        assertTrue(handle("skinparam usecase {"))
        assertTrue(handle("BackgroundColor red"))
        // A rejected skinparam block adds one warning on its opening line, and its body and
        // closing brace are swallowed silently. That is why only 2 changes are recorded.
        assertTrue(handle("}"))
        // Once the block has closed, ordinary diagram lines are no longer taken.
        assertFalse(handle("[A]"))
        assertEquals(2, changes.size)
        // Without a backend a skinparam block is collected, body and all.
        assertTrue(handle("skinparam component {", null))
        assertTrue(handle("FontSize 14", null))
        assertTrue(handle("}", null))
        assertEquals(listOf("skinparam component {", "FontSize 14", "}"), handler.settings.lines)
    }
}
