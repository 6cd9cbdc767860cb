/*
 * Produces each next snapshot and patch for DiagramSession; close does nothing unless overridden.
 */
package app.api

internal interface SessionAdvancer {
    fun advance(
        snapshot: DiagramSnapshot,
        text: CharSequence,
        previousLength: Int,
        seq: Long,
        isFinal: Boolean,
    ): PipelineAdvance

    fun close() {}
}
