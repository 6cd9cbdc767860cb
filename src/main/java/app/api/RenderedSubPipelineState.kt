package app.api

import app.textcache.DrawEntity
import app.model.Diagnostic
import app.model.DiagramSource
import app.layout.LaidOutDiagram

/**
 * Unlike the snapshot, IR and layout are non-null here.
 */
internal data class RenderedSubPipelineState(
    val ir: DiagramSource,
    val laidOut: LaidOutDiagram,
    val diagnostics: List<Diagnostic>,
    val drawEntities: List<DrawEntity>,
)
