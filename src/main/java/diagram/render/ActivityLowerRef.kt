/*
 * Exposes ActivityRenderer.buildDiagram as a function from ActivityDiagram to DiagramModel.
 */
package diagram.render

import ir.ActivityDiagram
import ir.DiagramModel

private class ActivityLowerRef(private val receiver: ActivityRenderer) : (ActivityDiagram) -> DiagramModel {
    override fun invoke(activity: ActivityDiagram) = receiver.buildDiagram(activity)
}
