/*
 * Exercises IrAccumulator on architecture-beta lines: groups nested with "in", services with an
 * icon and label, junctions, and edges with side anchors and arrow heads. The last six lines each
 * contain an error and add only a diagnostic.
 */
package parser

import batch.BatchItem
import ir.ArrowKind
import ir.NodeId
import ir.NodeLabel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class IrAccumulatorTest {
    @Test
    fun readsGroupsServicesJunctionsAndEdgesWhileBadLinesBecomeDiagnostics() {
        val parser = IrAccumulator()
        listOf(
            "architecture-beta", "%% parts", "group outer(cloud)[Outer]", "group inner[Inner] in outer",
            "service a(logos:aws-lambda)[A] in inner", "service b[B]", "junction j in outer", "junction k",
            "a:R -- L:b", "a:B --> T:j", "b:T <-- B:k", "j{group}:L <--> R:b",
            "service c in nowhere", "a:X -- L:b", "a:R -- L:zz", "widget w", "a:R ->> L:b", "a:R -- L:b{group}",
        ).forEachIndexed { i, line -> parser.acceptLine(listOf(BatchItem.Token(line, i + 1), BatchItem.Newline)) }
        val model = parser.snapshot()

        val outer = model.clusters.single()
        // A group's icon is folded into its label as an __icon: line before the title.
        assertEquals(NodeLabel.TextLabel("__icon:cloud\nOuter"), outer.label)
        // outer directly holds only j, while a sits in the nested inner.
        assertEquals(listOf(NodeId("j")), outer.nodeIds)
        assertEquals(NodeLabel.TextLabel("Inner"), outer.children.single().label)
        assertEquals(listOf(NodeId("a")), outer.children.single().nodeIds)
        // Services carry their icon attribute and junctions a kind of junction, while b, with no
        // icon, has neither.
        assertEquals(
            listOf("a" to "logos:aws-lambda", "b" to null, "j" to "junction", "k" to "junction"),
            model.nodes.map { it.id.value to (it.attributes["mermaid.architecture.icon"] ?: it.attributes["mermaid.architecture.kind"]) },
        )
        assertEquals(listOf(ArrowKind.NONE, ArrowKind.END, ArrowKind.START, ArrowKind.BOTH), model.edges.map { it.arrow })
        // An anchor is NODE@ and a side, or GROUP@, the group and a side when the endpoint is
        // marked {group}, so j{group} anchors on outer, the group holding j.
        assertEquals(
            listOf("NODE@R" to "NODE@L", "NODE@B" to "NODE@T", "NODE@T" to "NODE@B", "GROUP@outer@L" to "NODE@R"),
            model.edges.map { it.fromAnchor to it.toAnchor },
        )
        // The rejected lines are an unknown group, side X, unknown node zz, the keyword widget,
        // the ->> arrow and {group} on b, which sits in no group.
        assertEquals(listOf(13, 14, 15, 16, 17, 18), parser.diagnosticsSnapshot().map { it.line })
    }
}
