package diagram.render

import builders.ActivityHolder
import ir.ActivityIR

/**
 * Function object returning the holder's current activity snapshot.
 */
private class ActivitySnapshotRef(private val receiver: ActivityHolder) : () -> ActivityIR {
    override fun invoke() = receiver.snapshot()
}
