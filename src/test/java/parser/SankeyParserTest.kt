/*
 * Exercises SankeyParser on comma-separated rows after a sankey-beta header, covering quoted
 * fields, node order and diagnostics for bad rows.
 */
package parser

import batch.BatchItem
import ir.NodeId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SankeyParserTest {
    private fun parse(vararg lines: String) = SankeyParser().apply {
        lines.forEachIndexed { index, line -> append(listOf(BatchItem.Token(line, index + 1), BatchItem.Newline)) }
    }

    @Test
    fun quotedFieldsHoldCommasAndQuotesAndNodesKeepFirstAppearance() {
        // Blank lines before the header are allowed. Fields are trimmed, and a doubled quote
        // inside quotes gives one quote, so the second field is A, "x". B leads the node list
        // because it appears first.
        val parser = parse("", "sankey-beta", "", " B , \"A, \"\"x\"\"\" , 2.5", "A,B,1", "C,B,0")
        val ir = parser.snapshot()
        assertEquals(listOf("B", "A, \"x\"", "A", "C"), ir.nodes.map { it.label.text() })
        assertEquals(NodeId("A, \"x\""), ir.links.first().target)
        assertEquals(2.5, ir.links.first().value)
        // A zero value, as in C,B,0, gives no diagnostic.
        assertEquals(emptyList<Any>(), parser.diagnosticsSnapshot())
    }

    @Test
    fun badRowsCyclesAndAMissingHeaderBecomeDiagnostics() {
        val parser = parse("A,B,1", "sankey-beta", "A,B", "A,B,-1", "A,B,\"1", "A,B,3", "B,C,1", "C,A,1", "C,C,1")
        // Rejected rows are the one before the header, a two-field row, a negative value, an
        // unclosed quote, C,A closing the cycle A, B, C, and the self-loop C,C. Only A,B,3 and
        // B,C,1 remain as links.
        assertEquals(listOf(1, 3, 4, 5, 8, 9), parser.diagnosticsSnapshot().map { it.line })
        assertEquals(2, parser.snapshot().links.size)
    }
}
