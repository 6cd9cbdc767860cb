package diagram.render

import ir.Node

/**
 * Wraps labelTextOf as a plain function value bound to one layout instance.
 */
private class LabelTextReference(
    private val receiver: ComponentDiagramLayout,
) : (Node) -> String {
    override fun invoke(p1: Node): String = receiver.labelText(p1)
}
