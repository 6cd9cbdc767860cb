package diagram.parser

import batch.BatchResult
import batch.Change
import diagram.render.LeadingVisualSpec
import diagram.render.StyleParser
import ir.Diagnostic
import ir.Node
import ir.NodeId
import ir.NodeLabel
import ir.TreeIR
import ir.TreeMetadata
import ir.TreeNode
import parsing.LineReader

/**
 * The PlantUML mindmap and WBS parser, fed one body line at a time (`@start`/`@end` lines are the
 * engine's). A node line is a run of `*`, `+` or `-` whose length is the depth (1 is the root; a
 * node is the child of the last shallower one), then `_` for a node without a box, `[#color]`, an
 * `<&icon>` or `<:emoji:>`/`<#color:emoji:>`, the text and a `<<stereotype>>`. `-` puts a mindmap
 * branch left of the root. A `<style>` block styles `node`, `.stereotype` and `:depth(n)`. The
 * attributes are written under [prefix] as `id|value||...` texts, which the renderers read.
 */
class TreeBuilder(private val prefix: String = "plantuml.mindmap") {
    /**
     * One node as read, with its children in source order and the attributes that the snapshot
     * writes out.
     */
    private class Entry(val id: NodeId, val depth: Int, val label: String) {
        val children = mutableListOf<Entry>()
        var boxless = false
        var color: String? = null
        var stereotype: String? = null
        var visual: LeadingVisualSpec? = null

        fun build(): TreeNode = TreeNode(id, NodeLabel.TextLabel(label), children.map { it.build() })
    }

    private var root: Entry? = null
    /** The path from the root to the last node read. */
    private val path = ArrayDeque<Entry>()
    private val entries = mutableListOf<Entry>()
    private val leftSide = mutableListOf<NodeId>()
    private val lines = LineReader()
    /** Style rules in source order: the selector (`node`, `.name`, `:depth(n)`) and its key and raw value. */
    private val rules = mutableListOf<Triple<String, String, String>>()
    private val selectors = ArrayDeque<String>()
    private var inStyle = false
    private var inSkinparam = false

    fun createTextBlock(text: String): BatchResult = lines.read(text, ::readLine)

    /** The end of the text: a style block left open ends here. */
    fun createBooleanBlock(isFinal: Boolean): BatchResult = lines.end { if (isFinal) inStyle = false }

