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

    fun createBooleanBlock(isFinal: Boolean): BatchResult

    /**
     * Lays out and renders the snapshot; [seq] stamps the layout's revision and [isFinal] marks
     * the last pass.
     */
    fun createLayout(snapshot: DiagramSnapshot, seq: Long, isFinal: Boolean): RenderedSubPipelineState
}
