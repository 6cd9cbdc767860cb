/*
 * Buffers streamed text and returns each line ended by '\n', holding the unterminated tail for the
 * next call.
 */
package app.text

/** Buffers incoming text and splits it into complete lines. */
class LineSplitter {
    private var buffer = ""

    fun splitLines(text: CharSequence, flush: Boolean): List<String> {
        val combined = buffer + text
        val lines = mutableListOf<String>()
        var start = 0
        for (i in combined.indices) {
            if (combined[i] == '\n') {
                lines += combined.substring(start, i).trimEnd('\r')
                start = i + 1
            }
        }
        // For example, buffer "ab" plus "c\r\nd" gives ["abc"] and keeps "d"; empty lines are
        // returned, unlike Grouper's empty runs.
        buffer = if (start < combined.length) combined.substring(start) else ""
        if (flush && buffer.isNotEmpty()) {
            lines += buffer.trimEnd('\r')
            buffer = ""
        }
        return lines
    }

    fun clear() {
        buffer = ""
    }
}
