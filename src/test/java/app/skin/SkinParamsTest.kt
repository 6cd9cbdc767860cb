/*
 * Feeds object-diagram source lines into SkinParams one at a time. It then checks the resulting
 * model's nodes, clusters, edges and style attributes, and the diagnostics for lines that could
 * not be read.
 */
package app.skin

import ir.ArrowKind
import ir.NodeId
import ir.NodeLabel
import ir.PortDirection
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SkinParamsTest {
    /**
     * Every line goes through textBlock, then booleanBlock(true) is called once after the last
     * line, before any model or diagnostics are read.
     */
    private fun parse(vararg lines: String) = SkinParams().apply {
        lines.forEach { textBlock(it) }
        booleanBlock(true)
    }

    /**
     * single throws unless exactly one node has the id. The value comes from the node's attributes
     * under the plantuml.object. prefix.
     */
    private fun SkinParams.attr(id: String, key: String) =
        model().nodes.single { it.id == NodeId(id) }.attributes["plantuml.object.$key"]

    @Test
    fun readsCardsWithTheirMembersAndNesting() {
        val parser = parse(
            "package Shop {", "namespace Core.Api {", "object \"Order #1\" as o {", "id = 1", "}", "}", "}",
            "map M {", "a => 1", "b=>2", "}",
            "json J {", "\"x\": {", "\"y\": 2", "}", "}",
            "o : total = 3", "left to right direction",
        )
        val model = parser.model()
        // The keyword that opened each block is kept as the node's kind.
        assertEquals(listOf("object", "map", "json"), listOf("o", "M", "J").map { parser.attr(it, "kind") })
        assertEquals(NodeLabel.TextLabel("Order #1"), model.nodes.first().label)
        // Members from the block and from the later "o : total = 3" line are joined by newlines in
        // that order. "b=>2" comes out as "b => 2", and json keeps its nested braces line by line.
        assertEquals(listOf("id = 1\ntotal = 3", "a => 1\nb => 2", "\"x\": {\n\"y\": 2\n}"), listOf("o", "M", "J").map { parser.attr(it, "members") })
        val shop = model.clusters.single()
        // A cluster label is the keyword and the name on two lines. The namespace nests inside the
        // package, and o belongs to the innermost cluster.
        assertEquals(NodeLabel.TextLabel("package\nShop"), shop.label)
        assertEquals(NodeLabel.TextLabel("namespace\nCore.Api"), shop.children.single().label)
        assertEquals(listOf(NodeId("o")), shop.children.single().nodeIds)
        assertEquals(PortDirection.LeftToRight, model.config.direction)
        assertEquals(emptyList<Any>(), parser.diagnostics())
    }

    @Test
    fun readsLinksAndNotes() {
        val parser = parse(
            "object A", "A --> B : owns", "A <-- B", "A <--> B", "A -- B", "A ..> B", "A .. B",
            "note right of A : one", "note top of B", "two", "end note", "note \"free\" as N", "N .. A",
        )
        val edges = parser.model().edges
        // There are nine edges: six links in source order, then the two note links, then "N .. A".
        assertEquals(
            listOf(ArrowKind.END, ArrowKind.START, ArrowKind.BOTH, ArrowKind.NONE, ArrowKind.END, ArrowKind.NONE, ArrowKind.NONE, ArrowKind.NONE, ArrowKind.NONE),
            edges.map { it.arrow },
        )
        // The four solid links have no dash. The dotted links and every note link are dashed.
        assertEquals(listOf(false, false, false, false, true, true, true, true, true), edges.map { it.style.dash != null })
        assertEquals(NodeLabel.TextLabel("owns"), edges[0].label)
        // Unnamed notes are numbered from 1 in order of appearance. A note named "as N" becomes
        // __note_N.
        assertEquals(listOf("A", "B"), listOf("__note_1", "__note_2").map { parser.attr(it, "note.target") })
        assertEquals(listOf("right", "top"), listOf("__note_1", "__note_2").map { parser.attr(it, "note.placement") })
        assertEquals(NodeId("__note_N"), edges.last().from)
        // B exists only because a link names it. Notes follow the declared and linked objects.
        assertEquals(listOf("A", "B", "__note_1", "__note_2", "__note_N"), parser.model().nodes.map { it.id.value })
    }

    @Test
    fun readsStyleKeysAndReportsLinesItCannotRead() {
        val parser = parse(
            "skinparam objectBackgroundColor #FFEEAA", "skinparam note {", "FontSize 14", "}", "skinparam ArrowColor red",
            "<style>", "objectDiagram {", "map {", "LineColor blue", "}", "}", "</style>",
            "what is this", "map M {", "no arrow here", "}", "object O {",
        )
        val attributes = parser.model().config.attributes
        // A one-line skinparam maps to the object fill style key.
        assertEquals("#FFEEAA", attributes["plantuml.object.style.object.fill"])
        // The block form of skinparam stores its key under fontSizeKey for that element.
        assertEquals("14", attributes[SkinParams.fontSizeKey("note")])
        assertEquals("red", attributes["plantuml.object.style.edge.color"])
        // A nested <style> rule sets the map stroke key.
        assertEquals("blue", attributes["plantuml.object.style.map.stroke"])
        assertEquals(listOf(13, 15, 17), parser.diagnostics().map { it.line })
    }
}
