/*
 * Lists the nodes, edges, diagnostics and IR changes that one step introduced.
 */
package app.api

import ir.Diagnostic
import ir.Edge
import ir.NodeId
import batch.Change

public data class StreamingDiff(
    val addedNodes: List<NodeId>,
    val addedEdges: List<Edge>,
    val newDiagnostics: List<Diagnostic>,
    val irPatches: List<Change>,
)
