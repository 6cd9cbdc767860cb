/*
 * Describes what one step added compared with the previous snapshot, tagged with that step's seq
 * and with whether the stream has finished.
 */
package app.api

import draw.DrawCommand
import ir.Diagnostic
import ir.Edge
import ir.NodeId

/**
 * Diff between two snapshots for streaming consumers.
 */
public data class SessionPatch(
    val seq: Long,
    val addedNodes: List<NodeId>,
    val addedEdges: List<Edge>,
    val addedDrawCommands: List<DrawCommand>,
    val newDiagnostics: List<Diagnostic>,
    val isFinal: Boolean,
) {
    public companion object Factory {
        /**
         * Builds a patch that carries only seq and isFinal, with every added list empty.
         */
        public fun create(seq: Long, isFinal: Boolean): SessionPatch = SessionPatch(
            seq = seq,
            addedNodes = emptyList(),
            addedEdges = emptyList(),
            addedDrawCommands = emptyList(),
            newDiagnostics = emptyList(),
            isFinal = isFinal,
        )
    }
}
