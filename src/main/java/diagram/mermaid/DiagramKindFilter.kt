/*
 * Classifies DiagramType values: isSupportedKind accepts eight kinds, isGraphKind accepts the same
 * set minus Class, and isNodeGraphKind answers exactly as isGraphKind does.
 */
package diagram.mermaid

import app.task.TaskHolder

internal class DiagramKindFilter(override val settings: DiagramSettings) : TaskHolder {

    /**
     * Class is the only kind that is supported here but not counted as a graph kind.
     */
    fun isSupportedKind(type: DiagramType): Boolean =
        type == DiagramType.Flowchart || type == DiagramType.Er ||
                type == DiagramType.State || type == DiagramType.Class ||
                type == DiagramType.Requirement || type == DiagramType.Architecture ||
                type == DiagramType.C4 || type == DiagramType.Block

    fun isGraphKind(type: DiagramType): Boolean =
        type == DiagramType.Flowchart || type == DiagramType.Er ||
                type == DiagramType.State || type == DiagramType.Requirement ||
                type == DiagramType.Architecture || type == DiagramType.C4 ||
                type == DiagramType.Block

    fun isNodeGraphKind(type: DiagramType): Boolean =
        isGraphKind(type)
}
