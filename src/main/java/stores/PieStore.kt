package stores

import batch.BatchItem
import batch.BatchResult
import batch.Change
import ir.Diagnostic
import ir.NodeLabel
import ir.PieData

/**
 * The Mermaid pie parser, fed one source line at a time: the `pie` header with optional `showData`
 * and `title`, `title` lines and `"label" : value` slices. A line it cannot read becomes a
 * diagnostic and the rest of the pie still draws.
 */
class PieStore {
    private var title: String? = null
    private val slices = mutableListOf<PieData.Slice>()
    private val diagnostics = mutableListOf<Diagnostic>()
    private var headerSeen = false
    private var lineNumber = 0

    fun batch(items: List<BatchItem>): BatchResult {
        val tokens = items.filterIsInstance<BatchItem.Token>()
        lineNumber = tokens.firstOrNull()?.line ?: (lineNumber + 1)
        val changes = mutableListOf<Change>()
        val line = tokens.joinToString("") { it.text }.trim().removeSuffix(";").trim()
        if (line.isNotEmpty() && !line.startsWith("%%")) {
            try {
                readLine(line)
            } catch (failure: IllegalArgumentException) {
                val diagnostic = Diagnostic(failure.message ?: "cannot read this line", lineNumber)
                diagnostics += diagnostic
                changes += Change.DiagnosticAdded(diagnostic)
            }
        }
        return BatchResult(lineNumber.toLong(), changes)
    }

    fun snapshot(): PieData = PieData(title, slices.toList())

    fun diagnosticsSnapshot(): List<Diagnostic> = diagnostics.toList()

    private fun readLine(line: String) {
        val keyword = line.substringBefore(' ').substringBefore('\t')
        if (!headerSeen) {
            require(keyword == "pie") { "expected a pie header: $line" }
            headerSeen = true
            readTitle(line.removePrefix("pie").trim().removePrefix("showData").trim())
            return
        }
        if (keyword == "title") return readTitle(line)
        val slice = SLICE.matchEntire(line) ?: throw IllegalArgumentException("expected \"label\" : value: $line")
        val value = slice.groupValues[2].toDoubleOrNull()
        require(value != null && value > 0) { "a slice value must be a positive number: ${slice.groupValues[2]}" }
        slices += PieData.Slice(NodeLabel.TextLabel(slice.groupValues[1]), value)
    }

    /** Takes `title <text>`; an empty rest leaves the title as it is. */
    private fun readTitle(rest: String) {
        if (rest.isEmpty()) return
        require(rest.startsWith("title")) { "expected a title: $rest" }
        title = rest.removePrefix("title").trim()
    }

    private companion object {
        val SLICE = Regex("\"([^\"]*)\"\\s*:\\s*(\\S+)")
    }
}
