package stores

import batch.BatchItem
import batch.BatchResult
import ir.Diagnostic
import ir.NodeLabel
import ir.PieData
import parser.LineReader

/**
 * The Mermaid pie parser, fed one source line at a time: the `pie` header with optional `showData`
 * and `title`, `title` lines and `"label" : value` slices. A line it cannot read becomes a
 * diagnostic and the rest of the pie still draws.
 */
class PieStore {
    /**
     * Null until a title is read; a later `title` line replaces an earlier one.
     */
    private var title: String? = null
    private val slices = mutableListOf<PieData.Slice>()
    private val lineReader = LineReader(LineReader.WITHOUT_SEMICOLON)
    private var headerSeen = false

    fun acceptLine(items: List<BatchItem>): BatchResult = lineReader.read(items) { line, _ -> readLine(line) }

    fun snapshot(): PieData = PieData(title, slices.toList())

    fun diagnosticsSnapshot(): List<Diagnostic> = lineReader.diagnostics.toList()

    private fun readLine(line: String) {
        // The keyword ends at the first space or tab, so "pie\tshowData" and "pie showData" both
        // give "pie".
        val keyword = line.substringBefore(' ').substringBefore('\t')
        if (!headerSeen) {
            // Until a header is accepted every line is read as the header again, so each one
            // before it fails.
            require(keyword == "pie") { "expected a pie header: $line" }
            headerSeen = true
            // "pie showData title Pets" leaves "title Pets" for readTitle; the showData flag
            // itself is not kept.
            readTitle(line.removePrefix("pie").trim().removePrefix("showData").trim())
            return
        }
        if (keyword == "title") return readTitle(line)
        val slice = SLICE.matchEntire(line) ?: throw IllegalArgumentException("expected \"label\" : value: $line")
        val value = slice.groupValues[2].toDoubleOrNull()
        // Rejects text that is not a number, and also zero and negative values.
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
        /**
         * A label may be empty but cannot hold a quote; the value must be one token, so "\"a\" : 1
         * 2" does not match.
         */
        val SLICE = Regex("\"([^\"]*)\"\\s*:\\s*(\\S+)")
    }
}
