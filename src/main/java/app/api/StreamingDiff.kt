package app.api

import app.model.Diagnostic
import app.model.Edge
import app.model.NodeId
import app.patch.Change

/**
 * Only additions since the previous step; irPatches feed the IR batch.
 */
internal data class StreamingDiff(
    val addedNodes: List<NodeId>,
    val addedEdges: List<Edge>,
    val newDiagnostics: List<Diagnostic>,
    val irPatches: List<Change>,
)
