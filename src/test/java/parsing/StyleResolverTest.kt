/*
 * Exercises StyleResolver on PlantUML component and deployment lines. Each line goes through
 * parse, and finish(true) is called once before the diagram is read. The tests cover ports under
 * their host, notes with placement and an edge to their target, nested containers labelled with
 * kind and title, arrow heads and dashes, skinparam and style settings kept as config attributes,
 * deployment shapes, and diagnostics for unread lines. Attributes carry the plantuml.component.
 * prefix, or plantuml.deployment. for a resolver built with "deployment".
 */
package parsing

import ir.ArrowKind
import ir.NodeId
import ir.NodeLabel
import ir.NodeShape
import ir.PortDirection
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class StyleResolverTest {
    private fun parse(vararg lines: String) = StyleResolver().apply {
        lines.forEach { parse(it) }
        finish(true)
    }

    /**
     * Reads a component-prefixed attribute of the single node with the given id.
     */
    private fun StyleResolver.attr(id: String, key: String) =
        diagram().nodes.single { it.id == NodeId(id) }.attributes["plantuml.component.$key"]

    @Test
    fun readsPortsOnTheirHostAndNotesWithTheirPlacement() {
        val parser = parse(
            "component api {",
            "  port p",
            "  portin i",
            "  portout o",
            "}",
            "note top of api : first\\nsecond",
            "note as floating",
            "note left of [api]",
            "  two lines",
            "  of text",
            "end note",
        )
        // port, portin and portout all give kind port with host api, and only the last two set a
        // direction.
        assertEquals(listOf("port", "port", "port"), listOf("p", "i", "o").map { parser.attr(it, "kind") })
        assertEquals(listOf("api", "api", "api"), listOf("p", "i", "o").map { parser.attr(it, "portHost") })
        assertEquals(listOf(null, "in", "out"), listOf("p", "i", "o").map { parser.attr(it, "portDir") })
        // Note nodes are found by the __note_ part of their id.
        val notes = parser.diagram().nodes.filter { it.id.value.contains("__note_") }
        assertEquals(listOf("top", "left"), notes.map { it.attributes["plantuml.component.note.placement"] })
        assertEquals(listOf(NodeLabel.TextLabel("first\nsecond"), NodeLabel.TextLabel("two lines\nof text")), notes.map { it.label })
        // Each note gets one edge from the note to api, in note order.
        assertEquals(notes.map { it.id to NodeId("api") }, parser.diagram().edges.map { it.from to it.to })
        // api, having a body, becomes the cluster api__cluster.
        assertEquals(listOf("api__cluster"), parser.diagram().clusters.map { it.id.value })
        // "note as floating" adds only a diagnostic and no note, so two notes remain.
        assertEquals(listOf(7), parser.diagnosticsSnapshot().map { it.line })
    }

    @Test
    fun nestsContainersWithKindAndTitleLabels() {
        val model = parse(
            "package \"Back End\" as be {",
            "  node Server {",
            "    [Api]",
            "  }",
            "  [Db]",
            "}",
            "left to right direction",
        ).diagram()
        val be = model.clusters.single()
        // A container label is its kind, a newline, and its title. The alias be becomes the
        // cluster, which directly holds only Db.
        assertEquals(NodeLabel.TextLabel("package\nBack End"), be.label)
        assertEquals(listOf(NodeId("Db")), be.nodeIds)
        assertEquals(NodeLabel.TextLabel("node\nServer"), be.children.single().label)
        assertEquals(listOf(NodeId("Api")), be.children.single().nodeIds)
        // Api, the first node, records the container it sits in.
        assertEquals("Server", model.nodes.first().attributes["plantuml.component.parent"])
        // A direction line after the blocks still sets the model's direction.
        assertEquals(PortDirection.LeftToRight, model.config.direction)
    }

    @Test
    fun readsArrowDirectionsLabelsAndDashes() {
        val model = parse(
            "[A] --> [B] : calls",
            "A <-- C",
            "A <..> D",
            "A - E",
            "() I -down-> A",
        ).diagram()
        // --> gives END, <-- START, <..> BOTH and a single dash NONE, while -down-> gives END with
        // the direction word inside.
        assertEquals(
            listOf(ArrowKind.END, ArrowKind.START, ArrowKind.BOTH, ArrowKind.NONE, ArrowKind.END),
            model.edges.map { it.arrow },
        )
        assertEquals(NodeLabel.TextLabel("calls"), model.edges.first().label)
        // Only the dotted <..> has a dash pattern.
        assertEquals(listOf(false, false, true, false, false), model.edges.map { it.style.dash != null })
        assertEquals("interface", model.nodes.single { it.id == NodeId("I") }.attributes["plantuml.component.kind"])
        // A link with no text after a colon has a null label.
        assertNull(model.edges[1].label)
    }

    @Test
    fun setsStyleAttributesAndTurnsBadLinesIntoDiagnostics() {
        val parser = parse(
            "skinparam component {",
            "  BackgroundColor #112233",
            "  FontSize 15",
            "}",
            "skinparam ArrowColor red",
            "<style>",
            "queue {",
            "  LineColor blue",
            "}",
            "</style>",
            "this is not a component line",
            "}",
        )
        val attributes = parser.diagram().config.attributes
        // BackgroundColor inside a component skinparam block maps to that element's fill.
        assertEquals("#112233", attributes["plantuml.component.style.component.fill"])
        assertEquals("15", attributes[StyleResolver.fontSizeKey("component")])
        // ArrowColor maps to the edge colour, and LineColor in a <style> block maps to the
        // element's stroke.
        assertEquals("red", attributes["plantuml.component.style.edge.color"])
        assertEquals("blue", attributes["plantuml.component.style.queue.stroke"])
        // The plain-text line and the stray closing brace are rejected.
        assertEquals(listOf(11, 12), parser.diagnosticsSnapshot().map { it.line })
    }

    @Test
    fun deploymentKeysShapesBodylessContainersNotesAndBadLines() {
        // Built for deployment, so attributes take the plantuml.deployment. prefix.
        val parser = StyleResolver("deployment").apply {
            listOf(
                "actor User", "artifact app", "storage disk", "cloud Net", "folder Docs", "node Backup",
                "node web {", "  database Db", "}", "note right of Db : kept", "skinparam nodeFontSize 9", "User -> ?",
            ).forEach { parse(it) }
            finish(true)
        }
        val model = parser.diagram()
        val kinds = model.nodes.associate { it.id.value to it.attributes["plantuml.deployment.kind"] }
        // node Backup has no body and stays a node with kind node. Only web, which has braces,
        // becomes a cluster.
        assertEquals("node", kinds["Backup"])
        assertEquals("note", kinds.getValue(model.nodes.last().id.value))
        // Shapes in declaration order are actor rect, artifact document, storage cylinder, cloud,
        // folder, node rect and database cylinder, with web skipped as a cluster.
        assertEquals(
            listOf(NodeShape.ShapeRect, NodeShape.Document, NodeShape.Cylinder, NodeShape.Cloud, NodeShape.Folder, NodeShape.ShapeRect, NodeShape.Cylinder),
            model.nodes.take(7).map { it.shape },
        )
        assertEquals(NodeLabel.TextLabel("node\nweb"), model.clusters.single().label)
        // skinparam nodeFontSize 9 is stored under node's font size key for deployment.
        assertEquals("9", model.config.attributes[StyleResolver.fontSizeKey("node", "deployment")])
        // Only User -> ? is rejected.
        assertEquals(listOf(12), parser.diagnosticsSnapshot().map { it.line })
    }
}
