/*
 * Exposes ActivityHolder.snapshot as a no-argument function returning an ActivityDiagram.
 */
package diagram.render

import diagram.state.ActivityHolder
import ir.ActivityDiagram

private class ActivitySnapshotRef(private val receiver: ActivityHolder) : () -> ActivityDiagram {
    override fun invoke() = receiver.snapshot()
}
