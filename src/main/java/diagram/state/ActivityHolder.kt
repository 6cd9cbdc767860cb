/*
 * Turns activity diagram body lines into a tree of Activity items and a map of attributes. Each
 * line goes through createTextBlock to readLine, which adds statements to current. That is the
 * last list of the innermost open Block, or root when no block is open. An if, elseif, while,
 * repeat or fork pushes a Block on open; its closing line pops it, builds it into one Activity and
 * adds that to the enclosing list. Actions and notes that span lines are buffered in multiLine
 * until their end. createBooleanBlock(true) closes whatever is still open, and the skinparam
 * reader writes style keys named by styleKey into the shared attributes map.
 */
package diagram.state

import batch.BatchResult
import ir.Activity
import ir.ActivityDiagram
import ir.Diagnostic
import ir.GraphConfig
import ir.NodeLabel.TextLabel
import parsing.LineReader
import parsing.SkinparamReader

/**
 * The PlantUML activity diagram parser, fed one body line at a time (`@startuml`/`@enduml` are read
 * by the engine). Statements become [Activity] items; start, stop and `skinparam`/`<style>` values
 * become attributes; lane switches, arrow labels, colours, labels and jumps become the marker notes
 * the renderer reads. A line it cannot read becomes a diagnostic.
 */
class ActivityHolder {
    /**
     * Top-level statements; a block joins this list only when it is closed at the outermost level.
     */
    private val root = mutableListOf<Activity>()
    /**
     * Stack of unclosed blocks, innermost last; readLine checks its top before it accepts else,
     * endif and the other closing lines.
     */
    private val open = ArrayDeque<Block>()
    /**
     * Insertion-ordered; start and stop write their flags here, and the skinparam reader writes
     * style values into the same map.
     */
    private val attributes = LinkedHashMap<String, String>()
    private val lines = LineReader()
    /**
     * In readLine, readOpen is asked before anything else, and readStart only for a line that no
     * other rule took.
     */
    private val styles = SkinparamReader(attributes, SCOPES.keys, PROPERTIES, PROPERTIES, styleSyntax = true, key = ::styleKey)
    /**
     * Counter that makes each stop reference distinct: stop#0, stop#1 and so on.
     */
    private var stopCount = 0

    /** The lines of an action or note that spans lines, until its end; null when none is open. */
    private var multiLine: MutableList<String>? = null
    /**
     * True when the buffer ends at an "end note" line, false when it ends at a line with a
     * trailing ';'.
     */
    private var multiLineNote = false

    /** An open `if`, `elseif`, `while`, `repeat` or `fork`, with its statement lists. */
    private class Block(val keyword: String, var condition: String) {
        /**
         * One statement list per branch, starting with one; else, elseif and fork again append
         * another, and new statements always go to the last.
         */
        val lists = mutableListOf(mutableListOf<Activity>())

        /**
         * [inner] is an open child block that snapshot shows without closing; it is appended to a
         * copy of the last list, so the block is not changed. For if and elseif, list 0 is the
         * then branch and list 1, or an empty list, is the else branch. Repeat gets REPEAT_PREFIX
         * on its condition so that it differs from while.
         */
        fun build(inner: Activity?): Activity {
            val all = lists.mapIndexed { i, list -> if (inner != null && i == lists.lastIndex) list + inner else list.toList() }
            return when (keyword) {
                "if", "elseif" -> Activity.ConditionalActivity(TextLabel(condition), all[0], all.getOrElse(1) { emptyList() })
                "fork" -> Activity.BranchActivity(all)
                "repeat" -> Activity.LoopActivity(TextLabel(REPEAT_PREFIX + condition), all[0])
                else -> Activity.LoopActivity(TextLabel(condition), all[0])
            }
        }
    }

    /**
     * readLine signals a line it cannot read, or one that breaks the block order, through a
     * failing require.
     */
    fun createTextBlock(line: String): BatchResult = lines.read(line) { text, _ -> readLine(text) }

    /** The end of the text when [isFinal] is true: anything still open is closed, with a diagnostic. */
    fun createBooleanBlock(isFinal: Boolean): BatchResult = lines.end { changes ->
        if (isFinal) {
            // The report comes before finishMultiLine, which clears multiLine; the text read so
            // far is still kept as a note or an action.
            multiLine?.let { lines.report(if (multiLineNote) "note without 'end note'" else "action without a closing ';'", changes) }
            multiLine?.let { finishMultiLine(it) }
            // Blocks close innermost first so each folds into its parent; an if inside a while
            // gives a report for 'if', then one for 'while'.
            while (open.isNotEmpty()) {
                lines.report("'${open.last().keyword}' without its end", changes)
                close()
            }
            styles.close()
        }
    }

