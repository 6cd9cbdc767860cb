package diagram.mermaid

import app.api.DiagramSnapshot
import app.api.PipelineAdvance
import batch.BatchItem
import batch.BatchResult
import app.engine.DiagramEngine
import ir.Diagnostic
import ir.DiagramModel
import app.textcache.DrawEntity

/**
 * Passes each batch to the listener, resolves the current model through the memo,
 * reports it and hands it to the engine for layout.
 */
class TaskScheduler(
    private val batchListener: (List<BatchItem>) -> BatchResult,
    private val keySupplier: () -> DiagramModel,
    private val itemsSupplier: () -> List<Diagnostic>,
    private val executor: DiagramEngine,
    private val onResult: (DiagramModel, Boolean) -> Unit = { _, _ -> },
) {
    private val tracker = ScopedResolver.create()

    fun register(scheme: StyleOverrides) {
        tracker.setScope(scheme)
    }

    fun execute(
        snapshot: DiagramSnapshot,
        batches: List<List<BatchItem>>,
        timestamp: Long,
        flag: Boolean,
    ): PipelineAdvance {
        // Every batch reaches the listener before the model is resolved, so the key read next sees
        // their effects; the listener's BatchResult is discarded.
        for (batch in batches) {
            batchListener(batch)
        }
        // The memo may return a previously stored model for this key instead of a fresh one.
        val model = tracker.applyTransform(keySupplier())
        // The callback runs before layout, receiving the same model and flag the engine gets.
        onResult(model, flag)

        return executor.layout(
            snapshot,
            timestamp,
            flag,
            model,
            itemsSupplier(),
        )
    }

    val entries: List<DrawEntity> get() = executor.elements

    fun flush() {
        executor.release()
    }
}
