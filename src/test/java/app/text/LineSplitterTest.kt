package app.text

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LineSplitterTest {
    @Test
    fun holdsThePartialLineUntilItIsCompletedOrFlushed() {
        val splitter = LineSplitter()
        // "A --" has no newline yet, so it is held back and only the completed line comes out.
        assertEquals(listOf("graph TD"), splitter.splitLines("graph TD\nA --", flush = false))
        assertEquals(listOf("A --> B"), splitter.splitLines("> B\nB -", flush = false))
        assertEquals(listOf("B -"), splitter.splitLines("", flush = true))
        // A flush empties the held text, so a second flush returns nothing.
        assertEquals(emptyList<String>(), splitter.splitLines("", flush = true))
    }

    @Test
    fun crlfGivesTheSameLinesAsLf() {
        val splitter = LineSplitter()
        // The CR of a CRLF may arrive at the end of one chunk and its LF in the next.
        assertEquals(listOf("a"), splitter.splitLines("a\r\nb\r", flush = false))
        // The held CR and this LF form one break, so no empty line appears between "a"-"b" and
        // "b".
        assertEquals(listOf("b", "c"), splitter.splitLines("\nc\r", flush = true))
    }
}
