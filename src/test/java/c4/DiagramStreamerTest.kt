/*
 * Streams C4 source lines into DiagramStreamer, one token and a newline per line. It then checks
 * the snapshot's boundaries, nodes, relations, style overrides, links, the lines reported as
 * diagnostics, and the legend that SHOW_LEGEND produces.
 */
package c4

import batch.BatchItem
import ir.ArrowKind
import ir.NodeId
import ir.NodeLabel
import ir.NodeShape
import ir.Rgb
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DiagramStreamerTest {
    @Test
    fun readsMacrosNestingRelationsNamedArgumentsAndStylesWhileBadLinesBecomeDiagnostics() {
        val parser = DiagramStreamer()
        // Each token carries its 1-based position in this list as its line number. That is what
        // the diagnostics assertion below refers to.
        listOf(
            "C4Component", "%% parts", "Boundary(b, \"Outer\", \"Company\") {", "System_Boundary(s, \"Inner\")", "{",
            "Component(c, \"Parser\", \"Kotlin\", \"Reads, then splits\", \$link=\"https://c\")", "}",
            "PersonDb(p, \"P\")", "}", "Person_Ext(u, \$label=\"User\", \$descr=\"Types\")", "SystemQueue(q, \"Q\", \"\")",
            "Rel(u, c, \"Uses\", \"HTTPS\")", "BiRel(c, q, \"Syncs\")", "Rel_Back(q, u, \"Tells\")", "Rel_U(c, q, \"Up\")",
            "Rel_Left(q, c, \"Left\", \$link=\"https://r\")", "Rel(u, nobody, \"x\")", "}", "Widget(w)", "Person(x, \"unclosed)",
            "UpdateElementStyle(c, \$bgColor=\"#112233\", \$fontColor=\"white\")", "UpdateRelStyle(c, q, \"red\", \"#0000FF\", \"5\", \$offsetY=\"-7\")",
            "UpdateRelStyle(q, q, \"red\")", "UpdateElementStyle(q, \"nocolour\")", "System(y, \"Y\") {",
        ).forEachIndexed { i, line -> parser.acceptLine(listOf(BatchItem.Token(line, i + 1), BatchItem.Newline)) }
        val model = parser.snapshot()

        val outer = model.clusters.single()
        // A boundary label is "__type:" plus its type, then the name. Boundary takes the type from
        // its third argument, and System_Boundary uses the macro name.
        assertEquals(NodeLabel.TextLabel("__type:Company\nOuter"), outer.label)
        assertEquals(NodeLabel.TextLabel("__type:System_Boundary\nInner"), outer.children.single().label)
        assertEquals(listOf(NodeId("c")), outer.children.single().nodeIds)
        assertEquals(emptyList<NodeId>(), outer.nodeIds)
        // The nodes come in declaration order: c, u, q.
        val (c, u, q) = model.nodes
        // The technology is wrapped in brackets. The comma inside the quoted description stays
        // part of the text.
        assertEquals(NodeLabel.TextLabel("Parser\n[Kotlin]\nReads, then splits"), c.label)
        assertEquals(listOf(NodeShape.Component, NodeShape.Person, NodeShape.ShapeRect), listOf(c.shape, u.shape, q.shape))
        // The named $label and $descr arguments form the label, and the _Ext suffix sets the
        // external attribute.
        assertEquals(listOf("User\nTypes", "true", "SystemQueue"), listOf(u.label!!.text(), u.attributes["mermaid.c4.external"], q.attributes["mermaid.c4.kind"]))
        assertEquals(listOf(Rgb(0xFF112233.toInt()), Rgb(0xFFFFFFFF.toInt())), listOf(c.style.fill, c.style.textColor))
        assertEquals(listOf(ArrowKind.END, ArrowKind.BOTH, ArrowKind.START, ArrowKind.END, ArrowKind.END), model.edges.map { it.arrow })
        // Only the directional forms set anchors: Rel_U gives T to B and Rel_Left gives L to R.
        assertEquals(listOf(null to null, null to null, null to null, "T" to "B", "L" to "R"), model.edges.map { it.fromAnchor to it.toAnchor })
        assertEquals("Uses\n[HTTPS]", model.edges[0].label!!.text())
        // UpdateRelStyle(c, q) reaches edges 1 (c to q) and 3 (also c to q). Edge 2 runs q to u
        // and is untouched.
        assertEquals(listOf(null, Rgb(0xFF0000FF.toInt()), null, Rgb(0xFF0000FF.toInt())), model.edges.take(4).map { it.style.stroke })
        // Style overrides are keyed by edge index and combine the width "5", $offsetY "-7" and the
        // colour "red".
        assertEquals(mapOf(1 to ThemeStyle(5f, -7f, Rgb(0xFFFF0000.toInt())), 3 to ThemeStyle(5f, -7f, Rgb(0xFFFF0000.toInt()))), parser.edgeStyles())
        // Only edge 4 carries a $link, so it is the only one in the map.
        assertEquals(mapOf(4 to "https://r"), parser.edgeLinks())
        assertEquals(mapOf(NodeId("c") to "https://c"), parser.nodeLinks())
        assertEquals(listOf(8, 17, 18, 19, 20, 23, 24, 25), parser.diagnosticsSnapshot().map { it.line })
        assertEquals(emptyList<LegendItem>(), parser.legendItems())
        parser.acceptLine(listOf(BatchItem.Token("SHOW_LEGEND()", 26)))
        // The legend lists each element kind used and then the relationship entry. It was empty
        // until SHOW_LEGEND arrived, even without a trailing Newline.
        assertEquals(listOf("Component", "Person_Ext", "SystemQueue", "relationship"), parser.legendItems().map { it.kind })
    }
}
