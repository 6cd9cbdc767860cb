package parser

import batch.BatchItem
import batch.BatchResult
import batch.Change
import ir.Diagnostic

/**
 * The line loop of the Mermaid parsers: a batch's tokens are joined into one source line, cut by
 * [cut], and handed to the parser unless blank or a `%%` comment. A line the parser cannot read
 * (it throws IllegalArgumentException) becomes a diagnostic and the rest of the diagram still draws.
 */
internal class LineReader(private val cut: (String) -> String = { it.trim() }) {
    /** The number of the line read last. */
    var lineNumber = 0
        private set

    /** Every diagnostic the batches reported, those of a parser read through included. */
    val diagnostics = mutableListOf<Diagnostic>()

    fun read(items: List<BatchItem>, readLine: (line: String, changes: MutableList<Change>) -> Unit): BatchResult {
        val tokens = items.filterIsInstance<BatchItem.Token>()
        // The line number comes from the first token; a batch without tokens counts one past the
        // last.
        lineNumber = tokens.firstOrNull()?.line ?: (lineNumber + 1)
        val changes = mutableListOf<Change>()
        // The cut runs before the blank and %% check, and the parser gets the cut line.
        val line = cut(tokens.joinToString("") { it.text })
        val text = line.trim()
        if (text.isNotEmpty() && !text.startsWith("%%")) {
            try {
                // Only an IllegalArgumentException, as require throws, becomes a diagnostic; any
                // other failure propagates.
                readLine(line, changes)
            } catch (failure: IllegalArgumentException) {
                changes += Change.DiagnosticAdded(Diagnostic(failure.message ?: "cannot read this line", lineNumber))
            }
        }
        // Diagnostics that a parser put into changes itself are kept too.
        diagnostics += changes.filterIsInstance<Change.DiagnosticAdded>().map { it.diagnostic }
        return BatchResult(lineNumber.toLong(), changes)
    }

    companion object {
        /** Trims the line and a `;` that ends it. */
        val WITHOUT_SEMICOLON: (String) -> String = { it.trim().removeSuffix(";").trim() }
    }
}
