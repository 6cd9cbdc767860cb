package app.textcache

import draw.DrawCommand
import draw.Rect

class VisibleCommands private constructor(
    private val commands: List<DrawCommand>,
    private val spatialIndex: QuadTree<Int>?,
    private val indices: List<Int>
) {
    /**
     * Always-selected commands are merged with spatial hits; the set drops duplicates, and the
     * result is ordered by zIndex, commands with equal zIndex in their original order.
     */
    fun select(rect: Rect): List<DrawCommand> {
        val result = mutableSetOf<Int>()
        indices.forEach { result.add(it) }
        spatialIndex?.query(rect)?.forEach { result.add(it) }
        return result.sorted().map { commands[it] }.sortedWith(compareBy { it.zIndex })
    }

    companion object Factory {
        fun create(commands: List<DrawCommand>, viewport: Rect?): VisibleCommands {
            // With no usable viewport, every command is marked always-selected and no spatial
            // index is built.
            if (commands.isEmpty() || viewport == null || viewport.size.width <= 0f || viewport.size.height <= 0f) {
                return VisibleCommands(commands, null, commands.indices.toList())
            }
            // The index area is grown by one unit per side so commands touching the viewport edge
            // still fit.
            val spatialIndex = QuadTree<Int>(viewport.inflate(1f, 1f))
            // Commands the spatial index cannot hold are always selected.
            val globalIndices = mutableListOf<Int>()
            commands.forEachIndexed { index, command ->
                val bounds = boundsOf(command)
                // Commands with no bounds, zero or negative size, or lying outside the viewport go
                // to the always-selected list.
                if (bounds == null || bounds.size.width <= 0f || bounds.size.height <= 0f || !bounds.overlaps(viewport)) {
                    globalIndices.add(index)
                } else {
                    spatialIndex.insert(bounds, index)
                }
            }
            return VisibleCommands(commands, spatialIndex, globalIndices)
        }
    }
}
