/*
 * Checks that ThemeSource reads ArchiMate-style input into a graph model: element layers and
 * stereotypes as node attributes, Rel_ macros and plain arrows as edges, nested rectangles as
 * clusters, the layout direction and diagnostics. parse feeds every line to textBlock and ends
 * with booleanBlock(true); relationKinds is read from the parser beside the model.
 */
package theme

import ir.ArrowKind
import ir.NodeId
import ir.NodeLabel
import ir.PortDirection
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ThemeSourceTest {
    private fun parse(vararg lines: String) = ThemeSource().apply {
        lines.forEach { textBlock(it) }
        booleanBlock(true)
    }

    @Test
    fun readsLayersStereotypesRelationKindsByEdgeAndNestedGroupings() {
        val parser = parse(
            "!include <archimate/Archimate>",
            "left to right direction",
            "<style>",
            "element { BackgroundColor red }",
            "</style>",
            "rectangle \"Back Office\" as office {",
            "  archimate #Business \"Claim\\nHandling\" as handle <<business-process>>",
            "  rectangle Core {",
            "    archimate #Technology Server",
            "  }",
            "}",
            "' a comment",
            "Rel_Composition(handle, Server)",
            "Rel_Realization_Up(Server, app, \"runs\")",
            "handle ..> app : asks",
            "handle - Server",
            "Rel_Assignment(office, handle)",
            "this is not archimate",
        )
        val model = parser.model()
        val handle = model.nodes.single { it.id == NodeId("handle") }
        // The escaped \n inside the quoted label becomes a real newline.
        assertEquals(NodeLabel.TextLabel("Claim\nHandling"), handle.label)
        assertEquals("Business", handle.attributes["plantuml.archimate.elementType"])
        assertEquals("business-process", handle.attributes["plantuml.archimate.stereotype"])
        assertEquals("Technology", model.nodes.single { it.id == NodeId("Server") }.attributes["plantuml.archimate.elementType"])
        // Only archimate elements and relation endpoints become nodes, in first-seen order;
        // rectangles become clusters, so app exists only through the relations.
        assertEquals(listOf("handle", "Server", "app"), model.nodes.map { it.id.value })
        // relationKinds runs parallel to edges, naming the Rel_ macro and leaving an empty string
        // for arrow syntax.
        assertEquals(listOf("composition", "realization", "", "", "assignment"), parser.relationKinds())
        assertEquals(
            listOf(ArrowKind.NONE, ArrowKind.END, ArrowKind.END, ArrowKind.NONE, ArrowKind.END),
            model.edges.map { it.arrow },
        )
        // Realization and ..> are dashed, while composition and - have no arrowhead.
        assertEquals(listOf(false, true, true, false, false), model.edges.map { it.style.dash != null })
        assertEquals(NodeLabel.TextLabel("runs"), model.edges[1].label)
        val office = model.clusters.single()
        // A cluster label joins the keyword and display name with a newline, and office keeps only
        // handle because Server sits in the nested Core.
        assertEquals(NodeLabel.TextLabel("rectangle\nBack Office"), office.label)
        assertEquals(listOf(NodeId("handle")), office.nodeIds)
        assertEquals(listOf(NodeId("Server")), office.children.single().nodeIds)
        assertEquals(PortDirection.LeftToRight, model.config.direction)
        // Only the final unrecognised line is reported; the include, style block and comment are
        // accepted.
        assertEquals(listOf(18), parser.diagnosticsSnapshot().map { it.line })
    }
}
