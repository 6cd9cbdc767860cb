/*
 * Contract for renderers that turn batches of items into a PipelineAdvance and produce draw
 * entities, with two optional binding hooks.
 */
package diagram.mermaid

import app.api.DiagramSnapshot
import app.api.DrawEntityProducer
import app.api.Marker
import app.api.PipelineAdvance
import batch.BatchItem

interface DiagramRenderer : Marker<List<BatchItem>, PipelineAdvance>, DrawEntityProducer {
    override fun render(
        snapshot: DiagramSnapshot,
        batches: List<List<BatchItem>>,
        seq: Long,
        isFinal: Boolean
    ): PipelineAdvance

    /**
     * Both hooks do nothing by default, so implementers override only the ones they need.
     */
    fun bindState(overrides: StyleOverrides) {}
    fun bindOptions(options: Map<String, String>) {}
}
