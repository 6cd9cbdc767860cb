package state

import batch.BatchItem
import batch.BatchResult
import diagram.mermaid.StyleOverrides
import ir.Diagnostic
import ir.NodeId
import ir.NodeLabel
import ir.NotePlacement
import ir.PortDirection
import ir.StateEntry
import ir.StateIR
import ir.StateKind
import ir.StateNote
import ir.StateSettings
import ir.StateTransition
import parser.LineReader
import parser.readClassDef
import parser.readIdStyle

/**
 * The Mermaid state diagram parser, fed one source line at a time. States, composites, `[*]`
 * start and end, choice/fork/join, notes and transitions build the [StateIR]; `classDef`, `class`,
 * `:::` and `style` fill [styles]. A line it cannot read becomes a diagnostic and the rest still draws.
 */
class StateProvider {
    /** The style rules read so far; the state renderer binds them. */
    val styles = StyleOverrides()

    private val states = LinkedHashMap<String, StateEntry>()
    private val notes = mutableListOf<StateNote>()
    private val transitions = mutableListOf<StateTransition>()
    private val lineReader = LineReader(LineReader.WITHOUT_SEMICOLON)
    /** The composites whose `{` is still open, innermost last. */
    private val open = ArrayDeque<String>()
    /** A multi-line note waiting for `end note`: its target, side and lines so far. */
    private var openNote: Triple<String, NotePlacement, MutableList<String>>? = null
    private var direction = PortDirection.TopToBottom
    private var headerSeen = false

    fun applyBatch(items: List<BatchItem>): BatchResult = lineReader.read(items) { line, _ -> readLine(line) }

    fun snapshot(): StateIR = StateIR(states.values.toList(), notes.toList(), transitions.toList(), StateSettings(direction))

    fun diagnosticsSnapshot(): List<Diagnostic> = lineReader.diagnostics.toList()

    private fun readLine(line: String) {
        // While a note is open, every line is note text until one that is exactly "end note".
        openNote?.let { (target, side, lines) ->
            if (line == "end note") {
                notes += StateNote(NodeLabel.TextLabel(lines.joinToString("\n")), target, side)
                openNote = null
            } else {
                lines += line
            }
            return
        }
        val words = line.split(Regex("\\s+"))
        if (!headerSeen) {
            require(words[0] == "stateDiagram" || words[0] == "stateDiagram-v2") { "expected a stateDiagram header: $line" }
            headerSeen = true
            return
        }
        when (words[0]) {
            "}" -> {
                require(words.size == 1 && open.isNotEmpty()) { "'}' without an open composite state" }
                open.removeLast()
            }
            "direction" -> if (open.isEmpty()) direction = readDirection(words.getOrNull(1) ?: "TB")
            "classDef" -> readClassDef(words, line, styles)
            "class" -> {
                require(words.size == 3) { "class needs state ids and a class name" }
                words[1].split(',').forEach { assignClass(it, words[2]) }
            }
            "style" -> readIdStyle(words, line, styles, "state")
            "state" -> readState(line.removePrefix("state").trim())
            "note" -> readNote(line)
            else -> readStatement(line)
        }
    }

    private fun readDirection(word: String): PortDirection = when (word.uppercase()) {
        "TB", "TD" -> PortDirection.TopToBottom
        "BT" -> PortDirection.BottomToTop
        "LR" -> PortDirection.LeftToRight
        "RL" -> PortDirection.RightToLeft
        else -> throw IllegalArgumentException("unknown direction: $word")
    }

    /** `state id`, `state "Name" as id`, either with `{` to open a composite, or `state id <<choice>>`. */
    private fun readState(rest: String) {
        val match = requireNotNull(STATE.matchEntire(rest)) { "cannot read state declaration: state $rest" }
        val (quoted, alias, plain, stereotype, brace) = match.destructured
        val id = readId(plain.ifEmpty { alias })
        declare(id)
        if (quoted.isNotEmpty()) update(id) { it.copy(name = quoted) }
        when (stereotype) {
            "" -> {}
            "choice" -> update(id) { it.copy(kind = StateKind.CHOICE) }
            "fork" -> update(id) { it.copy(kind = StateKind.FORK) }
            "join" -> update(id) { it.copy(kind = StateKind.JOIN) }
            else -> throw IllegalArgumentException("unknown state stereotype: <<$stereotype>>")
        }
        if (brace.isNotEmpty()) {
            // A brace makes the state a composite even after a stereotype, so `state x <<choice>>
            // {` ends as COMPOSITE.
            update(id) { it.copy(kind = StateKind.COMPOSITE) }
            // The composite is declared before it is pushed, so it joins the outer scope and the
            // states after it join it.
            open.addLast(id)
        }
    }