    /** The statements read so far; open blocks are shown as they stand. */
    fun snapshot(): ActivityDiagram {
        // Builds each open block from the innermost outward without popping it. With open =
        // [while, if], the if is built first and becomes the last item of the while's last list.
        // Reading can go on afterwards because the stack is left as it was.
        var inner: Activity? = null
        for (block in open.reversed()) inner = block.build(inner)
        return ActivityDiagram(root + listOfNotNull(inner), GraphConfig(attributes = attributes.toMap()))
    }

    fun diagnosticsSnapshot(): List<Diagnostic> = lines.diagnostics()

    private val current: MutableList<Activity> get() = open.lastOrNull()?.lists?.last() ?: root

    private fun add(activity: Activity) {
        current += activity
    }

    /**
     * Markers are NoteActivity items whose text starts with a prefix beginning "__plantuml_",
     * which is how isMarker tells them from real notes.
     */
    private fun marker(prefix: String, text: String) = add(Activity.NoteActivity(TextLabel(prefix + text)))

    private fun readLine(text: String) {
        // While a buffer is open every line goes into it, even lines that look like statements;
        // inside this lambda `lines` is the buffer, not the LineReader field.
        multiLine?.let { lines ->
            if (multiLineNote && (text.equals("end note", true) || text.equals("endnote", true))) {
                finishMultiLine(lines)
            } else if (!multiLineNote && text.endsWith(";")) {
                lines += text.removeSuffix(";")
                finishMultiLine(lines)
            } else {
                lines += text
            }
            return
        }
        // Blank lines and lines starting with ' are skipped only after the style reader has had
        // its turn.
        if (styles.readOpen(text)) return
        if (text.isEmpty() || text.startsWith("'")) return
        val lower = text.lowercase()
        // "#red:Build;" gives an action-style marker "#red" and then the action "Build", so the
        // marker comes just before the action it colours.
        ACTION.matchEntire(text)?.let { match ->
            val (colour, body) = match.destructured
            if (colour.isNotEmpty()) marker(ACTION_STYLE_PREFIX, colour)
            // Without the closing ';' the rest of the line starts a multi-line action.
            if (body.endsWith(";")) {
                add(Activity.ActionActivity(TextLabel(body.removeSuffix(";"))))
            } else {
                multiLine = mutableListOf(body)
                multiLineNote = false
            }
            return
        }
        // "note left: Check" gives a note at once; "note", "note right" or "floating note" with no
        // text after a colon opens a multi-line note.
        NOTE.matchEntire(text)?.let { match ->
            val body = match.groupValues[1]
            if (body.isNotEmpty()) add(Activity.NoteActivity(TextLabel(body.trim()))) else {
                multiLine = mutableListOf()
                multiLineNote = true
            }
            return
        }
        // "|#pink|Build|" gives the swimlane marker "Build|||#pink", and "|Build|" gives "Build".
        LANE.matchEntire(text)?.let { match ->
            val (colour, name) = match.destructured
            marker(SWIMLANE_PREFIX, if (colour.isEmpty()) name.trim() else "${name.trim()}|||$colour")
            return
        }
        // The block openers are tested before the keyword table below, so "if (x) then (yes)"
        // opens a block; "elseif (...)" does not match here because the pattern is anchored at the
        // start.
        conditionOf(text, "if")?.let { return push(Block("if", it)) }
        conditionOf(text, "elseif")?.let { condition ->
            require(open.lastOrNull()?.keyword in setOf("if", "elseif") && open.last().lists.size == 1) { "'elseif' outside an 'if'" }
            open.last().lists += mutableListOf<Activity>()
            return push(Block("elseif", condition))
        }
        conditionOf(text, "while")?.let { return push(Block("while", it)) }
        when {
            lower == "start" -> attributes[HAS_START] = "true"
            lower == "stop" || lower == "end" -> stop()
            // "else", "else (no)" and "else x" match, and "elsewhere" does not; lower[4] is read
            // only when lower is longer than "else", and the text after else is dropped.
            lower.startsWith("else") && (lower == "else" || lower[4] == ' ' || lower[4] == '(') -> {
                require(open.lastOrNull()?.keyword in setOf("if", "elseif") && open.last().lists.size == 1) { "'else' outside an 'if'" }
                open.last().lists += mutableListOf<Activity>()
            }
            lower.startsWith("endif") || lower == "end if" -> {
                require(open.lastOrNull()?.keyword in setOf("if", "elseif")) { "'endif' without an 'if'" }
                // Closes the nested elseif blocks first, each into the else list of the block
                // below it, then the if itself.
                while (open.last().keyword == "elseif") close()
                close()
            }
            lower.startsWith("endwhile") || lower.startsWith("end while") -> {
                require(open.lastOrNull()?.keyword == "while") { "'endwhile' without a 'while'" }
                close()
            }
            lower == "repeat" -> push(Block("repeat", ""))
            lower.startsWith("repeat while") || lower.startsWith("repeatwhile") -> {
                require(open.lastOrNull()?.keyword == "repeat") { "'repeat while' without a 'repeat'" }
                // "repeat while (more?) is (yes)" becomes "while (more?) is (yes)" so conditionOf
                // can read it, giving "more?"; without parentheses the condition is "".
                open.last().condition = conditionOf(text.replaceFirst(Regex("(?i)repeat\\s*while"), "while"), "while") ?: ""
                close()
            }
            lower == "fork" -> push(Block("fork", ""))
            lower == "fork again" -> {
                require(open.lastOrNull()?.keyword == "fork") { "'fork again' outside a 'fork'" }
                open.last().lists += mutableListOf<Activity>()
            }
            lower.startsWith("end fork") || lower.startsWith("endfork") -> {
                require(open.lastOrNull()?.keyword == "fork") { "'end fork' without a 'fork'" }
                close()
            }
            // "-> yes;" gives the edge-label marker "yes"; a bare arrow adds nothing.
            lower.startsWith("->") -> {
                val label = text.removePrefix("->").trim().removeSuffix(";").trim()
                if (label.isNotEmpty()) marker(EDGE_LABEL_PREFIX, label)
            }
            // The name keeps its case because it is cut from text, not lower; "label " is six
            // characters.
            lower.startsWith("label ") -> marker(NODE_REF_PREFIX, text.substring(6).trim())
            lower.startsWith("goto ") -> marker(EDGE_TARGET_PREFIX, text.substring(5).trim())
            // "=== B1 ===" gives the sync-bar marker "B1"; trim drops the equals signs and spaces
            // at both ends.
            SYNC_BAR.matches(text) -> marker(SYNC_BAR_PREFIX, text.trim('=', ' '))
            else -> require(styles.readStart(text, lower)) { "cannot read this line: $text" }
        }
    }

