/*
 * Streams mindmap and wbs sources through a PlantUML session and checks labels, colours, sides,
 * vertical rows, indenting, connector ends and how text size drives box size. It also feeds lines
 * straight into TreeBuilder and reads back the tree and its metadata. That metadata stores
 * per-node marks as "id|value" entries joined by "||". The last test checks
 * StyleParser.isDarkColor with a translucent tint.
 */
package diagram.render

import app.diagram.headlessMeasurer
import diagram.parser.TreeBuilder
import draw.Color
import draw.DrawCommand
import draw.Font
import draw.PathSegment
import engine.DiagramEngine
import ir.SourceLanguage
import ir.TreeIR
import ir.TreeMetadata
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import treelayout.TreeConfig

class TreeSessionTest {
    private fun render(source: String) =
        DiagramEngine.createSession(SourceLanguage.PlantUml, textMeasurer = headlessMeasurer()).run {
            source.chunked(19).forEach { appendText(it) }
            finish()
        }

    private fun texts(commands: List<DrawCommand>) = commands.filterIsInstance<DrawCommand.TextElement>().map { it.text }

    @Test
    fun streamedMindmapDrawsEveryLabelWithItsColourAndSide() {
        val final = render(
            "@startmindmap\n* Plan\n--[#Orange] Risks\n** <&star> Goals\n*** Revenue <<hot>>\n**_ Loose\nskinparam x y\n@endmindmap\n",
        )
        assertTrue(texts(final.drawCommands).containsAll(listOf("Plan", "Goals", "ST", "«hot»", "Revenue", "Loose", "Risks")))
        assertTrue(final.drawCommands.filterIsInstance<DrawCommand.BoxElement>().any { it.color == Color(0xFFFFA500.toInt()) })
        // Only the skinparam line is reported, so the other marks and visuals all parse.
        assertEquals(listOf(7), final.diagnostics.map { it.line })
        // A `-` branch goes left of the root, `*` branches right.
        val root = (final.ir as TreeIR).root
        val boxes = final.laidOut!!.nodeBoxes
        // Revenue is a grandchild, so the root's children are Risks, Goals and Loose in
        // declaration order.
        val (risks, goals, loose) = root.children.map { boxes.getValue(it.id) }
        val plan = boxes.getValue(root.id)
        assertTrue(risks.right < plan.left && goals.left > plan.right && loose.left > plan.right)
    }

    @Test
    fun wbsHangsItsRowBelowTheRootAndIndentsDeeperNodesWithoutOverlaps() {
        val final = render("@startwbs\n* Release\n** Design\n*** Mockups\n**** Login\n*** Spec\n** Build\n** Test\n@endwbs\n")
        assertTrue(texts(final.drawCommands).containsAll(listOf("Release", "Design", "Mockups", "Login", "Spec", "Build", "Test")))
        // The destructuring relies on nodeBoxes iterating in declaration order. The sixth and
        // seventh entries use the helpers declared below.
        val (root, design, mockups, login, spec, build, test) = final.laidOut!!.nodeBoxes.values.toList()
        // Second-level nodes hang in one row under the root, all with the same top.
        listOf(design, build, test).forEach { assertTrue(it.top >= root.bottom && it.top == design.top) }
        assertTrue(design.right < build.left && build.right < test.left)
        // Each deeper node sits below its parent and starts inside the parent's horizontal span,
        // which gives an indent.
        listOf(mockups to design, login to mockups, spec to design).forEach { (child, parent) ->
            assertTrue(child.top > parent.bottom && child.left > parent.left && child.left < parent.right)
        }
        val all = listOf(root, design, mockups, login, spec, build, test)
        for (i in all.indices) for (j in i + 1 until all.size) {
            val (a, b) = all[i] to all[j]
            assertTrue(a.right <= b.left || b.right <= a.left || a.bottom <= b.top || b.bottom <= a.top, "$a overlaps $b")
        }
        // Every connector leaves its parent's bottom edge and ends on its child's left edge.
        val hooks = final.drawCommands.filterIsInstance<DrawCommand.PathElement>().map { it.path.segments }
        // Each connector starts with a move at the parent's bottom y and ends its cubic at the
        // child's left x.
        val ends = hooks.map { (it[0] as PathSegment.MoveTo).point.y to (it[1] as PathSegment.CubicTo).end.x }
        val expected = listOf(design to root, mockups to design, login to mockups, spec to design, build to root, test to root)
        // Both sides are sorted by child left, so connector drawing order does not matter.
        assertEquals(expected.map { (child, parent) -> parent.bottom to child.left }.sortedBy { it.second }, ends.sortedBy { it.second })
    }

