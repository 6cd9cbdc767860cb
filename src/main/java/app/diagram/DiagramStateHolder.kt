/*
 * Keeps a DiagramSnapshot in Compose mutable state, so reads of diagram are tracked and assigning
 * it recomposes its readers.
 */
package app.diagram

import androidx.compose.runtime.mutableStateOf
import app.api.DiagramSnapshot

class DiagramStateHolder(diagram: DiagramSnapshot) {
    private val state = mutableStateOf(diagram)

    var diagram: DiagramSnapshot
        get() = state.value
        set(value) {
            state.value = value
        }
}
