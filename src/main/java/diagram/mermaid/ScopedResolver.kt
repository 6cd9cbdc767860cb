/*
 * Keeps one StyleOverrides scope, set by setScope, and uses it two ways: applyTransform passes a
 * model through the injected transform, and resolveStyle merges default, class and id rules into
 * one NodeStyle; without a scope they return the model unchanged or null.
 */
package diagram.mermaid

import ir.NodeId
import ir.NodeStyle
import ir.DiagramModel
import parser.StyleRule

class ScopedResolver<M>(
    private val transform: (M, StyleOverrides) -> M,
) {
    private var scope: StyleOverrides? = null

    fun setScope(overrides: StyleOverrides) {
        scope = overrides
    }

    fun applyTransform(model: M): M {
        val current = scope ?: return model
        return transform(model, current) ?: model
    }

    fun resolveStyle(nodeId: String, classes: List<String>? = null): NodeStyle? {
        val overrides = scope ?: return null
        // Explicitly passed classes take the place of the node's assigned classes.
        val classList = classes ?: overrides.classAssignments[NodeId(nodeId)] ?: emptyList()
        if (overrides.namedStyles.isEmpty() && classList.isEmpty() &&
            overrides.idStyles[NodeId(nodeId)] == null
        ) return null
        var merged: StyleRule? = null
        // Each merge lets the later rule win field by field, in the order default, classes in list
        // order, then the id rule; default fill red, class fill blue and id stroke black give fill
        // blue, stroke black.
        overrides.namedStyles["default"]?.let { merged = merge(merged, it) }
        for (className in classList) {
            overrides.namedStyles[className]?.let { merged = merge(merged, it) }
        }
        overrides.idStyles[NodeId(nodeId)]?.let { merged = merge(merged, it) }
        val rule = merged ?: return null
        return NodeStyle(
            fill = rule.fill,
            stroke = rule.stroke,
            strokeWidth = rule.strokeWidth,
            textColor = rule.textColor,
        )
    }

    internal companion object {
        fun create(): ScopedResolver<DiagramModel> =
            ScopedResolver { model, overrides -> applyScope(model, overrides) }
        private fun applyScope(
            model: DiagramModel,
            overrides: StyleOverrides,
        ) = overrides.applyStyles(model)
    }
}
