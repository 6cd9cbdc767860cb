package diagram.render

import app.api.DiagramSnapshot
import app.api.Flag
import app.api.RenderedSubPipelineState
import app.api.Tag
import batch.BatchResult

/**
 * Diagram backend that turns source text into change batches and renders
 * laid-out snapshots of the parsed model.
 */
interface StructElementFactory : Flag<String, BatchResult>, Tag<RenderedSubPipelineState> {

    /**
     * Feeds one source line to the backend and returns the resulting batch of model changes.
     */
    fun createTextBlock(text: String): BatchResult

    fun createBooleanBlock(flag: Boolean): BatchResult

    /**
     * Lays out and renders the snapshot; the token and flag are passed through to the render
     * cache.
     */
    fun createLayout(snapshot: DiagramSnapshot, token: Long, flag: Boolean): RenderedSubPipelineState
}
