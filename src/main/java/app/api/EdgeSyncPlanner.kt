/*
 * Reports what was added to a diagram model since the previous plan call, as id, edge and
 * diagnostic lists plus Change patches in the order nodes, edges, diagnostics. Each call then
 * replaces its remembered state with the current model, and reset clears that state so the next
 * call reports everything.
 */
package app.api

import batch.Change
import ir.DiagramModel
import ir.Diagnostic
import ir.Edge
import ir.NodeId

class EdgeSyncPlanner(
    private val edgeKeyOf: (index: Int, e: Edge) -> String = { index, e -> "${e.from}->${e.to}:$index" },
) {
    private var knownNodes: Set<NodeId> = emptySet()
    private var knownEdges: Set<String> = emptySet()
    private var lastDiagSize = 0

    fun plan(model: DiagramModel, diagnostics: List<Diagnostic>): StreamingDiff {
        val currentNodes = model.nodes.map { it.id }.toSet()
        val currentEdges = model.edges.mapIndexed(edgeKeyOf).toSet()

        val newNodes = model.nodes
            .filter { it.id !in knownNodes }
            .map { it.id }
        val newEdges = model.edges
            .filterIndexed { index, edge -> edgeKeyOf(index, edge) !in knownEdges }
        // Diagnostics are treated as append-only: with 3 seen before and 5 now, only the items at
        // indices 3 and 4 are returned.
        val newDiagnostics = diagnostics.drop(lastDiagSize)

        knownNodes = currentNodes
        knownEdges = currentEdges
        lastDiagSize = diagnostics.size

        return StreamingDiff(
            addedNodes = newNodes,
            addedEdges = newEdges,
            newDiagnostics = newDiagnostics,
            irPatches = buildList {
                newNodes.forEach { id ->
                    model.nodes.firstOrNull { it.id == id }?.let {
                        add(Change.NodeAdded(it))
                    }
                }
                newEdges.forEach { add(Change.EdgeAdded(it)) }
                newDiagnostics.forEach { add(Change.DiagnosticAdded(it)) }
            },
        )
    }

    fun reset() {
        knownNodes = emptySet()
        knownEdges = emptySet()
        lastDiagSize = 0
    }
}
