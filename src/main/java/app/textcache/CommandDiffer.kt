/*
 * Remembers the entity keys from the previous diff call, so that each frame reports the full
 * command list together with the commands of newly appeared entities. State persists between
 * calls, and clear makes the next diff report every entity as added.
 */
package app.textcache

import draw.DrawCommand

class CommandDiffer {
    private var previousCommands: List<DrawCommand> = emptyList()
    private val previousEntities = LinkedHashMap<String, List<DrawCommand>>()

    fun diff(entities: List<DrawEntity>): DrawCommandDelta {
        val added = mutableListOf<DrawCommand>()
        val nextEntities = LinkedHashMap<String, List<DrawCommand>>(entities.size)
        entities.forEach { entity ->
            if (entity.key !in previousEntities) {
                added.addAll(entity.commands)
            }
            nextEntities[entity.key] = entity.commands
        }
        previousEntities.clear()
        previousEntities.putAll(nextEntities)
        previousCommands = entities.flatMap { it.commands }
        return DrawCommandDelta(fullFrame = previousCommands, addedCommands = added)
    }

    fun clear() {
        previousEntities.clear()
        previousCommands = emptyList()
    }
}
