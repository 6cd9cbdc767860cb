/*
 * Holds one immutable state of a streaming diagram: parsed source, layout, the full draw command
 * list, diagnostics, sequence number and final flag. Factory.create gives the empty starting state
 * with seq 0, and the visible command view is derived lazily from drawCommands and the layout
 * bounds.
 */
package app.api

import app.textcache.VisibleCommands
import draw.DrawCommand
import ir.Diagnostic
import ir.DiagramSource
import ir.SourceLanguage
import layout.LaidOutDiagram

/**
 * Immutable streaming snapshot with parse/draw/layout delivery metadata, including the draw plan used by flows.
 */
public data class DiagramSnapshot(
    val ir: DiagramSource?,
    val laidOut: LaidOutDiagram?,
    val drawCommands: List<DrawCommand>,
    val diagnostics: List<Diagnostic>,
    val seq: Long,
    val isFinal: Boolean,
    val sourceLanguage: SourceLanguage,
) {
    /**
     * Computed on first read and cached per instance; because it is declared in the body, it is
     * left out of equals, hashCode and copy.
     */
    public val rendered: VisibleCommands by lazy(LazyThreadSafetyMode.NONE) {
        computeRendered(this)
    }
    public companion object Factory {
        public fun create(sourceLanguage: SourceLanguage): DiagramSnapshot = DiagramSnapshot(
            ir = null,
            laidOut = null,
            drawCommands = emptyList(),
            diagnostics = emptyList(),
            seq = 0L,
            isFinal = false,
            sourceLanguage = sourceLanguage,
        )

        /**
         * Viewport is null when no layout exists, as in the starting snapshot.
         */
        private fun computeRendered(snapshot: DiagramSnapshot): VisibleCommands {
            return VisibleCommands.create(
                commands = snapshot.drawCommands,
                viewport = snapshot.laidOut?.bounds,
            )
        }
    }
}
