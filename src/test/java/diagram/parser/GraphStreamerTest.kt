/*
 * Tests GraphStreamer on Mermaid erDiagram lines, each fed as a Token with its 1-based line number
 * plus a Newline, then reads its model snapshot and diagnostics.
 */
package diagram.parser

import batch.BatchItem
import ir.Diagnostic
import ir.NodeId
import ir.NodeLabel
import ir.Rgb
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GraphStreamerTest {
    private fun parse(vararg lines: String): GraphStreamer {
        val parser = GraphStreamer()
        lines.forEachIndexed { i, line -> parser.acceptLine(listOf(BatchItem.Token(line, i + 1), BatchItem.Newline)) }
        return parser
    }

    @Test
    fun readsEveryCardinalityBothLinesAndAliases() {
        val model = parse(
            "erDiagram",
            "A |o--o| B : one",
            "B ||..|| C[\"Sea\"] : \"two words\"",
            "C }o--o{ D : x",
            "D }|..|{ A : y",
            "P[\"Person\"]",
        ).snapshot()
        // An edge label is its cardinality marker, a space and the relation text with any quotes
        // stripped.
        assertEquals(
            listOf("|o--o| one", "||..|| two words", "}o--o{ x", "}|..|{ y"),
            model.edges.map { (it.label as NodeLabel.TextLabel).text },
        )
        // The .. lines get the dash pattern 5 and 4, and the -- lines get none.
        assertEquals(listOf(null, listOf(5f, 4f), null, listOf(5f, 4f)), model.edges.map { it.style.dash })
        // C["Sea"] shows the bracketed name, and P["Person"] on its own line still makes a node.
        assertEquals(listOf("A", "B", "Sea", "D", "Person"), model.nodes.map { it.label.text() })
    }

    @Test
    fun blockAttributesCarryTypeKeysAndStayWithTheirEntity() {
        val parser = parse(
            "erDiagram",
            "%% a comment",
            "CAR {",
            "  string vin PK, FK \"the plate\"",
            "  int year",
            "  what is this",
            "}",
            "style CAR fill:#ff0000,stroke-width:3px",
            "CAR }o-- OWNER",
        )
        val model = parser.snapshot()
        // Each attribute line becomes a child node CAR.<name> labelled "name: type". The quoted
        // comment stays out of the label, and the key flags lose their space.
        val vin = model.nodes.single { it.id == NodeId("CAR.vin") }
        assertEquals(NodeLabel.TextLabel("vin: string"), vin.label)
        assertEquals("attribute", vin.attributes["mermaid.er.kind"])
        assertEquals("PK,FK", vin.attributes["mermaid.er.attribute.flags"])
        assertEquals(listOf("CAR" to "CAR.vin", "CAR" to "CAR.year"), model.edges.filter { it.label == null }.map { it.from.value to it.to.value })
        val car = model.nodes.first()
        assertEquals(Rgb(0xFFFF0000.toInt()), car.style.fill)
        assertEquals(3f, car.style.strokeWidth)
        assertEquals(listOf(6, 9), parser.diagnosticsSnapshot().map(Diagnostic::line))
    }
}
