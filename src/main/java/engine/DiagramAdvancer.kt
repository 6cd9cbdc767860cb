package engine

import app.api.DiagramSnapshot
import app.api.PipelineAdvance
import app.api.Resettable
import app.api.SessionAdvancer
import app.api.SessionPatch
import app.api.StreamingDiff
import app.engine.LayoutSession
import app.skin.SkinParams
import app.slots.SlotCache
import app.slots.SlotSource
import app.text.Grouper
import app.text.LineSplitter
import batch.BatchItem
import batch.Change
import config.RenderConfig
import diagram.mermaid.ArchitectureRenderer
import diagram.mermaid.C4DiagramRenderer
import diagram.mermaid.ClassDiagramRenderer
import diagram.mermaid.DiagramRenderer
import diagram.mermaid.DiagramType
import diagram.mermaid.DiagramView
import diagram.mermaid.ErDiagramLayout
import diagram.mermaid.GitGraphRenderer
import diagram.mermaid.MermaidRenderer
import diagram.mermaid.MermaidMindmapRenderer
import diagram.mermaid.PieDiagramRenderer
import diagram.mermaid.SankeyRenderer
import diagram.mermaid.SequenceRenderer
import diagram.mermaid.StateDiagramRenderer
import diagram.parser.state.StateIrStore
import diagram.render.ActivityRenderer
import diagram.render.BlockLineCollector
import diagram.render.ComponentDiagramLayout
import diagram.render.DeploymentRenderer
import diagram.render.DiagramCommandBuilder
import diagram.render.DitaaRenderer
import diagram.render.MindmapRenderer
import diagram.render.ObjectDiagramLayout
import diagram.render.SkinparamFilter
import diagram.render.StructDiagramRenderer
import diagram.render.StructElementFactory
import diagram.render.StyleDirectiveHandler
import diagram.render.WbsRenderer
import ir.Diagnostic
import ir.SourceLanguage
import parsing.StyleResolver
import store.ModelSource
import text.TextMeasurer

/**
 * Drives one session: keeps the streamed text as complete lines, reads the diagram kind from the
 * first meaningful line and hands the lines to the one renderer of that kind.
 */
