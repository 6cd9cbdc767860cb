package diagram.render

import app.diagram.keys.DiagramRegistry
import ir.DiagramSource
import layout.LaidOutDiagram

object PlantUmlExporter {
    /**
     * A fresh draw-command builder under the "plantuml" registry key for the model and its layout.
     */
    fun builder(
        model: DiagramSource,
        laidOut: LaidOutDiagram,
    ): DiagramRegistry.DiagramBuilder = DiagramRegistry.builder("plantuml", model, laidOut)
}
