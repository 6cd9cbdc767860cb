/*
 * The result of one diff: every command in the frame, plus the commands of entities whose keys
 * were not seen before.
 */
package app.textcache

import draw.DrawCommand

data class DrawCommandDelta(
    val fullFrame: List<DrawCommand>,
    val addedCommands: List<DrawCommand>
)