    /** `note left of id : text` on one line, or `note right of id` up to `end note`. */
    private fun readNote(line: String) {
        val match = requireNotNull(NOTE.matchEntire(line)) { "cannot read note: $line" }
        val (side, target, text) = match.destructured
        val placement = if (side == "left") NotePlacement.LEFT else NotePlacement.RIGHT
        declare(target)
        // A note opens a block only when the line has no colon, so `note left of A :` is a
        // one-line empty note.
        if (text.isEmpty() && !line.contains(':')) {
            openNote = Triple(target, placement, mutableListOf())
        } else {
            notes += StateNote(NodeLabel.TextLabel(text.trim()), target, placement)
        }
    }

    /** `A --> B : label`, `id : description`, or a bare id. */
    private fun readStatement(line: String) {
        val arrow = TRANSITION.matchEntire(line)
        if (arrow != null) {
            val (from, to, label) = arrow.destructured
            transitions += StateTransition(endpoint(from, source = true), endpoint(to, source = false), label.trim().ifEmpty { null }?.let { NodeLabel.TextLabel(it) })
            return
        }
        // A line with an arrow that fails the transition pattern is an error, not a description or
        // a bare id.
        require("-->" !in line) { "cannot read transition: $line" }
        val description = DESCRIPTION.matchEntire(line)
        if (description != null) {
            val id = readId(description.groupValues[1])
            declare(id)
            val text = description.groupValues[2].trim()
            // Repeated descriptions of one state are joined on new lines.
            update(id) { it.copy(label = if (it.label == null) text else it.label + "\n" + text) }
            return
        }
        declare(readId(line))
    }

    /** `[*]` is this scope's start when a source, its end when a target; any other id is declared as it stands. */
    private fun endpoint(text: String, source: Boolean): String {
        if (text != "[*]") return readId(text).also { declare(it) }
        val scope = open.lastOrNull()
        // `[*]` is scoped by the innermost open composite. Inside "A" it becomes "A/[*]start" or
        // "A/[*]end", and at top level "[*]start" or "[*]end".
        val id = (scope?.let { "$it/" } ?: "") + if (source) "[*]start" else "[*]end"
        declare(id)
        update(id) { it.copy(kind = if (source) StateKind.INITIAL else StateKind.FINAL, name = "") }
        return id
    }

    /** A state id, with an optional `:::class` suffix that assigns a class. */
    private fun readId(text: String): String {
        val match = requireNotNull(ID.matchEntire(text.trim())) { "not a state id: '$text'" }
        val id = match.groupValues[1]
        match.groups[2]?.let { assignClass(id, it.value) }
        return id
    }

    /** A state joins the composite it is first mentioned in. */
    private fun declare(id: String) {
        // The first mention decides the parent; later mentions inside another composite do not
        // move the state.
        if (id in states) return
        states[id] = StateEntry(id)
        val parent = open.lastOrNull() ?: return
        update(parent) { it.copy(children = it.children + NodeId(id)) }
    }

    private fun update(id: String, change: (StateEntry) -> StateEntry) {
        // getValue throws for an undeclared id, so every caller declares first.
        states[id] = change(states.getValue(id))
    }

    private fun assignClass(id: String, className: String) {
        val current = styles.classAssignments[NodeId(id)].orEmpty()
        // The class is added to those the id already has.
        styles.classAssignments = styles.classAssignments + (NodeId(id) to current + className)
    }

    private companion object {
        val ID = Regex("""([A-Za-z0-9_][A-Za-z0-9_.\-]*)(?::::([A-Za-z0-9_\-]+))?""")
        val STATE = Regex("""(?:"([^"]*)"\s+as\s+(\S+)|([^\s"{<]+))\s*(?:<<(\w+)>>)?\s*(\{)?""")
        val NOTE = Regex("""note\s+(left|right)\s+of\s+([A-Za-z0-9_][A-Za-z0-9_.\-]*)\s*(?::\s*(.*))?""")
        /**
         * The colon must not be followed by another one, so a `:::` class suffix is not read as a
         * description.
         */
        val DESCRIPTION = Regex("""([^:\s]+(?::::[A-Za-z0-9_\-]+)?)\s*:(?!:)\s*(.+)""")
        private const val END = """(\[\*]|[A-Za-z0-9_][A-Za-z0-9_.\-]*(?::::[A-Za-z0-9_\-]+)?)"""
        /**
         * Each end is `[*]` or an id with an optional `:::class`.
         */
        val TRANSITION = Regex("""$END\s*-->\s*$END\s*(?::(.*))?""")
    }
}
