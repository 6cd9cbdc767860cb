package app.api

import app.patch.BatchResult

/**
 * When no IR changes are given, the batch defaults to an empty one tagged with the snapshot's seq.
 */
internal data class PipelineAdvance(
    val snapshot: DiagramSnapshot,
    val patch: SessionPatch,
    val irBatch: BatchResult = BatchResult(
        sequenceNumber = snapshot.seq,
        applied = emptyList(),
    ),
)
