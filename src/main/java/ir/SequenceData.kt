package ir

/**
 * A sequence diagram: participants in order of declaration or first mention, and messages in
 * source order, notes among them as NOTE messages. Fragments and activations name their first and
 * last message by index.
 */
data class SequenceData(
    val participants: List<Participant> = emptyList(),
    val messages: List<Message> = emptyList(),
    val fragments: List<Fragment> = emptyList(),
    val activations: List<Activation> = emptyList(),
) : DiagramSource {
    /**
     * id is what messages' from and to refer to; label is the text drawn for it.
     */
    data class Participant(val id: String, val label: NodeLabel)

    /** A note's `from` and `to` are the participants it stands beside or over. */
    data class Message(
        val from: String,
        val to: String,
        val kind: MessageKind,
        val label: NodeLabel,
        val hidden: Boolean = false,
        val deactivated: Boolean = false,
        val noteSide: NoteSide = NoteSide.OVER,
    )

    /**
     * The indices point into messages, which include notes, so adding or removing a note shifts
     * every later index.
     */
    data class Fragment(val type: FragmentType, val firstMessage: Int, val lastMessage: Int)

    /**
     * Uses the same message indices as Fragment.
     */
    data class Activation(val participant: String, val firstMessage: Int, val lastMessage: Int)

    enum class FragmentType { LOOP, ALT, OPT, PAR, CRITICAL, BREAK, RECT }

    enum class NoteSide { LEFT, RIGHT, OVER }
}

/** How a message line is drawn; NOTE marks a note. */
enum class MessageKind { SOLID, DASHED, OPEN, CROSS, NOTE }
