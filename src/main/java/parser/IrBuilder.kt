/*
 * Reads sequence-diagram lines into four lists: participants, messages, fragments (blocks) and
 * activations, where blocks and activations refer to messages by index. A block or activation
 * starts with a last index of -1 and its own index pushed on a stack. end, deactivate or a '-'
 * message pops the innermost one and fills in its last index, and snapshot closes whatever is
 * still open. Notes are stored as messages too, so they take up indices and fall inside the ranges
 * of blocks and activations.
 */
package parser

import batch.BatchItem
import batch.BatchResult
import ir.Diagnostic
import ir.MessageKind
import ir.NodeLabel
import ir.SequenceData
import ir.SequenceData.FragmentType
import ir.SequenceData.NoteSide

/**
 * The Mermaid sequence parser, fed one source line at a time: the `sequenceDiagram` header,
 * `participant`/`actor` declarations, messages with their `+`/`-` activations, `activate` and
 * `deactivate`, notes, and blocks from `loop`, `alt`, ... to `end`. A line it cannot read becomes
 * a diagnostic and the rest of the diagram still draws.
 */
class IrBuilder {
    /**
     * Insertion order is first declaration or first mention. A later participant line for the same
     * id relabels it in place without moving it.
     */
    private val participants = LinkedHashMap<String, SequenceData.Participant>()
    private val messages = mutableListOf<SequenceData.Message>()
    private val fragments = mutableListOf<SequenceData.Fragment>()
    private val activations = mutableListOf<SequenceData.Activation>()
    /** Indices of the blocks not ended yet, innermost last. */
    private val openFragments = ArrayList<Int>()
    /** Per participant, the indices of its activations not ended yet, innermost last. */
    private val openActivations = HashMap<String, ArrayList<Int>>()
    /**
     * Lines reach readLine trimmed and without a trailing ';'.
     */
    private val lineReader = LineReader(LineReader.WITHOUT_SEMICOLON)
    private var headerSeen = false

    fun acceptLine(items: List<BatchItem>): BatchResult = lineReader.read(items) { line, _ -> readLine(line) }

    /** Blocks and activations still open run to the last message so far; empty ones are left out. */
    fun snapshot(): SequenceData {
        // With no messages this is -1, so the filter below drops every open block and activation.
        val last = messages.lastIndex
        val openActs = openActivations.values.flatten()
        // An empty range is dropped: a loop opened when 3 messages exist and ended before another
        // one gets first 3 and last 2.
        return SequenceData(
            participants.values.toList(),
            messages.toList(),
            fragments.mapIndexed { i, f -> if (i in openFragments) f.copy(lastMessage = last) else f }
                .filter { it.firstMessage <= it.lastMessage },
            activations.mapIndexed { i, a -> if (i in openActs) a.copy(lastMessage = last) else a }
                .filter { it.firstMessage <= it.lastMessage },
        )
    }

    fun diagnosticsSnapshot(): List<Diagnostic> = lineReader.diagnostics.toList()

    private fun readLine(line: String) {
        // Cut at a tab as well as a space, so a keyword followed by a tab is still found; rest is
        // what follows the keyword.
        val keyword = line.substringBefore(' ').substringBefore('\t')
        if (!headerSeen) {
            require(line == "sequenceDiagram") { "expected a sequenceDiagram header: $line" }
            headerSeen = true
            return
        }
        val rest = line.removePrefix(keyword).trim()
        when {
            keyword == "participant" || keyword == "actor" -> {
                require(rest.isNotEmpty()) { "expected a name after $keyword" }
                // participant A as Alice gives the id A and the label Alice; without ' as ' the
                // label is the id.
                val id = rest.substringBefore(" as ").trim()
                val label = rest.substringAfter(" as ", id).trim()
                participants[id] = SequenceData.Participant(id, NodeLabel.TextLabel(label))
            }
            // An activate line starts at the last message read, or at 0 before any message, so the
            // activation covers the message just above it.
            keyword == "activate" -> activate(mention(rest), messages.lastIndex.coerceAtLeast(0))
            // Before any message the last index is -1, which leaves the activation empty, and
            // snapshot drops it.
            keyword == "deactivate" -> deactivate(mention(rest), messages.lastIndex)
            keyword.equals("note", ignoreCase = true) -> readNote(line)
            BLOCKS.containsKey(keyword) -> {
                openFragments += fragments.size
                // A block starts at the next message to come; -1 marks it as open.
                fragments += SequenceData.Fragment(BLOCKS.getValue(keyword), messages.size, -1)
            }
            keyword in SECTIONS -> {
                // A section only checks that the innermost open block is of the kind it divides.
                // It records nothing, so an else does not split the alt's range.
                val open = openFragments.lastOrNull()?.let { fragments[it].type }
                require(open == SECTIONS[keyword]) { "$keyword outside a ${SECTIONS[keyword]?.name?.lowercase()} block" }
            }
            // Only a bare end closes a block. end followed by more text falls through to
            // readMessage.
            line == "end" -> {
                require(openFragments.isNotEmpty()) { "end without an open block" }
                val index = openFragments.removeAt(openFragments.lastIndex)
                fragments[index] = fragments[index].copy(lastMessage = messages.lastIndex)
            }
            else -> readMessage(line)
        }
    }

