package diagram.render

import ir.ActivityIR
import ir.GraphIR

/**
 * Function object passing an activity to the renderer's lower step.
 */
private class ActivityLowerRef(private val receiver: ActivityRenderer) : (ActivityIR) -> GraphIR {
    override fun invoke(activity: ActivityIR) = receiver.lower(activity)
}
