package app.textcache

import app.drawing.DrawCommand

/**
 * The key identifies the entity across frames for diffing, so it must stay stable between frames.
 */
data class DrawEntity(
    val key: String,
    val commands: List<DrawCommand>
)
