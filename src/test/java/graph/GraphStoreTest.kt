/*
 * Exercises GraphStore on block-beta sources. Each source line is applied as its own batch of one
 * token and a newline, with line numbers counting from 1. The first test checks bracket shapes,
 * quoted labels, column spans, space fillers, arrow-block attributes and nested blocks, both in
 * the block model grid and in the snapshot clusters. The second test checks arrow kinds and labels
 * on links between declared blocks, and checks that rejected lines become diagnostics carrying
 * their line numbers.
 */
package graph

import batch.BatchItem
import ir.ArrowKind
import ir.BlockGrid
import ir.BlockItem
import ir.NodeId
import ir.NodeLabel
import ir.NodeShape
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GraphStoreTest {
    /**
     * One batch per line lets each diagnostic carry the 1-based line it came from.
     */
    private fun parse(vararg lines: String) = GraphStore().apply {
        lines.forEachIndexed { i, line -> applyBatch(listOf(BatchItem.Token(line, i + 1), BatchItem.Newline)) }
    }

    @Test
    fun readsShapesSpansSpacesAndNestedComposites() {
        val store = parse(
            "block-beta",
            "columns 4",
            "a(Round) b([\"Pill: yes\"]):2 space:2 c((Ring)) d(((Twice)))",
            "block:outer:2",
            "  block:inner",
            "    e{Check} f{{Hex}} g[[Sub]]",
            "  end",
            "end",
            "h[/Up\\] i[\\Down/] j>Flag] k<[\"Go\"]>(x)",
        )
        // Shapes are keyed by id, and each bracket form selects one, for example d(((Twice)))
        // selects a double circle.
        val shapes = store.snapshot().nodes.associate { it.id.value to it.shape }
        assertEquals(
            listOf(NodeShape.ShapeRounded, NodeShape.ShapeStadium, NodeShape.ShapeCircle, NodeShape.DoubleCircle, NodeShape.Diamond,
                NodeShape.HexagonIcon, NodeShape.Subroutine, NodeShape.ShapeTrapezoid, NodeShape.InvTrapezoid,
                NodeShape.Named("asymmetric"), NodeShape.Named("arrow")),
            listOf("a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k").map(shapes::getValue),
        )
        val arrow = store.snapshot().nodes.last()
        assertEquals(NodeLabel.TextLabel("Go"), arrow.label)
        // The arrow block k keeps its kind and the direction given in its trailing (x) as
        // attributes.
        assertEquals(mapOf("mermaid.block.kind" to "arrow", "mermaid.block.arrowDir" to "x"), arrow.attributes)
        assertEquals(NodeLabel.TextLabel("Pill: yes"), store.snapshot().nodes[1].label)

        val inner = BlockGrid(null, listOf("e", "f", "g").map { BlockItem(NodeId(it)) })
        val grid = store.blockModel()
        assertEquals(4, grid.columns)
        // b's :2 gives span 2, and space:2 gives an item with a null id and span 2. Items 3 and 4
        // are c and d, so outer lands at index 5.
        assertEquals(listOf(BlockItem(NodeId("a")), BlockItem(NodeId("b"), 2), BlockItem(null, 2)), grid.items.take(3))
        // block:outer:2 spans 2 and nests a grid holding inner with span 1, whose own grid holds
        // e, f and g with no column count.
        assertEquals(BlockItem(NodeId("outer"), 2, BlockGrid(null, listOf(BlockItem(NodeId("inner"), 1, inner)))), grid.items[5])
        // Only outer is a top-level cluster, and its single child, inner, holds e, f and g.
        val outer = store.snapshot().clusters.single()
        assertEquals(listOf("e", "f", "g").map(::NodeId), outer.children.single().nodeIds)
    }

    @Test
    fun readsLinkKindsBetweenDeclaredBlocksAndReportsBadLines() {
        val store = parse(
            "block-beta",
            "a b c",
            "a --> b",
            "b --- c",
            "a <--> c",
            "c -- \"back\" --> a",
            "a --> missing",
            "columns none",
            "end",
            "a[unclosed",
            "a",
        )
        // --> gives END, --- gives NONE and <--> gives BOTH. The labelled c -- "back" --> a reads
        // as a link from c to a.
        assertEquals(
            listOf(Triple("a", "b", ArrowKind.END), Triple("b", "c", ArrowKind.NONE), Triple("a", "c", ArrowKind.BOTH), Triple("c", "a", ArrowKind.END)),
            store.snapshot().edges.map { Triple(it.from.value, it.to.value, it.arrow) },
        )
        assertEquals(NodeLabel.TextLabel("back"), store.snapshot().edges.last().label)
        assertEquals(listOf(7, 8, 9, 10, 11), store.diagnosticsSnapshot().map { it.line })
        // No node is created for missing or for any rejected line, so only a, b and c remain.
        assertEquals(3, store.snapshot().nodes.size)
    }
}
