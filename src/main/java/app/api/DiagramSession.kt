package app.api

import config.RenderConfig
import ir.SourceLanguage
import text.TextMeasurer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Streaming render session fed by text deltas.
 */
public class DiagramSession internal constructor(
    private val sourceLanguage: SourceLanguage,
    private val layoutConfig: RenderConfig,
    private val measurer: TextMeasurer,
    private val advancer: SessionAdvancer,
) {
    /**
     * Holds every delta appended so far; only its length is passed to the advancer, as the offset
     * where the next delta starts.
     */
    private val text = StringBuilder()
    private val snapshots = MutableStateFlow(DiagramSnapshot.create(sourceLanguage))
    /**
     * Incremented before each advance, so the first appendText produces seq 1 and the initial
     * snapshot keeps seq 0.
     */
    private var seq: Long = 0L
    private var closed: Boolean = false

    /**
     * Updates emitted for each appended token/chunk and on finish.
     */
    public fun snapshotFlow(): StateFlow<DiagramSnapshot> = snapshots.asStateFlow()

    /**
     * Parses the accumulated text after [deltaText] is appended.
     *
     * @return patch containing the newly added nodes, edges, commands and diagnostics.
     */
    public fun appendText(deltaText: CharSequence): SessionPatch {
        // Rejects input after close(); finish() does not set closed, so appending after finish is
        // still accepted.
        check(!closed) { "DiagramSession is closed" }
        // Captured before appending, so it is the offset of deltaText within the full text, e.g.
        // 10 chars held plus "abc" gives 10.
        val previousLength = text.length
        text.append(deltaText)
        seq += 1
        // Only the delta and its offset go to the advancer, so it must keep its own view of
        // earlier text through the snapshot.
        val advance = advancer.advance(
            snapshot = snapshots.value,
            text = deltaText,
            previousLength = previousLength,
            seq = seq,
            isFinal = false,
        )
        // Publishing through the StateFlow lets collectors see the new snapshot; equal snapshots
        // are not re-emitted.
        snapshots.value = advance.snapshot
        return advance.patch
    }

    /**
     * Finalizes the stream and emits a terminal snapshot.
     */
    public fun finish(): DiagramSnapshot {
        check(!closed) { "DiagramSession is closed" }
        seq += 1
        // An empty delta at the current end of text marks the terminal pass; its patch is dropped
        // and only the snapshot returned.
        val advance = advancer.advance(
            snapshot = snapshots.value,
            text = "",
            previousLength = text.length,
            seq = seq,
            isFinal = true,
        )
        snapshots.value = advance.snapshot
        return advance.snapshot
    }

    /**
     * Marks the session closed and releases the advancer.
     */
    public fun close() {
        // Set before releasing the advancer so later calls fail the closed check; calling close
        // twice calls advancer.close twice.
        closed = true
        advancer.close()
    }

    public companion object Factory {
        internal fun create(
            sourceLanguage: SourceLanguage,
            layoutConfig: RenderConfig,
            measurer: TextMeasurer,
            advancer: SessionAdvancer,
        ): DiagramSession = DiagramSession(sourceLanguage, layoutConfig, measurer, advancer)
    }
}
