package diagram.render

import ir.DiagramModel

/**
 * Wraps primaryLayoutIr as a plain function value bound to one layout instance.
 */
private class PrimaryLayoutReference(
    private val receiver: ComponentDiagramLayout,
) : (DiagramModel) -> DiagramModel {
    override fun invoke(p1: DiagramModel): DiagramModel = receiver.normalizePorts(p1)
}
