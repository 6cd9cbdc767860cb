package diagram.parser.state

import batch.BatchResult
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
import parsing.LineReader
import parsing.SkinparamReader

/**
 * The PlantUML state diagram parser, fed one body line at a time (`@startuml`/`@enduml` are read
 * by the engine). States, composites and their concurrent regions, `[*]` start and end, `[H]` and
 * `[H*]` history, choice/fork/join, notes and transitions build the [StateIR]; `skinparam` lines
 * and `<style>` blocks fill its style settings. A line it cannot read becomes a diagnostic and the
 * rest still draws.
 */
class StateIrStore {
    /**
     * Insertion order is declaration order, which the snapshot keeps.
     */
    private val states = LinkedHashMap<String, StateEntry>()
    /** The description lines of each state, shown under its name. */
    private val descriptions = HashMap<String, MutableList<String>>()
    private val notes = mutableListOf<StateNote>()
    private val transitions = mutableListOf<StateTransition>()
    private val lines = LineReader()
    private val skinParams = LinkedHashMap<String, String>()
    private val styles = SkinparamReader(
        skinParams, SCOPES, SkinparamReader.SKINPARAM_PROPERTIES, SkinparamReader.STYLE_PROPERTIES, key = ::styleKey,
    )
    /** The open composites, innermost last, each with the scope that takes new states: itself or its current region. */
    private val open = ArrayDeque<Pair<String, String>>()
    /**
     * One counter serves every composite, so region ids never repeat across the diagram.
     */
    private var regionCount = 0
    /** A multi-line note waiting for `end note`: its target, side and lines so far. */
    private var openNote: Triple<String, NotePlacement, MutableList<String>>? = null
    private var direction = PortDirection.TopToBottom

    fun createTextBlock(line: String): BatchResult = lines.read(line) { text, _ -> readLine(text) }

    /** At the end of the text an open `{` or note becomes a diagnostic; the note still shows. */
    fun createBooleanBlock(isFinal: Boolean): BatchResult = lines.end { changes ->
        if (isFinal) {
            // An unclosed note is still added with the lines it has, so its text is not lost.
            openNote?.let { (target, side, noteLines) ->
                lines.report("note without 'end note'", changes)
                notes += StateNote(label(noteLines.joinToString("\n")), target, side)
                openNote = null
            }
            if (open.isNotEmpty()) lines.report("'{' without a closing '}'", changes)
            open.clear()
            styles.close()
        }
    }

    fun snapshot(): StateIR = StateIR(
        states.values.map { s -> descriptions[s.id]?.let { s.copy(label = (listOf(s.name) + it).joinToString("\n")) } ?: s },
        notes.toList(),
        transitions.toList(),
        StateSettings(direction, skinParams.toMap()),
    )

    fun diagnosticsSnapshot(): List<Diagnostic> = lines.diagnostics()

    private fun readLine(text: String) {
        // While a note is open every line is note text, including blank and `'` lines.
        openNote?.let { (target, side, lines) ->
            if (text.equals("end note", ignoreCase = true) || text.equals("endnote", ignoreCase = true)) {
                notes += StateNote(label(lines.joinToString("\n")), target, side)
                openNote = null
            } else {
                lines += text
            }
            return
        }
        // An open style block sees the line before the blank and comment checks.
        if (styles.readOpen(text)) return
        if (text.isEmpty() || text.startsWith("'")) return
        val lower = text.lowercase()
        if (styles.readStart(text, lower)) return
        when {
            lower == "left to right direction" -> direction = PortDirection.LeftToRight
            lower == "top to bottom direction" -> direction = PortDirection.TopToBottom
            text == "}" -> {
                require(open.isNotEmpty()) { "'}' without an open composite state" }
                open.removeLast()
            }
            text == "--" || text == "||" -> newRegion()
            lower.startsWith("state ") -> readState(text.substring("state".length).trim())
            lower.startsWith("note ") -> readNote(text)
            else -> readStatement(text)
        }
    }

    /** `--` or `||`: the composite's states so far become its first region, and a new region takes the states that follow. */
    private fun newRegion() {
        val (composite, scope) = requireNotNull(open.lastOrNull()) { "a region separator outside a composite state" }
        // On the first separator the states so far move into a new unnamed region. For example,
        // `state A {` holding B and C, then `--`, gives A the regions #1 (B, C) and #2; each later
        // `--` only adds a region.
        if (scope == composite) {
            val first = REGION_PREFIX + ++regionCount
            states[first] = StateEntry(first, StateKind.COMPOSITE, name = "", children = states.getValue(composite).children)
            update(composite) { it.copy(children = listOf(NodeId(first))) }
        }
        val next = REGION_PREFIX + ++regionCount
        states[next] = StateEntry(next, StateKind.COMPOSITE, name = "")
        update(composite) { it.copy(children = it.children + NodeId(next)) }
        // States that follow join the new region, not the composite itself.
        open[open.lastIndex] = composite to next
    }

    /** `state Id`, `state "Name" as Id`, with `<<choice>>`, `<<fork>>` or `<<join>>`, then `{` or `: description`. */
    private fun readState(rest: String) {
        val match = requireNotNull(STATE.matchEntire(rest)) { "cannot read state declaration: state $rest" }
        val (quoted, alias, plain, stereotype, brace, description) = match.destructured
        // The id is the plain name or the alias; a quoted name is only shown.
        val id = plain.ifEmpty { alias }
        declare(id)
        if (quoted.isNotEmpty()) update(id) { it.copy(name = quoted) }
        when (stereotype) {
            "" -> {}
            "choice" -> update(id) { it.copy(kind = StateKind.CHOICE) }
            "fork" -> update(id) { it.copy(kind = StateKind.FORK) }
            "join" -> update(id) { it.copy(kind = StateKind.JOIN) }
            else -> throw IllegalArgumentException("unknown state stereotype: <<$stereotype>>")
        }
        if (description.isNotEmpty()) descriptions.getOrPut(id) { mutableListOf() } += display(description)
        if (brace.isNotEmpty()) {
            // Set after the stereotype, so `state X <<choice>> {` ends up a composite.
            update(id) { it.copy(kind = StateKind.COMPOSITE) }
            open.addLast(id to id)
        }
    }

