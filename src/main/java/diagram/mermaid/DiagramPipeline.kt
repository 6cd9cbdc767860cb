package diagram.mermaid

import app.api.DiagramSnapshot
import app.api.DrawEntityBuffer
import app.api.PipelineAdvance
import app.api.SessionPatch
import app.textcache.DrawEntity
import app.engine.LayoutPipelineFactory
import ir.Diagnostic
import ir.DiagramSource
import layout.LaidOutDiagram
import options.LayoutOptions
import batch.BatchItem
import batch.BatchResult
import batch.Change

/**
 * The layout-pipeline template shared by renderers.
 *
 * Each turn parses the batched lines ([acceptLine]), lays out and renders the current model
 * through a [LayoutPipelineFactory], and yields one [DiagramSnapshot], [SessionPatch] and
 * [BatchResult].
 *
 * A renderer supplies only what varies: the [transformModel] pass, the [beforeLayout]
 * hook, the [layout] engine, the [renderEntities] sub-pipeline, the [layoutOptions] derivation, the
 * [postLayout] pass, and the patch mapping.
 *
 * `M` is the model type produced by [snapshot] and handed to the layout stages.
 *
 * @param acceptLine parse one batched line of the streaming source into the session and return
 *                   the resulting [BatchResult].
 * @param snapshot the current model snapshot.
 * @param diagnostics the session's current diagnostics.
 * @param transformModel the model transform (identity by default).
 * @param beforeLayout an optional hook run with the model before [layout]; default no-op.
 * @param layout the renderer's layout engine.
 * @param renderEntities the render sub-pipeline.
 * @param layoutOptions derives per-turn [LayoutOptions] from the model and `isFinal`
 *                     (incremental while streaming, full on the final turn).
 * @param postLayout an optional pass over the laid-out diagram, given the model and a
 *                   `Long`; default identity.
 * @param patchFactory maps the turn into its [SessionPatch]; by default an empty patch when
 *                     there are no diagnostics, otherwise a patch carrying them.
 */
class DiagramPipeline<M : DiagramSource>(
  private val acceptLine: (List<BatchItem>) -> BatchResult,
  private val snapshot: () -> M,
  private val diagnostics: () -> List<Diagnostic>,
  private val transformModel: (M) -> M = { it },
  private val beforeLayout: (M) -> Unit = {},
  private val layout: (LaidOutDiagram?, M, LayoutOptions) -> LaidOutDiagram,
  private val renderEntities: (M, LaidOutDiagram) -> List<DrawEntity>,
  private val layoutOptions: (M, Boolean) -> LayoutOptions = { _, isFinal ->
    LayoutOptions(incremental = !isFinal, isFinal = isFinal)
  },
  private val postLayout: (M, LaidOutDiagram, Long) -> LaidOutDiagram = { _, laid, _ -> laid },
  private val patchFactory: (Long, Boolean, List<Change>, List<Diagnostic>) -> SessionPatch = { seq, isFinal, _, diagnostics ->
    if (diagnostics.isEmpty()) SessionPatch.create(seq, isFinal)
    else SessionPatch(seq, emptyList(), emptyList(), emptyList(), diagnostics, isFinal)
  },
) {

  /**
   * One layout turn. Parses every batch through [acceptLine], lays out and renders the
   * current model through the factory, stores the new draw entities in the [buffer], and
   * returns the resulting snapshot, patch and batch.
   */
  fun layoutBatch(
    current: DiagramSnapshot,
    batches: List<List<BatchItem>>,
    seq: Long,
    isFinal: Boolean,
  ): PipelineAdvance {
    // Changes from every batch are collected in batch order before any layout, so one turn lays
    // out the model only once, after all lines of the turn have been accepted.
    val changes = buildList { for (batch in batches) addAll(acceptLine(batch).applied) }
    // Only the diagnostics added during this turn reach the patch; an empty list makes the default
    // patch factory return an empty patch.
    val addedDiagnostics = changes.filterIsInstance<Change.DiagnosticAdded>().map { it.diagnostic }
    // The factory reads the model through the snapshot supplier, so the layout reflects every line
    // accepted above; calling it before the loop would lay out the previous state.
    val rendered = factory.layout(current, seq, isFinal)
    // The snapshot's draw commands are the flattened commands of the entities just stored, and the
    // source language is carried over unchanged from the current snapshot.
    return PipelineAdvance(
      DiagramSnapshot(rendered.ir, rendered.laidOut, buffer.setDrawEntities(rendered.drawEntities).flatMap { it.commands }, rendered.diagnostics, seq, isFinal, current.sourceLanguage),
      patchFactory(seq, isFinal, changes, addedDiagnostics),
      BatchResult(seq, changes),
    )
  }

  // Reads the buffer, so this holds the entities of the last turn until clear is called.
  internal fun entities(): List<DrawEntity> = buffer.getDrawEntities()

  fun clear() { buffer.clearDrawEntities() }

  // Declared after the constructor parameters it does not need; layoutBatch and clear run only
  // after construction, so the buffer is always initialized when they use it.
  private val buffer = DrawEntityBuffer()

  // Every layout hook is handed to the factory, so a renderer changes behaviour through these
  // parameters and never by overriding layoutBatch.
  private val factory = LayoutPipelineFactory(
    snapshot = snapshot,
    diagnostics = diagnostics,
    layout = layout,
    renderEntities = renderEntities,
    transformModel = transformModel,
    layoutOptions = layoutOptions,
    beforeLayout = beforeLayout,
    postLayout = postLayout,
  )
}
