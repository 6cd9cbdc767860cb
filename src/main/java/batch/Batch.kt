package batch

import ir.Diagnostic
import ir.Edge
import ir.Node

/** One lexical item of a streamed source line; a Newline item ends a line. */
sealed class BatchItem {
    /**
     * line is the source line the token came from.
     */
    data class Token(val text: String, val line: Int) : BatchItem()
    /**
     * A single instance shared by every line break.
     */
    object Newline : BatchItem()
}

/** One change a parser made to its IR. */
sealed class Change {
    data class NodeAdded(val node: Node) : Change()
    data class EdgeAdded(val edge: Edge) : Change()
    data class DiagnosticAdded(val diagnostic: Diagnostic) : Change()
}

/** The IR changes applied in one streaming step. */
data class BatchResult(val sequenceNumber: Long, val applied: List<Change>)
