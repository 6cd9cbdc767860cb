/*
 * Checks mindmaps in three ways. A streamed engine session is checked through its finished draw
 * commands. A parsed tree laid out directly by TreeLayout with the mindmap config is checked for
 * sides, nesting and overlaps. DiagramBuilder, fed line by line, is checked for shapes,
 * indentation, icons and diagnostics.
 */
package diagram.mermaid

import app.diagram.headlessMeasurer
import app.parse.DiagramBuilder
import batch.BatchItem
import batch.Change
import draw.DrawCommand
import engine.DiagramEngine
import ir.NodeId
import ir.NodeShape
import ir.SourceLanguage
import options.LayoutOptions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import treelayout.TreeConfig
import treelayout.TreeLayout

class MindmapSessionTest {
    /**
     * Indentation sets nesting. The ::icon line attaches to the node just before it, Reading.
     */
    private val source = """
        mindmap
          root((Plans))
            Work
              h{{Hexagon}}
              c)Cloud(
            b))Bang((
              Deep leaf
            r(Rounded)
            Reading
            ::icon(fa fa-book)
    """.trimIndent() + "\n"

    /**
     * Each line is built as its own batch: a token carrying its 1-based line number, followed by a
     * newline.
     */
    private fun parse(text: String): DiagramBuilder = DiagramBuilder().also { parser ->
        text.lines().forEachIndexed { index, line -> parser.build(listOf(BatchItem.Token(line, index + 1), BatchItem.Newline)) }
    }

    @Test
    fun streamedMindmapDrawsEveryLabelAndTheIconInitials() {
        val session = DiagramEngine.createSession(SourceLanguage.Mermaid, textMeasurer = headlessMeasurer())
        source.chunked(13).forEach { session.appendText(it) }
        val final = session.finish()

        val texts = final.drawCommands.filterIsInstance<DrawCommand.TextElement>().map { it.text }
        // The icon node draws one image and the text "BO". Its own label "Reading" is not drawn.
        assertTrue(texts.containsAll(listOf("Plans", "Work", "Hexagon", "Cloud", "Bang", "Deep leaf", "Rounded", "BO")), texts.toString())
        assertFalse("Reading" in texts)
        assertEquals(1, final.drawCommands.filterIsInstance<DrawCommand.ImageElement>().size)
        // The eight nodes get eight boxes, and the icon line adds none.
        assertEquals(8, final.laidOut!!.nodeBoxes.size)
        assertEquals(emptyList<Any>(), final.diagnostics)
    }

    @Test
    fun layoutSplitsTheRootsChildrenAndKeepsBoxesApart() {
        val tree = parse(source).snapshot()
        val boxes = TreeLayout(headlessMeasurer(), TreeConfig.MINDMAP).layout(null, tree, LayoutOptions()).nodeBoxes
        val root = boxes.getValue(tree.root.id)
        // Four children: the first two go right, the last two left.
        val sides = tree.root.children.map { boxes.getValue(it.id).left > root.right }
        assertEquals(listOf(true, true, false, false), sides)
        // Every child is beyond its parent on its side.
        fun check(node: ir.TreeNode, right: Boolean) {
            val parent = boxes.getValue(node.id)
            node.children.forEach { child ->
                val box = boxes.getValue(child.id)
                assertTrue(if (right) box.left > parent.right else box.right < parent.left, child.id.toString())
                check(child, right)
            }
        }
        tree.root.children.forEachIndexed { index, child -> check(child, sides[index]) }
        val all = boxes.values.toList()
        for (i in all.indices) for (j in i + 1 until all.size) {
            val a = all[i]
            val b = all[j]
            // Every pair of boxes is compared once. Shared edges count as apart.
            assertTrue(a.right <= b.left || b.right <= a.left || a.bottom <= b.top || b.bottom <= a.top, "$a overlaps $b")
        }
        // Siblings keep source order top to bottom.
        val work = tree.root.children[0].children.map { boxes.getValue(it.id).top }
        assertEquals(work.sorted(), work)
    }

    @Test
    fun parserReadsShapesIndentsIconsAndReportsBadLines() {
        val parser = parse(source)
        val root = parser.snapshot().root
        assertEquals(listOf("Work", "Bang", "Rounded", "Reading"), root.children.map { it.label.text() })
        assertEquals(listOf("Hexagon", "Cloud"), root.children[0].children.map { it.label.text() })
        assertEquals(listOf("Deep leaf"), root.children[1].children.map { it.label.text() })
        val shapes = parser.shapes()
        // Only delimited nodes get a shape: (( )), {{ }}, )( , )) (( and ( ). Plain labels add
        // none, which leaves five entries.
        assertEquals(NodeShape.ShapeCircle, shapes[NodeId("root")])
        assertEquals(NodeShape.HexagonIcon, shapes[NodeId("h")])
        assertEquals(NodeShape.ShapeCloud, shapes[NodeId("c")])
        assertEquals(NodeShape.Named("bang"), shapes[NodeId("b")])
        assertEquals(NodeShape.ShapeRect, shapes[NodeId("r")])
        assertEquals(5, shapes.size)
        assertEquals(listOf("fa fa-book"), parser.icons().values.toList())
        assertEquals(root.children[3].id, parser.icons().keys.single())

        val bad = DiagramBuilder()
        val lines = listOf("mindmap", "  a[One", "  Root", "Second root", "    Child")
        val results = lines.mapIndexed { i, line -> bad.build(listOf(BatchItem.Token(line, i + 1), BatchItem.Newline)) }
        assertEquals(listOf(2, 4), bad.diagnosticsSnapshot().map { it.line })
        // The rejected line's build result applies only a DiagnosticAdded change.
        assertTrue(results[1].applied.single() is Change.DiagnosticAdded)
        assertEquals(listOf("Child"), bad.snapshot().root.children.map { it.label.text() })
    }
}
