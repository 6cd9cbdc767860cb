/*
 * Groups the parsed source, its layout, its diagnostics and the derived draw entities from one
 * rendering step.
 */
package app.api

import app.textcache.DrawEntity
import ir.Diagnostic
import ir.DiagramSource
import layout.LaidOutDiagram

public data class RenderedSubPipelineState(
    val ir: DiagramSource,
    val laidOut: LaidOutDiagram,
    val diagnostics: List<Diagnostic>,
    val drawEntities: List<DrawEntity>,
)
