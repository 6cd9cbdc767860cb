package ir

/** A state diagram: its states (composites list their children), notes and transitions in source order. */
data class StateIR(
    val states: List<StateEntry> = emptyList(),
    val notes: List<StateNote> = emptyList(),
    val transitions: List<StateTransition> = emptyList(),
    val settings: StateSettings = StateSettings(),
) : DiagramSource

/** One state; [name] is its id or quoted name, [label] its description. */
data class StateEntry(
    val id: String,
    val kind: StateKind = StateKind.SIMPLE,
    val name: String = id,
    val label: String? = null,
    val children: List<NodeId> = emptyList(),
)

/**
 * A COMPOSITE entry is the kind whose children list is filled.
 */
enum class StateKind { INITIAL, FINAL, SIMPLE, COMPOSITE, CHOICE, FORK, JOIN, HISTORY, DEEP_HISTORY }

/** Which side of its target state a note stands on. */
enum class NotePlacement { LEFT, RIGHT, TOP, BOTTOM }

/**
 * target names a state by string, and placement says which side of it the note takes.
 */
data class StateNote(val label: NodeLabel, val target: String, val placement: NotePlacement)

/**
 * A transition written without text keeps a null label.
 */
data class StateTransition(val from: String, val to: String, val label: NodeLabel? = null)

/** The rank direction and the style settings by key. */
data class StateSettings(
    val direction: PortDirection = PortDirection.TopToBottom,
    val skinParams: Map<String, String> = emptyMap(),
)