    /** `note left of Id : text` on one line, or `note top of Id` up to `end note`. */
    private fun readNote(line: String) {
        val match = requireNotNull(NOTE.matchEntire(line)) { "cannot read note: $line" }
        val (side, target, text) = match.destructured
        val placement = NotePlacement.valueOf(side.uppercase())
        declare(target)
        // Only a missing colon opens a multi-line note; `note left of A :` is a one-line empty
        // note.
        if (text.isEmpty() && !line.contains(':')) {
            openNote = Triple(target, placement, mutableListOf())
        } else {
            notes += StateNote(label(text.trim()), target, placement)
        }
    }

    /** `A --> B : label` (also `->`, `-up->`, `-left->`, ...), `Id : description`, or a bare id. */
    private fun readStatement(line: String) {
        TRANSITION.matchEntire(line)?.let { arrow ->
            val (from, to, text) = arrow.destructured
            // A blank label after `:` gives no label at all.
            transitions += StateTransition(endpoint(from, source = true), endpoint(to, source = false), text.trim().ifEmpty { null }?.let(::label))
            return
        }
        DESCRIPTION.matchEntire(line)?.let { description ->
            val id = description.groupValues[1]
            declare(id)
            descriptions.getOrPut(id) { mutableListOf() } += display(description.groupValues[2].trim())
            return
        }
        require(ID.matches(line)) { "cannot read this line: $line" }
        declare(line)
    }

    /**
     * `[*]` is this scope's start when a source, its end when a target; `[H]` and `[H*]` are the
     * enclosing composite's history; any other id is declared as it stands.
     */
    private fun endpoint(text: String, source: Boolean): String {
        // Start and end are separate states, each scoped, for example `A/[*]start` in A,
        // `A/2/[*]end` in A's region #2, and `[*]start` at the top.
        val (kind, id) = when (text) {
            "[*]" -> (if (source) StateKind.INITIAL else StateKind.FINAL) to scopePrefix() + if (source) "[*]start" else "[*]end"
            "[H]", "[H*]" -> (if (text == "[H]") StateKind.HISTORY else StateKind.DEEP_HISTORY) to
                (open.lastOrNull()?.let { "${it.first}/" } ?: "") + text
            else -> return text.also { declare(it) }
        }
        declare(id)
        // Kind and name are set on every use; only the first use places the state in a scope.
        update(id) { it.copy(kind = kind, name = "") }
        return id
    }

    /** `Id/` inside composite Id, `Id/<n>/` inside its region n, empty at the top. */
    private fun scopePrefix(): String = open.lastOrNull()?.let { (composite, scope) ->
        if (scope == composite) "$composite/" else "$composite/${scope.substringAfter('#')}/"
    } ?: ""

    /** A state joins the scope it is first mentioned in. */
    private fun declare(id: String) {
        if (id in states) return
        states[id] = StateEntry(id)
        // The scope is the composite or its current region; at the top a state has no parent.
        val parent = open.lastOrNull()?.second ?: return
        update(parent) { it.copy(children = it.children + NodeId(id)) }
    }

    private fun update(id: String, change: (StateEntry) -> StateEntry) {
        // Throws for an undeclared id, so callers declare first.
        states[id] = change(states.getValue(id))
    }

    private fun styleKey(scope: String, property: String, known: Map<String, String>): String {
        if (scope == "arrow") {
            // An arrow takes only its colour, under either name.
            require(property == "color" || property == "linecolor") { "unknown arrow property: $property" }
            return "plantuml.state.style.edge.color"
        }
        return "plantuml.state.style.$scope.${requireNotNull(known[property]) { "unknown style property: $property" }}"
    }

    private fun label(text: String) = NodeLabel.TextLabel(display(text))

    /**
     * A literal two-character `\n` becomes a line break.
     */
    private fun display(text: String) = text.replace("\\n", "\n")

    companion object {
        /** The element scopes whose style a skinparam or style rule can set. */
        val SCOPES = setOf("state", "note", "arrow")

        private const val REGION_PREFIX = "__plantuml_state_region__#"
        private const val NAME = """[A-Za-z0-9_][\w.]*"""
        private const val END = """\[\*]|\[H\*?]|$NAME"""
        private val ID = Regex(NAME)
        // A quoted name needs `as Id`; the stereotype comes before `{` or `: description`.
        private val STATE = Regex("""(?:"([^"]*)"\s+as\s+($NAME)|($NAME))\s*(?:<<(\w+)>>)?\s*(?:(\{)|:\s*(.+))?""")
        private val NOTE = Regex("""note\s+(left|right|top|bottom)\s+of\s+($NAME)\s*(?::\s*(.*))?""", RegexOption.IGNORE_CASE)
        private val DESCRIPTION = Regex("""($NAME)\s*:\s*(.+)""")
        // Any number of dashes and an optional direction word are accepted; the direction is not
        // kept.
        private val TRANSITION = Regex("""($END)\s*-+(?:(?:up|down|left|right|u|d|l|r)-+)?>\s*($END)\s*(?::(.*))?""")
    }
}
