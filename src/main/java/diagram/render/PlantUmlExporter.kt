package diagram.render

import app.diagram.keys.DiagramRegistry
import ir.DiagramSource
import layout.LaidOutDiagram

object PlantUmlExporter {
    /**
     * Builds the export under the "plantuml" registry key from the model and its finished layout.
     */
    fun exportPlantUml(
        model: DiagramSource,
        laidOut: LaidOutDiagram,
    ): DiagramRegistry.DiagramBuilder = DiagramRegistry.builder("plantuml", model, laidOut)
}
