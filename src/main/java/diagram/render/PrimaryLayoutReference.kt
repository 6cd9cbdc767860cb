package diagram.render

import diagram.core.ir.GraphIR

/**
 * Wraps primaryLayoutIr as a plain function value bound to one layout instance.
 */
private class PrimaryLayoutReference(
    private val receiver: ComponentDiagramLayout,
) : (GraphIR) -> GraphIR {
    override fun invoke(p1: GraphIR): GraphIR = receiver.primaryLayoutIr(p1)
}
