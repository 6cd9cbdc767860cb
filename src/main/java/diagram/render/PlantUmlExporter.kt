package diagram.render

import app.diagram.keys.DiagramRegistry
import diagram.core.ir.DiagramSource
import diagram.result.LaidOutDiagram

object PlantUmlExporter {
    /**
     * Builds the export under the "plantuml" registry key from the model and its finished layout.
     */
    fun exportPlantUml(
        model: DiagramSource,
        laidOut: LaidOutDiagram,
    ): DiagramRegistry.DiagramBuilder = DiagramRegistry.create("plantuml", model, laidOut)
}
