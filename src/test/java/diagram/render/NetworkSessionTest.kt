/*
 * Streams a network diagram through a PlantUML session and checks both the drawn text and the
 * geometry of the layout. Networks become clusters drawn as horizontal bands. A host that joins
 * several networks yields one node per network, and those nodes share a column. Groups are child
 * clusters inside their band. The second test shows that a host declared between group members is
 * placed outside the group's box.
 */
package diagram.render

import app.diagram.headlessMeasurer
import draw.DrawCommand
import draw.Rect
import engine.DiagramEngine
import engine.PlantUml
import ir.DiagramModel
import ir.SourceLanguage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NetworkSessionTest {
    private val source = """
        @startuml
        ' three networks
        nwdiag {
          inet [shape = cloud];
          inet -- router;
          network dmz {
            address = "10.0.0.0/24"
            color = "#FFEEAA"
            router [address = "10.0.0.1"];
            web01 [address = "10.0.0.10", shape = hexagon];
            web02 [address = "10.0.0.20"];
            group web {
              description = "web tier"
              web01;
              web02;
            }
          }
          network internal {
            address = "172.16.0.0/24";
            web01 [address = "172.16.0.1"];
            db01 [address = "172.16.0.100", shape = frame];
          }
          network storage {
            address = "192.168.0.0/24"
            db01 [address = "192.168.0.5"];
          }
          monitor;
        }
        @enduml
    """.trimIndent() + "\n"

    @Test
    fun streamedNetworkDiagramDrawsBandsColumnsGroupsAndPeerLinks() {
        // The first body line alone decides the diagram type.
        assertEquals(DiagramType.Network, PlantUml.bodyKind("nwdiag {"))
        val final = DiagramEngine.createSession(SourceLanguage.PlantUml, textMeasurer = headlessMeasurer()).run {
            source.chunked(19).forEach { appendText(it) }
            finish()
        }
        assertEquals(emptyList<Any>(), final.diagnostics)
        val texts = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().map { it.text }.joinToString("|")
        // Band titles join the network name and its address with two spaces, and each host address
        // is drawn as its own text.
        listOf(
            "dmz  10.0.0.0/24", "internal  172.16.0.0/24", "storage  192.168.0.0/24", "web tier", "inet", "router",
            "web01", "web02", "db01", "monitor", "10.0.0.1", "10.0.0.10", "172.16.0.1", "172.16.0.100", "192.168.0.5",
        ).forEach { assertTrue(texts.contains(it), "$it missing from $texts") }
        assertTrue(0xFFFFEEAA.toInt() in final.drawCommands.filterIsInstance<DrawCommand.BoxElement>().map { it.color.argb })

        val model = final.ir as DiagramModel
        val layout = final.laidOut!!
        val boxes = layout.nodeBoxes
        // The single `inet -- router` line is the only edge layout, so membership in a network is
        // not laid out as an edge.
        assertEquals(1, layout.edgeLayouts.size)
        // A host's nodes share one column.
        listOf("web01", "db01").forEach { host ->
            val centres = model.nodes.filter { it.label.text().startsWith("$host\n") }.map { boxes.getValue(it.id).let { r -> r.left + r.right } }
            // web01 is in dmz and internal, and db01 is in internal and storage, so each host has
            // exactly two nodes.
            assertEquals(2, centres.size)
            assertEquals(centres[0], centres[1], 0.01f, host)
        }
        // Bands in network order span every column and do not overlap.
        val bands = model.clusters.map { layout.clusterBoxes.getValue(it.id) }
        bands.zipWithNext().forEach { (upper, lower) -> assertTrue(upper.bottom < lower.top, "$upper over $lower") }
        // The inequalities are strict, so every node box, including those of hosts in no network,
        // sits inside every band's horizontal span with a margin.
        boxes.values.forEach { box -> assertTrue(bands.all { it.left < box.left && box.right < it.right }, "$box outside a band") }
        // The group box lies in its band round its members.
        val group = model.clusters[0].children.single()
        val groupBox = layout.clusterBoxes.getValue(group.id)
        assertTrue(inside(groupBox, bands[0]))
        group.nodeIds.forEach { assertTrue(inside(boxes.getValue(it), groupBox)) }
        // No node boxes overlap; hosts in no network sit below the bands.
        boxes.values.toList().let { all ->
            all.forEachIndexed { i, a -> all.drop(i + 1).forEach { b -> assertTrue(a.right <= b.left || b.right <= a.left || a.bottom <= b.top || b.bottom <= a.top, "$a overlaps $b") } }
        }
        // Only inet and monitor belong to no network here.
        model.nodes.filter { node -> model.clusters.none { node.id in it.nodeIds } }.forEach { node ->
            assertTrue(boxes.getValue(node.id).top > bands.last().bottom, node.id.value)
        }
    }

    @Test
    fun hostDeclaredBetweenGroupMembersLiesOutsideTheGroupBox() {
        // web02 is declared between web01 and db01 but is not in the group, so keeping the
        // declared order would put it inside the group box.
        val text = """
            @startuml
            nwdiag {
              network internal {
                web01 [address = "172.16.0.1"];
                web02 [address = "172.16.0.2"];
                db01 [address = "172.16.0.3"];
                group {
                  web01;
                  db01;
                }
              }
            }
            @enduml
        """.trimIndent() + "\n"
        val final = DiagramEngine.createSession(SourceLanguage.PlantUml, textMeasurer = headlessMeasurer()).run {
            text.chunked(11).forEach { appendText(it) }
            finish()
        }
        val model = final.ir as DiagramModel
        val layout = final.laidOut!!
        val group = model.clusters.single().children.single()
        val groupBox = layout.clusterBoxes.getValue(group.id)
        group.nodeIds.forEach { assertTrue(inside(layout.nodeBoxes.getValue(it), groupBox)) }
        val web02 = layout.nodeBoxes.getValue(model.nodes.single { it.label.text().startsWith("web02\n") }.id)
        // web02 must lie wholly left or right of the group box. Overlap in height alone is
        // allowed, since both lie in the same band.
        assertTrue(web02.right <= groupBox.left || groupBox.right <= web02.left, "$web02 inside $groupBox")
    }

    /**
     * Containment is inclusive, so an inner rect that touches the outer edge still counts as
     * inside.
     */
    private fun inside(inner: Rect, outer: Rect) =
        outer.left <= inner.left && inner.right <= outer.right && outer.top <= inner.top && inner.bottom <= outer.bottom
}
