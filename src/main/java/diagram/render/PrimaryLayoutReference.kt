package diagram.render

import ir.DiagramModel

/**
 * Wraps normalizePorts as a plain function value bound to one layout instance.
 */
private class PrimaryLayoutReference(
    private val receiver: ComponentDiagramLayout,
) : (DiagramModel) -> DiagramModel {
    override fun invoke(diagram: DiagramModel): DiagramModel = receiver.normalizePorts(diagram)
}
