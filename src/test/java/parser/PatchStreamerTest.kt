/*
 * Exercises PatchStreamer on flowchart and graph sources applied one line batch at a time. The
 * tests cover bracket shapes, quoted labels and the header's direction. They also cover link
 * kinds, link labels, chains and & fan-out, nested subgraph membership, diagnostics for bad lines,
 * and styling from classDef, class and :::.
 */
package parser

import batch.BatchItem
import ir.ArrowKind
import ir.EdgeKind
import ir.NodeId
import ir.NodeLabel
import ir.NodeShape
import ir.PortDirection
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test

class PatchStreamerTest {
    private fun parse(vararg lines: String): PatchStreamer {
        val parser = PatchStreamer()
        lines.forEachIndexed { i, line -> parser.acceptLine(listOf(BatchItem.Token(line, i + 1), BatchItem.Newline)) }
        return parser
    }

    @Test
    fun readsEveryNodeShapeAndQuotedLabels() {
        val model = parse(
            "graph TD",
            "a[Box] --> b(Round) --> c([Pill]) --> d((Ring)) --> e{Choice}",
            "f{{Hex}} --> g[[Sub]] --> h[(Store)] --> i>Flag] --> j[/Lean/] --> k[/Top\\] --> l[\"quoted [x]\"]",
        ).snapshot()
        val shapes = model.nodes.associate { it.id.value to it.shape }
        assertEquals(NodeShape.ShapeRect, shapes["a"])
        assertEquals(NodeShape.ShapeRounded, shapes["b"])
        assertEquals(NodeShape.ShapeStadium, shapes["c"])
        assertEquals(NodeShape.ShapeCircle, shapes["d"])
        assertEquals(NodeShape.Diamond, shapes["e"])
        assertEquals(NodeShape.HexagonIcon, shapes["f"])
        assertEquals(NodeShape.Subroutine, shapes["g"])
        assertEquals(NodeShape.Cylinder, shapes["h"])
        assertEquals(NodeShape.Named("asymmetric"), shapes["i"])
        assertEquals(NodeShape.ShapeParallelogram, shapes["j"])
        assertEquals(NodeShape.ShapeTrapezoid, shapes["k"])
        assertEquals(NodeLabel.TextLabel("quoted [x]"), model.nodes.last().label)
        // graph TD gives TopToBottom.
        assertEquals(PortDirection.TopToBottom, model.config.direction)
    }

    @Test
    fun readsLinkKindsLabelsChainsAndFanOut() {
        val model = parse(
            "flowchart LR",
            "A -- solid label --> B",
            "B -.->|dots| C",
            "C ==> D",
            "D --- E",
            "E <--> A",
            "A & B --> F --> G",
        ).snapshot()
        val edges = model.edges.map { Triple(it.from.value + it.to.value, it.kind, it.arrow) }
        assertEquals(
            listOf(
                Triple("AB", EdgeKind.SOLID, ArrowKind.END),
                Triple("BC", EdgeKind.DOTTED, ArrowKind.END),
                Triple("CD", EdgeKind.THICK, ArrowKind.END),
                Triple("DE", EdgeKind.SOLID, ArrowKind.NONE),
                Triple("EA", EdgeKind.SOLID, ArrowKind.BOTH),
                Triple("AF", EdgeKind.SOLID, ArrowKind.END),
                Triple("BF", EdgeKind.SOLID, ArrowKind.END),
                Triple("FG", EdgeKind.SOLID, ArrowKind.END),
            ),
            edges,
        )
        assertEquals(NodeLabel.TextLabel("solid label"), model.edges[0].label)
        assertEquals(NodeLabel.TextLabel("dots"), model.edges[1].label)
        assertEquals(PortDirection.LeftToRight, model.config.direction)
    }

    @Test
    fun nestsSubgraphsAndTurnsBadLinesIntoDiagnostics() {
        val parser = parse(
            "flowchart TB",
            "top --> x",
            "subgraph outer [Outer]",
            "  a --> b",
            "  subgraph inner",
            "    c",
            "    x",
            "  end",
            "end",
            "a --> ??? oops",
            "end",
            "classDef warm fill:#f96,stroke-width:2px",
            "class a,c warm",
            "b:::warm",
        )
        val outer = parser.snapshot().clusters.single()
        assertEquals(NodeId("outer"), outer.id)
        // outer directly holds only a and b. x, first declared at top level, is still placed in
        // inner by being listed there, and inner's label defaults to its id.
        assertEquals(listOf("a", "b").map(::NodeId), outer.nodeIds)
        val inner = outer.children.single()
        assertEquals(NodeLabel.TextLabel("inner"), inner.label)
        assertEquals(listOf("c", "x").map(::NodeId), inner.nodeIds)
        assertEquals(listOf(10, 11), parser.diagnosticsSnapshot().map { it.line })
        // Nodes keep first-appearance order, and nothing is created from the bad line.
        assertEquals(listOf("top", "x", "a", "b", "c"), parser.snapshot().nodes.map { it.id.value })
        assertNotNull(parser.styles.namedStyles["warm"]?.fill)
        // b:::warm is recorded as a class assignment for b.
        assertEquals(listOf("warm"), parser.styles.classAssignments[NodeId("b")])
        // stroke-width:2px is stored as 2 with the unit dropped.
        assertEquals(2f, parser.styles.namedStyles.getValue("warm").strokeWidth)
    }
}
