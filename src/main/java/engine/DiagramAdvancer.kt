package engine

import app.api.DiagramSnapshot
import app.api.PipelineAdvance
import app.api.Resettable
import app.api.SessionAdvancer
import app.api.SessionPatch
import app.slots.SlotCache
import app.slots.SlotSource
import app.text.Grouper
import app.text.LineSplitter
import batch.BatchItem
import config.RenderConfig
import diagram.mermaid.DiagramRenderer
import diagram.mermaid.DiagramType
import diagram.mermaid.DiagramView
import ir.SourceLanguage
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
    private val splitter = LineSplitter()
    private val renderers = SlotCache(this)
    private val grouper = Grouper<BatchItem> { it == BatchItem.Newline }
    private var lineNumber = 0
    /** Lines read so far that no renderer has taken yet. */
    private val pending = mutableListOf<String>()
    private var kind: Enum<*>? = null
    /** The word of a PlantUML `@start` directive, once one was read. */
    private var plantUmlDirective: String? = null

    override fun advance(
        snapshot: DiagramSnapshot,
        text: CharSequence,
        previousLength: Int,
        seq: Long,
        isFinal: Boolean,
    ): PipelineAdvance {
        for (line in splitter.splitLines(text, flush = isFinal)) {
            if (kind == null) readKind(line.trim())
            pending += line
        }
        val renderer = kind?.let { renderers.loadCurrent() }
        return when (renderer) {
            is DiagramRenderer -> {
                // One group of items per line; the renderer takes every line read so far.
                pending.forEach { grouper.addAll(listOf(BatchItem.Token(it, ++lineNumber), BatchItem.Newline)) }
                pending.clear()
                renderer.render(snapshot, grouper.takeGroups(flush = isFinal), seq, isFinal)
            }
            else -> empty(seq, isFinal)
        }
    }

    /** Takes the kind from the first meaningful line: a Mermaid header or a PlantUML directive. */
    private fun readKind(line: String) {
        if (!DiagramEngine.isMeaningful(line) || plantUmlDirective != null) return
        plantUmlDirective = PlantUml.directiveOf(line)
        kind = plantUmlDirective?.let { PlantUml.startDirective(it, null)?.kind }
            ?: DiagramType.fromHeader(line)
    }

    /** A kind whose renderer is not joined gives an empty snapshot. */
    private fun empty(seq: Long, isFinal: Boolean): PipelineAdvance = PipelineAdvance(
        snapshot = DiagramSnapshot.create(language).copy(seq = seq, isFinal = isFinal),
        patch = SessionPatch.create(seq, isFinal),
    )

    override fun currentKey(): Enum<*> = checkNotNull(kind)

    /** The renderer of each joined kind, built with the session's measurer and config. */
    override fun loadValue(key: Enum<*>): Resettable? = when (key) {
        DiagramType.Flowchart -> DiagramView(measurer, config)
        else -> null
    }

    override fun close() {
        renderers.clear()
    }
}
