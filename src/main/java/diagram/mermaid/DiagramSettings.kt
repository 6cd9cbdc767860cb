package diagram.mermaid

import app.task.Task

/**
 * The renderer options of one Mermaid session, as `bindOptions` takes them; running the task
 * clears them.
 */
class DiagramSettings(val options: MutableMap<String, String> = mutableMapOf()) : Task {
    override fun execute() {
        // The map is cleared in place, so whoever holds it sees it empty.
        options.clear()
    }
}