    /** The tree read so far, with its attributes; before the first node its root has a blank id. */
    fun snapshot(): TreeIR {
        // Before the first node there is no root, so the tree is a single node with a blank id and
        // label and carries no attributes.
        val tree = root?.build() ?: return TreeIR(TreeNode(NodeId(""), NodeLabel.TextLabel("")))
        val values = LinkedHashMap<String, MutableList<String>>()
        fun put(key: String, entry: Entry, value: String) {
            values.getOrPut(key) { mutableListOf() } += "${entry.id.value}|$value"
        }
        entries.forEach { entry ->
            if (entry.boxless) values.getOrPut("boxless") { mutableListOf() } += entry.id.value
            entry.color?.let { put("inlineColor", entry, it) }
            entry.stereotype?.let { put("stereotype", entry, it) }
            // Written as `kind,colour,name`; the colour is eight upper-case hex digits and is left
            // empty when there is none, as for every icon.
            entry.visual?.let { put("leadingVisual", entry, "${it.kind},${it.color?.let { color -> "#%08X".format(color.argb) } ?: ""},${it.name}") }
            // Every matching rule adds its own value in source order, so one node can list a key
            // more than once, with the later rule last.
            rules.filter { (selector) -> applies(selector, entry) }.forEach { (_, key, value) -> put(key, entry, value) }
        }
        // Each key becomes one text, for example `plantuml.mindmap.inlineColor` to
        // `node1|#red||node3|#blue`.
        val attributes = values.entries.associate { (key, list) -> "$prefix.$key" to list.joinToString("||") }
        // The left-side list is always present, and is an empty text when no branch is on the
        // left.
        return TreeIR(tree, TreeMetadata(attributes + (TreeMetadata.LEFT_SIDE to leftSide.joinToString("||") { it.value })))
    }

    fun diagnosticsSnapshot(): List<Diagnostic> = lines.diagnostics()

    private fun applies(selector: String, entry: Entry): Boolean = when {
        selector == "node" -> true
        selector.startsWith(".") -> selector.substring(1).equals(entry.stereotype, ignoreCase = true)
        else -> DEPTH.matchEntire(selector)?.groupValues?.get(1)?.toInt() == entry.depth - 1
    }

    private fun readLine(text: String, changes: MutableList<Change>) {
        // Inside a style block every line goes to the style reader, even one that looks like a
        // node.
        if (inStyle) return readStyleLine(text)
        if (inSkinparam) {
            // A skinparam block is skipped up to a line that is exactly `}`.
            inSkinparam = text != "}"
            return
        }
        if (text.isEmpty() || text.startsWith("'")) return
        when {
            text.equals("<style>", ignoreCase = true) || text.startsWith("<style ", ignoreCase = true) -> inStyle = true
            text.startsWith("skinparam", ignoreCase = true) -> {
                // The skip is set before throwing, so the lines of a rejected `skinparam ... {`
                // block are dropped instead of being read as nodes.
                inSkinparam = text.endsWith("{")
                throw IllegalArgumentException("this diagram takes no skinparam; use a <style> block: $text")
            }
            else -> readNode(text, changes)
        }
    }

    private fun readNode(text: String, changes: MutableList<Change>) {
        // For example `**_[#FFAA00] text` gives the marks `**`, boxless and the colour `#FFAA00`.
        // The marks must all be one character and be followed by whitespace.
        val match = requireNotNull(NODE.matchEntire(text)) { "cannot read this line: $text" }
        val (marks, boxlessBefore, color, boxlessAfter, rest) = match.destructured
        val depth = marks.length
        // Depth may jump: after `*`, a `***` line becomes a child of the root.
        val parent = path.lastOrNull { it.depth < depth }
        require(depth == 1 || parent != null) { "a node needs the root above it: $text" }
        require(depth > 1 || root == null) { "a diagram has one root: $text" }
        var body = rest.trim()
        // An icon is `<&name>`, an emoji `<:name:>` or `<#color:name:>`.
        val visual = VISUAL.find(body)?.let { found ->
            body = body.substring(found.range.last + 1).trim()
            val (icon, color, emoji) = found.destructured
            if (icon.isNotEmpty()) LeadingVisualSpec("icon", icon, null) else LeadingVisualSpec("emoji", emoji, StyleParser.parseColor(color))
        }
        val stereotype = STEREOTYPE.find(body)?.let { found ->
            body = body.substring(0, found.range.first).trim()
            found.groupValues[1].trim()
        }
        // The label carries the stereotype line and the icon's initials, so the layout sizes the
        // box for them; the renderer strips both before drawing the text.
        val label = (stereotype?.let { StyleParser.wrapGuillemets(it) + "\n" } ?: "") +
            (visual?.let { StyleParser.iconAbbreviation(it) + " " } ?: "") + body
        // Ids run node1, node2, ... in reading order, and they are unique because the entries only
        // grow.
        val entry = Entry(NodeId("node${entries.size + 1}"), depth, label)
        entry.boxless = boxlessBefore.isNotEmpty() || boxlessAfter.isNotEmpty()
        entry.color = color.ifEmpty { null }
        entry.stereotype = stereotype
        entry.visual = visual
        if (parent == null) root = entry else parent.children += entry
        // Only a `--` branch is recorded; deeper `-` nodes follow their branch without being
        // listed.
        if (depth == 2 && marks[0] == '-') leftSide += entry.id
        // This cuts the path back to the parent, so it stays the chain from the root to this node;
        // for the root it empties.
        while (path.isNotEmpty() && path.last() !== parent) path.removeLast()
        path.addLast(entry)
        entries += entry
        changes += Change.NodeAdded(Node(entry.id, NodeLabel.TextLabel(label)))
    }

    /** Selectors open with `{` and close with `}`; a property line applies to the innermost known one. */
    private fun readStyleLine(text: String) {
        when {
            text.equals("</style>", ignoreCase = true) -> {
                inStyle = false
                selectors.clear()
            }
            // Selectors are lower-cased and stacked, so nested blocks work and `}` pops the
            // innermost.
            text.endsWith("{") -> selectors.addLast(text.removeSuffix("{").trim().lowercase())
            text == "}" -> selectors.removeLastOrNull()
            text.isEmpty() || text.startsWith("'") -> Unit
            else -> {
                // Unknown selectors are skipped over. A property with no known selector above it
                // is dropped.
                val selector = selectors.lastOrNull { it == "node" || it.startsWith(".") || DEPTH.matches(it) } ?: return
                // For example `BackgroundColor: #FFAA00;` gives `backgroundcolor` and `#FFAA00`.
                val property = text.substringBefore(' ').removeSuffix(":").lowercase()
                val value = text.substringAfter(' ', "").trim().removeSuffix(";").trim()
                require(value.isNotEmpty()) { "style property without a value: $text" }
                // An empty value throws, but a property that is not in the table is ignored
                // without a diagnostic.
                STYLE_KEYS[property]?.let { rules += Triple(selector, it, value) }
            }
        }
    }

    private companion object {
        val NODE = Regex("""(\*+|\++|-+)(_?)(?:\[(#[^\]]+)])?(_?)\s+(\S.*)""")
        val VISUAL = Regex("""^<(?:&([\w.-]+)|(#\w+)?:([\w+-]+):)>""")
        val STEREOTYPE = Regex("""<<([^>]+)>>$""")
        val DEPTH = Regex(""":depth\((\d+)\)""")

        /** Each `<style>` property and the attribute it sets. */
        val STYLE_KEYS = mapOf(
            "backgroundcolor" to "styleColor", "linecolor" to "styleLineColor", "fontcolor" to "styleFontColor",
            "fontname" to "styleFontName", "fontsize" to "styleFontSize", "fontstyle" to "styleFontStyle",
            "linethickness" to "styleLineThickness", "roundcorner" to "styleRoundCorner", "shadowing" to "styleShadowing",
        )
    }
}
