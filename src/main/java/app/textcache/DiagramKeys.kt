/*
 * Builds dot-separated string keys for diagram parts. Each key is prefixed with the sanitized
 * scope, which becomes "diagram" if sanitizing leaves it blank.
 */
package app.textcache

import app.diagram.keys.KeySanitizer
import app.graph.Anchor

object DiagramKeys {
    fun backgroundKey(scope: String): String = "${scopeOrDefault(scope)}.graph.background"

    /**
     * Node, cluster and edge ids are inserted without sanitizing. Only the scope and the
     * decoration semanticId go through KeySanitizer.
     */
    fun nodeKey(scope: String, nodeId: String): String = "${scopeOrDefault(scope)}.node.$nodeId"

    fun clusterKey(scope: String, clusterId: String): String = "${scopeOrDefault(scope)}.cluster.$clusterId"

    /**
     * The index is part of the key, so parallel edges between the same source and target get
     * distinct keys.
     */
    fun edgeKey(scope: String, source: String, target: String, index: Int): String =
        "${scopeOrDefault(scope)}.edge.$index.$source->$target"

    fun edgeKeyFor(scope: String, anchor: Anchor): String =
        edgeKey(scope, anchor.source, anchor.target, anchor.index)

    fun decorationKey(scope: String, kind: String, semanticId: String, index: Int = 0): String =
        "${scopeOrDefault(scope)}.decoration.$kind.${semanticId.sanitize()}.$index"

    private fun scopeOrDefault(scope: String): String = scope.sanitize().ifBlank { "diagram" }

    private fun String.sanitize(): String = KeySanitizer.sanitize(this)
}
