package diagram.render

import ir.Node

/**
 * Wraps labelText as a plain function value bound to one layout instance.
 */
private class LabelTextReference(
    private val receiver: ComponentDiagramLayout,
) : (Node) -> String {
    override fun invoke(node: Node): String = receiver.labelText(node)
}