    /** The text in the parentheses after [keyword], or null when [text] is no such line. */
    private fun conditionOf(text: String, keyword: String): String? =
        Regex("""^$keyword\s*\((.*?)\)(\s.*)?$""", RegexOption.IGNORE_CASE).find(text)?.groupValues?.get(1)?.trim()

    private fun push(block: Block) {
        open.addLast(block)
    }

    /**
     * The block is popped before add, so current is the enclosing list and the built block lands
     * there, not in itself.
     */
    private fun close() {
        val block = open.removeLast()
        add(block.build(null))
    }

    private fun finishMultiLine(lines: List<String>) {
        // Cleared first so the next line is read as a statement; the joined text is trimmed as a
        // whole, so blank first or last lines vanish.
        multiLine = null
        val label = TextLabel(lines.joinToString("\n").trim())
        add(if (multiLineNote) Activity.NoteActivity(label) else Activity.ActionActivity(label))
    }

    /**
     * At the top level the diagram gets its stop; inside a block the last node of the branch is
     * bound to a name and linked to the stop.
     */
    private fun stop() {
        // The flag is set at every level. Inside a block, the last real node of the branch gets a
        // reference placed just before it, and an edge-stop marker goes at the end: [A, B] becomes
        // [A, ref stop#0, B, edge-stop stop#0]. A branch holding only markers gets nothing more.
        attributes[HAS_STOP] = "true"
        if (open.isEmpty()) return
        val list = current
        val last = list.indexOfLast { !isMarker(it) }
        if (last < 0) return
        val ref = "stop#${stopCount++}"
        list.add(last, Activity.NoteActivity(TextLabel(NODE_REF_PREFIX + ref)))
        marker(EDGE_STOP_PREFIX, ref)
    }

