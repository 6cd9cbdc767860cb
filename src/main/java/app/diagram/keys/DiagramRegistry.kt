package app.diagram.keys

import app.textcache.DiagramKeys
import app.textcache.DrawEntity
import draw.DrawCommand
import layout.LaidOutDiagram

/** Collects the draw commands a renderer emits for one frame into keyed draw entities. */
object DiagramRegistry {
    /**
     * Only the scope reaches the builder; model and laidOut are not read here.
     */
    fun builder(scope: String, model: Any?, laidOut: LaidOutDiagram): DiagramBuilder = DiagramBuilder(scope)

    /** The commands of one frame, added like to any list. */
    class DiagramBuilder(
        private val scope: String,
        private val commands: MutableList<DrawCommand> = mutableListOf(),
    ) : MutableList<DrawCommand> by commands {

        // Same as add; keys come from list position at build time, so removing or reordering
        // commands shifts every later key.
        fun draw(command: DrawCommand) {
            commands += command
        }

        /** One entity per command, keyed by its position, so a frame that only grows keeps its earlier keys. */
        fun build(): List<DrawEntity> =
            commands.mapIndexed { index, command ->
                DrawEntity(DiagramKeys.decorationKey(scope, "item", index.toString()), listOf(command))
            }
    }
}
