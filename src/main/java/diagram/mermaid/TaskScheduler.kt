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
 * Passes each batch to the listener, applies the bound style overrides to the current model,
 * reports it and hands it to the engine for layout.
 */
class TaskScheduler(
    private val batchListener: (List<BatchItem>) -> BatchResult,
    private val modelSupplier: () -> DiagramModel,
    private val diagnosticsSupplier: () -> List<Diagnostic>,
    private val engine: DiagramEngine,
    private val beforeLayout: (DiagramModel, Boolean) -> Unit = { _, _ -> },
) {
    private val styleScope = ScopedResolver.create()

    fun register(overrides: StyleOverrides) {
        styleScope.setScope(overrides)
    }

    fun execute(
        snapshot: DiagramSnapshot,
        batches: List<List<BatchItem>>,
        seq: Long,
        isFinal: Boolean,
    ): PipelineAdvance {
        // Every batch reaches the listener before the model is resolved, so the model read next
        // sees their effects; the listener's BatchResult is discarded.
        for (batch in batches) {
            batchListener(batch)
        }
        // Applies the bound style overrides; the model comes back unchanged when none are bound.
        val model = styleScope.applyTransform(modelSupplier())
        // The callback runs before layout, receiving the same model and isFinal the engine gets.
        beforeLayout(model, isFinal)

        return engine.layout(
            snapshot,
            seq,
            isFinal,
            model,
            diagnosticsSupplier(),
        )
    }

    val entries: List<DrawEntity> get() = engine.elements

    fun flush() {
        engine.release()
    }
}
