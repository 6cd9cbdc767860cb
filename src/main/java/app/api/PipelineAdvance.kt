/*
 * Bundles a snapshot with its patch; irBatch defaults to the snapshot's seq with nothing applied.
 */
package app.api

import batch.BatchResult

public data class PipelineAdvance(
    val snapshot: DiagramSnapshot,
    val patch: SessionPatch,
    val irBatch: BatchResult = BatchResult(
        sequenceNumber = snapshot.seq,
        applied = emptyList(),
    ),
)
