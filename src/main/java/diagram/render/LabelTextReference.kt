package diagram.render

import diagram.core.ir.Node

/**
 * Wraps labelTextOf as a plain function value bound to one layout instance.
 */
private class LabelTextReference(
    private val receiver: ComponentDiagramLayout,
) : (Node) -> String {
    override fun invoke(p1: Node): String = receiver.labelTextOf(p1)
}
