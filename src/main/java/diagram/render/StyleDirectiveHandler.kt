package diagram.render

import batch.Change
import app.task.Task
import app.task.TaskHolder

/**
 * Handles PlantUML style/skinparam/block-line directive collection.
 *
 * Covers block line collection, `<style>` tag detection, `skinparam`
 * routing, warning emission, and block-adding.
 */
class StyleDirectiveHandler(
    override val settings: BlockLineCollector,
    private val skinparamFilter: SkinparamFilter,
) : TaskHolder {

    override fun getTask(): Task = settings
    override fun runTask() = super<TaskHolder>.runTask()

    /**
     * Consume a line if it is a block line, a skipped line, part of a
     * `<style>` block, or a `skinparam` directive.
     *
     * @param plainLines receives style lines as plain text when no [renderer] is available
     * @param changes    receives the changes produced by [renderer]
     * @param warning    creates the change added for a `skinparam` that is not accepted
     * @return true if the line was consumed
     */
    @Suppress("LongParameterList")
    fun handleLine(
        line: String,
        ownKind: DiagramType?,
        renderer: StructElementFactory?,
        plainLines: MutableList<String>,
        changes: MutableList<Change>,
        warning: () -> Change,
    ): Boolean {
        // --- Block line collection ---
        if (settings.collectBlockLine(line)) return true

        // --- Skipped lines --- (like a rejected skinparam, each reaches the backend blank, so its
        // line count stays the file's)
        if (settings.collectSkipLine(line)) return true.also { renderer?.createTextBlock("") }

        // Inside a style block, every line goes to the block, including the closing tag, which is
        // collected before the block is marked inactive.
        if (settings.inStyleBlock) {
            collectLine(line, renderer, plainLines, changes)
            if (line.equals("</style>", ignoreCase = true)) settings.inStyleBlock = false
            return true
        }

        // An opening tag with attributes also starts a block; a line like "<styles" does not,
        // since it needs the exact tag or a trailing space.
        if (line.equals("<style>", ignoreCase = true) || line.startsWith("<style ", ignoreCase = true)) {
            settings.inStyleBlock = true
            collectLine(line, renderer, plainLines, changes)
            return true
        }

        if (line.startsWith("skinparam", ignoreCase = true)) {
            // A skinparam becomes a text block only when there is a backend, a known diagram kind
            // and filter acceptance. If it is rejected, a warning and a blank text block are added
            // instead, and a trailing "{" skips the rest of its body.
            if (renderer != null && ownKind != null && skinparamFilter.accepts(ownKind, line)) {
                changes.addAll(renderer.createTextBlock(line).applied)
            } else if (renderer != null) {
                changes.add(warning())
                renderer.createTextBlock("")
                if (line.endsWith("{")) settings.skipping = true
            } else {
                // Without a backend the line is kept in the collector's settings rather than
                // reported.
                settings.addLine(line)
            }
            return true
        }

        return false
    }

    @Suppress("LongParameterList")
    private fun collectLine(
        line: String,
        renderer: StructElementFactory?,
        plainLines: MutableList<String>,
        changes: MutableList<Change>,
    ) {
        // A backend's changes take precedence; plain text is collected only when there is no
        // backend.
        if (renderer != null) changes.addAll(renderer.createTextBlock(line).applied)
        else plainLines.add(line)
    }

}