    @Test
    fun aLabelStyledLargerGetsABoxForItsTextAtThatSize() {
        // The style sets FontSize 16 on depth 0 only, so only the root's text grows.
        val final = render("@startmindmap\n<style>\nmindmapDiagram {\n  :depth(0) {\n    FontSize 16\n  }\n}\n</style>\n* Product launch\n** Marketing plan\n@endmindmap\n")
        val box = final.laidOut!!.nodeBoxes.getValue((final.ir as TreeIR).root.id)
        // The text is measured at 16 with weight 600, and the box must hold it plus the padding on
        // both sides.
        val text = headlessMeasurer().measure("Product launch", Font("sans-serif", 16f, weight = 600))
        assertTrue(box.size.width >= text.width + TreeConfig.MINDMAP.boxPaddingH * 2f, "$box")
        assertTrue(box.size.height >= text.height + TreeConfig.MINDMAP.boxPaddingV * 2f, "$box")
    }

    /**
     * The standard library destructures a List only up to component5, and these two helpers let
     * seven boxes be unpacked.
     */
    private operator fun <T> List<T>.component6() = this[5]
    private operator fun <T> List<T>.component7() = this[6]

    @Test
    fun parserReadsMarksVisualsStereotypesStylesAndBadLines() {
        val parser = TreeBuilder("plantuml.wbs")
        val lines = listOf(
            "<style>", "node {", "FontSize 14", "}", ".hot {", "BackgroundColor red", "}", ":depth(1) {", "LineColor blue", "}", "</style>",
            "' note", "* Root", "**_ Bare", "***[#Orange] Deep <<hot>>", "** <#red:smile:> Happy", "++ <&star> Icon", "***** Stray", "* Again", "oops",
        )
        lines.forEach { parser.createTextBlock(it) }
        val tree = parser.snapshot()
        // Only the second root and the unreadable line are reported. The depth jump is accepted.
        assertEquals(listOf(19, 20), parser.diagnosticsSnapshot().map { it.line })
        // The root's children are Bare, Happy and Icon. Deep sits under Bare, and Stray sits under
        // Icon.
        val (bare, happy, icon) = tree.root.children
        // The stereotype becomes its own first label line in guillemets.
        assertEquals("«hot»\nDeep", bare.children.single().label.text())
        assertEquals(listOf("SM Happy", "ST Icon"), listOf(happy.label.text(), icon.label.text()))
        assertEquals("Stray", icon.children.single().label.text())
        val attributes = tree.metadata.attributes
        val deep = bare.children.single().id.value
        assertEquals(bare.id.value, attributes["plantuml.wbs.boxless"])
        assertEquals("$deep|#Orange", attributes["plantuml.wbs.inlineColor"])
        assertEquals("$deep|hot", attributes["plantuml.wbs.stereotype"])
        // The .hot class colour reaches Deep through its <<hot>> stereotype.
        assertEquals("$deep|red", attributes["plantuml.wbs.styleColor"])
        // Each visual value is a kind, a colour and a name separated by commas. The icon has no
        // colour, so its middle field is blank.
        assertEquals("${happy.id.value}|emoji,#FFFF0000,smile||${icon.id.value}|icon,,star", attributes["plantuml.wbs.leadingVisual"])
        // depth(1) counts the root as depth 0, so the line colour applies to Bare, Happy and Icon.
        assertEquals(listOf(bare, happy, icon).joinToString("||") { "${it.id.value}|blue" }, attributes["plantuml.wbs.styleLineColor"])
        // The node FontSize applies to every node in the tree (Root, Bare, Deep, Happy, Icon and
        // Stray), which makes six entries.
        assertEquals(6, attributes.getValue("plantuml.wbs.styleFontSize").split("||").size)
        assertEquals("", attributes[TreeMetadata.LEFT_SIDE])
    }

    @Test
    fun aPaleTintOfADarkColourIsLight() {
        assertTrue(StyleParser.isDarkColor(Color(0xFF6B7280.toInt())))
        // The same RGB at alpha 0x1F is not counted as dark, so alpha is part of the decision.
        assertFalse(StyleParser.isDarkColor(Color(0x1F6B7280)))
    }
}
