package parsing

import batch.BatchResult
import batch.Change
import ir.Diagnostic

/**
 * The line count and diagnostics of a PlantUML parser fed one line at a time: a line whose
 * reading fails with an [IllegalArgumentException] becomes a diagnostic, and the rest still draws.
 * The engine hands on each line before `@end` (a skinparam line it rejects as a blank line), so
 * the count is the file's line; the `@start` line is counted but not read.
 */
class LineReader {
    var lineNumber = 0
        private set
    private val diagnostics = mutableListOf<Diagnostic>()

    /** Reads the next line, trimmed, through [read]; the result holds the changes it made. */
    fun read(line: String, read: (text: String, changes: MutableList<Change>) -> Unit): BatchResult {
        // The count advances before reading, for blank and @start lines too, so diagnostics carry
        // the file's line.
        lineNumber++
        val changes = mutableListOf<Change>()
        try {
            // Blank lines still reach [read], trimmed.
            if (!line.trim().startsWith("@start")) read(line.trim(), changes)
        } catch (failure: IllegalArgumentException) {
            // Only an IllegalArgumentException is caught; other failures propagate.
            report(failure.message ?: "cannot read this line", changes)
        }
        return BatchResult(lineNumber.toLong(), changes)
    }

    /** The end of the text: [close] reports what is still open. */
    fun end(close: (changes: MutableList<Change>) -> Unit): BatchResult {
        val changes = mutableListOf<Change>()
        close(changes)
        // The count does not advance here, so closing diagnostics carry the last line read.
        return BatchResult(lineNumber.toLong(), changes)
    }

    /**
     * [line] can name a line other than the current one.
     */
    fun report(message: String, changes: MutableList<Change>, line: Int = lineNumber) {
        val diagnostic = Diagnostic(message, line)
        diagnostics += diagnostic
        changes += Change.DiagnosticAdded(diagnostic)
    }

    fun diagnostics(): List<Diagnostic> = diagnostics.toList()
}