    private fun readMessage(line: String) {
        val match = MESSAGE.matchEntire(line) ?: throw IllegalArgumentException("cannot read this line: $line")
        val (fromText, arrow, sign, toText, text) = match.destructured
        val from = mention(fromText)
        val to = mention(toText)
        // The kind comes from what is left after the leading dashes: -> and ->> are solid, --> and
        // -->> dashed, -x and --x both cross, -) and --) open.
        val kind = when (arrow.trimStart('-')) {
            ">>", ">" -> if (arrow.startsWith("--")) MessageKind.DASHED else MessageKind.SOLID
            "x" -> MessageKind.CROSS
            else -> MessageKind.OPEN
        }
        // The index this message will get, used before it is appended: + starts the target's
        // activation at this message, and - ends the sender's innermost activation here.
        val index = messages.size
        // Both names were already registered by mention, so they stay even when deactivate fails
        // and the line becomes a diagnostic.
        when (sign) {
            "+" -> activate(to, index)
            "-" -> deactivate(from, index)
        }
        messages += SequenceData.Message(from, to, kind, NodeLabel.TextLabel(text.trim()))
    }

    private fun readNote(line: String) {
        val match = NOTE.matchEntire(line) ?: throw IllegalArgumentException("expected Note left of|right of|over X: text: $line")
        val (place, names, text) = match.destructured
        // Every name is registered before the count is checked, so a rejected note with three
        // names still adds all three.
        val ids = names.split(',').map { mention(it) }
        require(ids.size <= 2) { "a note stands over one or two participants: $line" }
        // Case and spacing are normalised, so Left   Of reads as left of. Anything else NOTE can
        // match is over.
        val side = when (place.lowercase().replace(Regex("\\s+"), " ")) {
            "left of" -> NoteSide.LEFT
            "right of" -> NoteSide.RIGHT
            else -> NoteSide.OVER
        }
        require(ids.size == 1 || side == NoteSide.OVER) { "only a note over may span two participants: $line" }
        // A note is a message from the first named participant to the last one, the same
        // participant when only one is named.
        messages += SequenceData.Message(ids.first(), ids.last(), MessageKind.NOTE, NodeLabel.TextLabel(text.trim()), noteSide = side)
    }

    private fun activate(id: String, first: Int) {
        // The new activation's index goes on this participant's own stack, so nested activations
        // of one participant close innermost first.
        openActivations.getOrPut(id) { ArrayList() } += activations.size
        activations += SequenceData.Activation(id, first, -1)
    }

    private fun deactivate(id: String, last: Int) {
        val open = openActivations[id]
        require(!open.isNullOrEmpty()) { "$id is not active" }
        // Pops the innermost open activation of that participant, whichever order the participants
        // were activated in.
        val index = open.removeAt(open.lastIndex)
        activations[index] = activations[index].copy(lastMessage = last)
    }

    /** The participant of that id, added in order of first mention when it was not declared. */
    private fun mention(name: String): String {
        val id = name.trim()
        require(id.isNotEmpty()) { "expected a participant name" }
        participants.getOrPut(id) { SequenceData.Participant(id, NodeLabel.TextLabel(id)) }
        return id
    }

    private companion object {
        val BLOCKS = mapOf(
            "loop" to FragmentType.LOOP, "alt" to FragmentType.ALT, "opt" to FragmentType.OPT,
            "par" to FragmentType.PAR, "critical" to FragmentType.CRITICAL, "break" to FragmentType.BREAK,
            "rect" to FragmentType.RECT,
        )
        /** The section keywords and the block each may divide. */
        val SECTIONS = mapOf("else" to FragmentType.ALT, "and" to FragmentType.PAR, "option" to FragmentType.CRITICAL)
        /**
         * The name groups are lazy, so they stop at the first arrow. Longer arrows come before
         * their prefixes in the alternation, so -->> is not read as -->. Without a ':' the text
         * group is empty and the message gets an empty label.
         */
        val MESSAGE = Regex("([^:]+?)\\s*(-->>|->>|-->|->|--x|-x|--\\)|-\\))([+-]?)\\s*([^:]+?)\\s*(?::(.*))?")
        /**
         * (?i) makes the keyword and place words case-insensitive; the names are everything up to
         * the colon, split by commas in readNote.
         */
        val NOTE = Regex("(?i)note\\s+(left\\s+of|right\\s+of|over)\\s+([^:]+?)\\s*:(.*)")
    }
}
