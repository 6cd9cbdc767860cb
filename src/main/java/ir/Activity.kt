package ir

/** One statement of a PlantUML activity diagram. */
sealed class Activity {
    /** An action, `:text;`. */
    data class ActionActivity(val label: NodeLabel) : Activity()

    /** A note, or a marker the parser records for the renderer (lane switch, arrow label, ...). */
    data class NoteActivity(val label: NodeLabel) : Activity()

    /** `if (condition)`, its then branch and its else branch (an `elseif` is a nested conditional). */
    data class ConditionalActivity(
        val condition: NodeLabel,
        val thenBranch: List<Activity>,
        val elseBranch: List<Activity>,
    ) : Activity()

    /** `while (condition)` or `repeat`, with its body. */
    data class LoopActivity(val condition: NodeLabel, val body: List<Activity>) : Activity()

    /** `fork`, one statement list per branch. */
    data class BranchActivity(val branches: List<List<Activity>>) : Activity()
}

/** A PlantUML activity diagram: its top-level statements, and start, stop and style in [source]'s attributes. */
data class ActivityDiagram(
    val activities: List<Activity> = emptyList(),
    val source: GraphConfig = GraphConfig(),
) : DiagramSource
