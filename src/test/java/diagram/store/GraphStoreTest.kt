/*
 * Appends nwdiag source to GraphStore one line at a time, then calls finish with true to close the
 * model. The first test reads the snapshot's clusters, nodes and edges. It covers the network band
 * label and fill, host labels built from attributes, the shape names, group membership and order,
 * and a peer link that creates its far host. The second test shows that bad lines are reported as
 * they arrive and an unclosed brace only on the final finish.
 */
package diagram.store

import ir.ArrowKind
import ir.NodeId
import ir.NodeShape
import ir.Rgb
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GraphStoreTest {
    @Test
    fun hostsTakeAttributesShapesGroupsAndPeerLinks() {
        val store = GraphStore()
        """
        nwdiag {
          ' a comment
          w [shape = cloud];
          network lan {
            address = "10.1.0.0/16"
            color = "#CCEEFF"
            a [address = "10.1.0.1", color = "#FF0000", description = "edge box"];
            b [shape = frame];
            c [shape = hexagon];
            d [shape = usecase];
            e [shape = card];
            f [shape = component];
            w;
            group gw {
              description = "gateways"
              a;
              h;
            }
          }
          a -- z;
          out [shape = cloud];
        }
        """.trimIndent().lines().forEach { store.append(it) }
        // Both the changes from the final finish and the diagnostics gathered so far must be
        // empty.
        assertEquals(emptyList<Any>(), store.finish(true).applied + store.diagnosticsSnapshot())
        val model = store.snapshot()
        val lan = model.clusters.single()
        // The cluster label has three lines: "network", the name and the address.
        assertEquals("network\nlan\n10.1.0.0/16", lan.label?.text())
        assertEquals(Rgb(0xFFCCEEFF.toInt()), lan.style.fill)
        // Hosts are keyed by the first line of their label, which is the host name.
        val byName = model.nodes.associateBy { it.label.text().lineSequence().first() }
        val a = byName.getValue("a")
        assertEquals("a\n10.1.0.1\nedge box", a.label.text())
        assertEquals(Rgb(0xFFFF0000.toInt()), a.style.fill)
        // w keeps the cloud shape given outside the network after it is listed in lan. h is only
        // named in the group, so it gets Default.
        assertEquals(
            listOf(NodeShape.Framed, NodeShape.HexagonIcon, NodeShape.ShapeCircle, NodeShape.ShapeRect, NodeShape.Badge, NodeShape.Cloud, NodeShape.Default),
            listOf("b", "c", "d", "e", "f", "w", "h").map { byName.getValue(it).shape },
        )
        // A host declared outside and inside a network is only the network's node.
        assertEquals(listOf("a", "b", "c", "d", "e", "f", "w", "h", "z", "out"), model.nodes.map { it.label.text().lineSequence().first() })
        // The network lists a group's members side by side.
        assertEquals(listOf("a", "h", "b", "c", "d", "e", "f", "w").map { byName.getValue(it).id }, lan.nodeIds)
        val gw = lan.children.single()
        assertEquals("gateways", gw.label?.text())
        assertEquals(listOf(a.id, byName.getValue("h").id), gw.nodeIds)
        val link = model.edges.single()
        // A "--" link has no arrowhead and creates host z, which is declared nowhere else.
        assertEquals(listOf(a.id, NodeId("z"), ArrowKind.NONE), listOf(link.from, link.to, link.arrow))
    }

    @Test
    fun unreadableLinesAndAnUnclosedBraceAreDiagnostics() {
        val store = GraphStore()
        listOf("title hosts", "nwdiag {", "network n {", "a [address = 1", "a -- [b]").forEach { store.append(it) }
        assertEquals(listOf(1, 4, 5), store.diagnosticsSnapshot().map { it.line })
        assertEquals(emptyList<Any>(), store.finish(false).applied)
        assertEquals(1, store.finish(true).applied.size)
        // Only the finish call with true reports the two open braces, as one applied change, which
        // brings the diagnostics to four.
        assertEquals(4, store.diagnosticsSnapshot().size)
    }
}
