package app.engine

import app.textcache.CommandDiffer
import app.textcache.DrawEntity
import app.textcache.resolveEntities
import draw.Size
import ir.DiagramModel
import ir.Diagnostic
import ir.Edge
import ir.SourceLanguage
import layout.LaidOutDiagram
import layout.LayoutEngine
import layoutengines.LayoutEngineFactory
import options.LayoutOptions
import app.api.DiagramSnapshot
import app.api.DrawEntityBuffer
import app.api.EdgeSyncPlanner
import app.api.PipelineAdvance
import app.api.PipelineAdvanceFactory
import app.api.RenderedSubPipelineState
import app.graph.render.NodeSizer
import text.TextMeasurer

/**
 * Sub-pipeline engine: measure → lay out → adjust → emit [DrawEntity] list → diff commands →
 * plan edge sync.
 *
 * [layoutModel] is applied to the diagram before layout, [layoutOptions] supplies the
 * [LayoutOptions] for the given final flag, and [postLayout] runs after layout and before
 * the draw entities are built.
 *
 * @constructor [edgeKeyOf] builds a key for an edge from its index; it is handed to the
 *   [EdgeSyncPlanner].
 */
class DiagramEngine(
    private val textMeasurer: TextMeasurer,
    private val sourceLanguage: SourceLanguage,
    private val sizer: NodeSizer,
    private val layout: LayoutEngine<DiagramModel>,
    private val renderEntities: (DiagramModel, LaidOutDiagram) -> List<DrawEntity>,
    private val layoutModel: (DiagramModel) -> DiagramModel,
    private val layoutOptions: (DiagramModel, Boolean) -> LayoutOptions,
    private val postLayout: (DiagramModel, LaidOutDiagram) -> LaidOutDiagram,
    edgeKeyOf: (Int, Edge) -> String,
) {

    private val differ = CommandDiffer()
    private val edgeSyncPlanner = EdgeSyncPlanner(edgeKeyOf)
    private val entityCollector = DrawEntityBuffer()

    /** DrawEntity list for the cache pipeline. */
    val elements: List<DrawEntity> get() = entityCollector.getDrawEntities()

    /**
     * Lays out the diagram, builds its DrawEntity list, computes the command delta via
     * [CommandDiffer] and the edge sync plan. Returns a [PipelineAdvance] describing this
     * transition.
     *
     * @param previous current pipeline state
     * @param seq current batch sequence number
     * @param isFinal whether this is the final batch
     * @param pendingDiagram the diagram to lay out
     * @param pendingDiagnostics diagnostics for this batch
     */
    fun layout(
        previous: DiagramSnapshot,
        seq: Long,
        isFinal: Boolean,
        pendingDiagram: DiagramModel,
        pendingDiagnostics: List<Diagnostic>,
    ): PipelineAdvance {
        // Node sizes are measured before layout, because the layout engine from Factory.create
        // sizes nodes through this same sizer.
        sizer.measure(pendingDiagram, isFinal)
        // The transformed diagram is laid out, but the result is re-stamped with the untransformed
        // diagram and the batch seq as its generation, so later steps see the model the caller
        // passed in.
        val laidOut = layout.layout(
            previous.laidOut,
            layoutModel(pendingDiagram),
            layoutOptions(pendingDiagram, isFinal)
        ).copy(diagram = pendingDiagram, revision = seq)
        // The adjuster sees the stamped layout, and everything after it (entities, snapshot
        // laidOut) uses the adjusted result, not the raw one.
        val adjusted = postLayout(pendingDiagram, laidOut)
        // The buffer keeps this list, so elements and render return the entities of the most
        // recent layout call.
        val entities = entityCollector.setDrawEntities(renderEntities(pendingDiagram, adjusted))
        // The differ keeps state between calls, so each delta is relative to the previous batch
        // until release clears it.
        val delta = differ.diff(entities.resolveEntities(textMeasurer))
        val plan = edgeSyncPlanner.plan(pendingDiagram, pendingDiagnostics)
        return PipelineAdvanceFactory.createAdvance(
            seq = seq, isFinal = isFinal, sourceLanguage = sourceLanguage, ir = pendingDiagram,
            laidOut = adjusted, delta = delta, diagnostics = pendingDiagnostics, diff = plan,
        )
    }

    /**
     * Runs [layout] and returns the complete result as a single [RenderedSubPipelineState].
     *
     * @param previous current pipeline state
     * @param seq current batch sequence number
     * @param isFinal whether this is the final batch
     * @param pendingDiagram the diagram to lay out and render
     * @param pendingDiagnostics diagnostics for this batch
     * @return rendered state containing the laid-out frame and DrawEntities
     * @throws IllegalArgumentException if the advance carries no laid-out diagram
     */
    fun render(
        previous: DiagramSnapshot,
        seq: Long,
        isFinal: Boolean,
        pendingDiagram: DiagramModel,
        pendingDiagnostics: List<Diagnostic>,
    ): RenderedSubPipelineState {
        // The frame is taken from the advance snapshot while the elements are read back from the
        // buffer that layout just filled.
        val advance = layout(previous, seq, isFinal, pendingDiagram, pendingDiagnostics)
        return RenderedSubPipelineState(
            ir = pendingDiagram,
            laidOut = requireNotNull(advance.snapshot.laidOut),
            diagnostics = pendingDiagnostics,
            drawEntities = entityCollector.getDrawEntities(),
        )
    }

    /**
     * Clears the differ, resets the edge sync planner and [sizer], and clears the entity
     * collector.
     */
    fun release() {
        // All four stateful collaborators are cleared so the next layout starts with no previous
        // commands, edge plan, sizes or entities.
        differ.clear()
        edgeSyncPlanner.reset()
        sizer.reset()
        entityCollector.clearDrawEntities()
    }

    companion object Factory {
        /**
         * Creates a [LayoutEngine] that sizes nodes through [sizer].
         *
         * @param size size handed to the layout engine factory
         * @param sizer node sizer whose `sizeOf` measures each node
         */
        fun create(size: Size, sizer: NodeSizer): LayoutEngine<DiagramModel> =
            LayoutEngineFactory.create(size, sizer::sizeOf)
    }
}