    private fun isMarker(activity: Activity): Boolean =
        activity is Activity.NoteActivity && (activity.label as? TextLabel)?.text?.startsWith("__plantuml_") == true

    /** The key of [scope]'s [property]: the boxes take every field but color, the small elements those they keep. */
    private fun styleKey(scope: String, property: String, known: Map<String, String>): String {
        // getValue throws for a scope not in SCOPES; the reader is built with SCOPES.keys as its
        // scopes.
        val element = SCOPES.getValue(scope)
        val named = known[property]
        // With known = PROPERTIES, scope "activity" with "backgroundcolor" gives named "fill".
        // "action.fill" is not in FIELDS, so the box keeps "fill". "activityend" with
        // "backgroundcolor" finds "stop.fill" in FIELDS, giving "stroke". "activity" with "color"
        // fails the require.
        val field = requireNotNull(FIELDS["$element.$named"] ?: named.takeIf { element in BOXES && it != "color" }) {
            "unknown skinparam: $scope$property"
        }
        return "plantuml.activity.style.$element.$field"
    }

    /**
     * Marker prefixes the renderer reads; every one starts with "__plantuml_", which isMarker
     * relies on.
     */
    companion object {
        private const val HAS_START = "plantuml.activity.hasStart"
        private const val HAS_STOP = "plantuml.activity.hasStop"
        /**
         * The swimlane text is the name, or name|||colour when a colour was given.
         */
        private const val SWIMLANE_PREFIX = "__plantuml_swimlane__::"
        private const val EDGE_LABEL_PREFIX = "__plantuml_edge_label__::"
        private const val ACTION_STYLE_PREFIX = "__plantuml_action_style__::"
        private const val REPEAT_PREFIX = "__plantuml_repeat__::"
        private const val SYNC_BAR_PREFIX = "__plantuml_sync_bar__::"
        private const val EDGE_TARGET_PREFIX = "__plantuml_edge_target__::"
        private const val NODE_REF_PREFIX = "__plantuml_node_ref__::"
        private const val EDGE_STOP_PREFIX = "__plantuml_edge_stop__::"

        /**
         * The colour is a '#' followed by word characters only, and the body may span newlines.
         */
        private val ACTION = Regex("""^(#\w+)?:(.*)$""", RegexOption.DOT_MATCHES_ALL)
        private val NOTE = Regex("""^(?:floating\s+)?note(?:\s+(?:left|right))?\s*(?::\s*(.*))?$""", RegexOption.IGNORE_CASE)
        /**
         * A lane name may hold no '|'.
         */
        private val LANE = Regex("""^\|(?:(#\w+)\|)?([^|]+)\|$""")
        /**
         * At least three '=' on each side.
         */
        private val SYNC_BAR = Regex("""^===+[^=]*===+$""")

        /** The skinparam and style scopes, and the element whose style each sets. */
        private val SCOPES = mapOf(
            "activitydiamond" to "decision", "activitybar" to "bar", "activitystart" to "start",
            "activityend" to "stop", "activity" to "action", "note" to "note", "arrow" to "edge",
        )
        /**
         * Keys are lowercase property names; bordercolor and linecolor both become stroke, and
         * borderthickness and linethickness both become lineThickness.
         */
        private val PROPERTIES = mapOf(
            "backgroundcolor" to "fill", "bordercolor" to "stroke", "linecolor" to "stroke", "fontcolor" to "text",
            "fontsize" to "fontSize", "fontname" to "fontName", "borderthickness" to "lineThickness",
            "linethickness" to "lineThickness", "shadowing" to "shadowing", "color" to "color",
        )

        private val BOXES = setOf("action", "decision", "note")

        /** The fields the small elements keep, by what a property names; the boxes take every field but color. */
        private val FIELDS = mapOf(
            "bar.fill" to "fill", "bar.color" to "fill", "bar.text" to "text", "bar.fontSize" to "fontSize",
            "bar.fontName" to "fontName", "bar.lineThickness" to "lineThickness", "bar.shadowing" to "shadowing",
            "start.fill" to "fill", "start.color" to "fill", "start.lineThickness" to "lineThickness",
            "start.shadowing" to "shadowing", "stop.stroke" to "stroke", "stop.color" to "stroke",
            "stop.fill" to "stroke", "stop.lineThickness" to "lineThickness", "stop.shadowing" to "shadowing",
            "edge.color" to "color", "edge.stroke" to "color",
        )
    }
}