internal class DiagramAdvancer(
    private val language: SourceLanguage,
    private val config: RenderConfig,
    private val measurer: TextMeasurer,
) : SessionAdvancer, SlotSource<Enum<*>, Resettable> {
    /**
     * Only complete lines come out. A trailing partial line is held until the final flush.
     */
    private val splitter = LineSplitter()
    /**
     * This advancer is the cache's source: currentKey gives the kind, and loadValue builds its
     * renderer.
     */
    private val renderers = SlotCache(this)
    private val grouper = Grouper<BatchItem> { it == BatchItem.Newline }
    /**
     * Counted before each line is used, so lines are numbered from 1 across all calls.
     */
    private var lineNumber = 0
    private val layoutSession = LayoutSession(measurer)
    private val styleDirectives = StyleDirectiveHandler(
        BlockLineCollector(),
        SkinparamFilter(
            mapOf(
                diagram.render.DiagramType.Component to StyleResolver.SCOPES,
                diagram.render.DiagramType.Deployment to StyleResolver.SCOPES,
                diagram.render.DiagramType.Archimate to emptySet(),
                diagram.render.DiagramType.Object to SkinParams.SCOPES,
                diagram.render.DiagramType.State to StateIrStore.SCOPES,
            ),
        ),
    )
    /** Lines read so far that no renderer has taken yet. */
    private val pending = mutableListOf<String>()
    private var kind: Enum<*>? = null
    /** The word of a PlantUML `@start` directive, once one was read. */
    private var plantUmlDirective: String? = null
    /** The warnings of rejected skinparam lines, which no renderer holds. */
    private val warnings = mutableListOf<Diagnostic>()

    override fun advance(
        snapshot: DiagramSnapshot,
        text: CharSequence,
        previousLength: Int,
        seq: Long,
        isFinal: Boolean,
    ): PipelineAdvance {
        // Lines read before the kind is known wait in pending and reach the renderer once it is
        // found.
        for (line in splitter.splitLines(text, flush = isFinal)) {
            // readKind stops being called once a kind is set.
            if (kind == null) readKind(line.trim())
            pending += line
        }
        // With no kind yet, or a kind whose renderer is not joined, the result is an empty
        // snapshot.
        val renderer = kind?.let { renderers.loadCurrent() }
        return when (renderer) {
            is DiagramRenderer -> {
                // One group of items per line; the renderer takes every line read so far.
                pending.forEach { grouper.addAll(listOf(BatchItem.Token(it, ++lineNumber), BatchItem.Newline)) }
                pending.clear()
                renderer.render(snapshot, grouper.takeGroups(flush = isFinal), seq, isFinal)
            }
            is StructElementFactory -> {
                val changes = mutableListOf<Change>()
                pending.forEach { readPlantUmlLine(it, renderer, changes) }
                pending.clear()
                changes += renderer.createBooleanBlock(isFinal).applied
                val rendered = renderer.createLayout(snapshot, seq, isFinal)
                // Warnings build up across calls, and every advance reports all of them.
                layoutSession.applyLayout(seq, isFinal, language, rendered, rendered.diagnostics + warnings, streamingDiff(changes))
            }
            else -> empty(seq, isFinal)
        }
    }

    /**
     * Skinparam lines and style blocks go through the style directives, `@end` lines are the
     * engine's, and every other line goes to the renderer as typed, so its columns stay.
     */
    private fun readPlantUmlLine(line: String, renderer: StructElementFactory, changes: MutableList<Change>) {
        // Every line is counted, including `@end` and style lines, so diagnostic line numbers
        // follow the source.
        lineNumber++
        // Only the checks read the trimmed line; the renderer gets it whole (YAML keeps its indentation).
        val text = line.trim()
        // `@end` lines never reach the renderer.
        if (text.startsWith("@end")) return
        val consumed = styleDirectives.handleLine(
            text,
            kind as? diagram.render.DiagramType,
            renderer,
            mutableListOf(),
            changes,
        ) {
            val warning = Diagnostic("this diagram takes no such skinparam: $text", lineNumber)
            warnings += warning
            Change.DiagnosticAdded(warning)
        }
        // The untrimmed line is passed so indentation survives.
        if (!consumed) changes += renderer.createTextBlock(line).applied
    }

    private fun streamingDiff(changes: List<Change>) = StreamingDiff(
        addedNodes = changes.filterIsInstance<Change.NodeAdded>().map { it.node.id },
        addedEdges = changes.filterIsInstance<Change.EdgeAdded>().map { it.edge },
        newDiagnostics = changes.filterIsInstance<Change.DiagnosticAdded>().map { it.diagnostic },
        irPatches = changes,
    )

    /**
     * Takes the kind from the first meaningful line: a Mermaid header or a PlantUML directive; for
     * `@startuml`, from the first body line that tells it.
     */
    private fun readKind(line: String) {
        if (!DiagramEngine.isMeaningful(line)) return
        // After `@startuml` gave no kind, each meaningful line that follows is tried until one
        // tells it.
        plantUmlDirective?.let { directive ->
            kind = PlantUml.startDirective(directive, PlantUml.bodyKind(line))?.kind
            return
        }
        // A line that is not a PlantUML directive is tried as a Mermaid header.
        plantUmlDirective = PlantUml.directiveOf(line)
        kind = plantUmlDirective?.let { PlantUml.startDirective(it, null)?.kind }
            ?: DiagramType.fromHeader(line)
    }

    /** A kind whose renderer is not joined gives an empty snapshot. */
    private fun empty(seq: Long, isFinal: Boolean): PipelineAdvance = PipelineAdvance(
        snapshot = DiagramSnapshot.create(language).copy(seq = seq, isFinal = isFinal),
        patch = SessionPatch.create(seq, isFinal),
    )

    /**
     * Only reached through loadCurrent, which is only called once kind is set.
     */
    override fun currentKey(): Enum<*> = checkNotNull(kind)

    /** The renderer of each joined kind, built with the session's measurer and config. */
    override fun loadValue(key: Enum<*>): Resettable? = when (key) {
        DiagramType.Flowchart -> DiagramView(measurer, config)
        DiagramType.Pie -> PieDiagramRenderer(measurer, config)
        DiagramType.Sankey -> SankeyRenderer(measurer, config)
        DiagramType.Mindmap -> MermaidMindmapRenderer(measurer, config)
        DiagramType.GitGraph -> GitGraphRenderer(measurer, config)
        DiagramType.Er -> ErDiagramLayout(measurer, config)
        DiagramType.Architecture -> ArchitectureRenderer(measurer, config)
        DiagramType.C4 -> C4DiagramRenderer(measurer, config)
        DiagramType.Block -> MermaidRenderer(measurer, config)
        DiagramType.State -> StateDiagramRenderer(measurer, config)
        DiagramType.Class -> ClassDiagramRenderer(measurer, config)
        DiagramType.Sequence -> SequenceRenderer(measurer, config)
        diagram.render.DiagramType.Component -> ComponentDiagramLayout(measurer, config)
        diagram.render.DiagramType.Deployment -> DeploymentRenderer(measurer, config)
        diagram.render.DiagramType.Activity -> ActivityRenderer(measurer, config)
        diagram.render.DiagramType.Archimate -> diagram.render.DiagramRenderer(measurer, config)
        diagram.render.DiagramType.Network -> DiagramCommandBuilder(measurer, config)
        diagram.render.DiagramType.Class -> diagram.render.ClassDiagramRenderer(measurer, config)
        diagram.render.DiagramType.Mindmap -> MindmapRenderer(measurer, config)
        diagram.render.DiagramType.Wbs -> WbsRenderer(measurer, config)
        diagram.render.DiagramType.Ditaa -> DitaaRenderer(measurer, config)
        diagram.render.DiagramType.Json -> StructDiagramRenderer(ModelSource.Json, measurer, config)
        diagram.render.DiagramType.Yaml -> StructDiagramRenderer(ModelSource.Yaml, measurer, config)
        diagram.render.DiagramType.Object -> ObjectDiagramLayout(measurer, config)
        diagram.render.DiagramType.State -> diagram.render.StateDiagramRenderer(measurer, config)
        else -> null
    }

    /**
     * Dropping the cached renderers means a later kind builds a fresh one.
     */
    override fun close() {
        layoutSession.reset()
        renderers.clear()
    }
}
