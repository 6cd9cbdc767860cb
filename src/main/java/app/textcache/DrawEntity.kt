/*
 * A keyed group of commands. CommandDiffer uses the key to tell new entities from ones already
 * seen.
 */
package app.textcache

import draw.DrawCommand

data class DrawEntity(
    val key: String,
    val commands: List<DrawCommand>
)
