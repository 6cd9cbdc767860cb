/*
 * Holds style overrides gathered as maps and applies them to a DiagramModel, returning a copied
 * model. A node's style layers the class named "default", then its assigned classes, then its id
 * style. An edge's style layers defaultStyle, then the style for the edge's index. Each resolved
 * rule then overrides only the fields it sets on the existing style.
 */
package diagram.mermaid

import ir.DiagramModel
import ir.EdgeStyle
import ir.NodeId
import ir.NodeStyle
import parser.StyleRule

class StyleOverrides {
    /**
     * Maps class names to rules; the entry under "default" is applied to every node as the lowest
     * layer.
     */
    var namedStyles: Map<String, StyleRule> = emptyMap()
    var classAssignments: Map<NodeId, List<String>> = emptyMap()
    var idStyles: Map<NodeId, StyleRule> = emptyMap()
    var defaultStyle: StyleRule? = null
    /**
     * Edge rules are keyed by edge position, counted from 0.
     */
    var indexStyles: Map<Int, StyleRule> = emptyMap()

    /**
     * After clear, the early-return check in applyStyles passes and the model comes back as the
     * same instance.
     */
    fun clear() {
        namedStyles = emptyMap()
        classAssignments = emptyMap()
        idStyles = emptyMap()
        defaultStyle = null
        indexStyles = emptyMap()
    }

    fun applyStyles(model: DiagramModel): DiagramModel {
        if (namedStyles.isEmpty() && classAssignments.isEmpty() && idStyles.isEmpty() && defaultStyle == null && indexStyles.isEmpty()) {
            return model
        }

        // Nodes whose resolved rule is null keep their original object; the others are copied with
        // the merged style.
        val adjusted = model.nodes.map { node ->
            val resolved = resolveNodeStyle(node.id, namedStyles["default"])
            if (resolved == null) node else node.copy(style = mergeNodeStyle(node.style, resolved))
        }

        // Edge styles are keyed by edge index, counted from 0 as linkStyle counts links.
        val edges = model.edges.mapIndexed { index, edge ->
            val resolved = resolveIndexStyle(index)
            if (resolved == null) edge else edge.copy(style = mergeEdgeStyle(edge.style, resolved))
        }

        return model.copy(nodes = adjusted, edges = edges)
    }

    /**
     * Layers are merged from lowest to highest priority: the default class, then the assigned
     * classes in list order, then the id's own style. Later layers win where merge lets
     * them.
     */
    private fun resolveNodeStyle(id: NodeId, defaultClassStyle: StyleRule?): StyleRule? {
        var result: StyleRule? = null
        if (defaultClassStyle != null) {
            result = merge(result, defaultClassStyle)
        }
        val assignedClasses = classAssignments[id]
        if (assignedClasses != null) {
            for (styleClass in assignedClasses) {
                val classRule = namedStyles[styleClass] ?: continue
                result = merge(result, classRule)
            }
        }
        val direct = idStyles[id]
        if (direct != null) {
            result = merge(result, direct)
        }
        return result
    }

    private fun resolveIndexStyle(index: Int): StyleRule? {
        var result: StyleRule? = null
        // defaultStyle applies only to edges. indexStyles for the edge's index are layered
        // on top of it.
        val fallback = defaultStyle
        if (fallback != null) {
            result = merge(result, fallback)
        }
        val indexed = indexStyles[index]
        if (indexed != null) {
            result = merge(result, indexed)
        }
        return result
    }

    /**
     * A rule field replaces the base only when non-null: a rule with only fill set keeps the base
     * stroke, width and text colour.
     */
    private fun mergeNodeStyle(base: NodeStyle, rule: StyleRule): NodeStyle =
        NodeStyle(
            fill = rule.fill ?: base.fill,
            stroke = rule.stroke ?: base.stroke,
            strokeWidth = rule.strokeWidth ?: base.strokeWidth,
            textColor = rule.textColor ?: base.textColor
        )

    /**
     * For edges, the rule's fill becomes the arrow value and its strokeWidth becomes the width.
     */
    private fun mergeEdgeStyle(base: EdgeStyle, rule: StyleRule): EdgeStyle =
        EdgeStyle(
            stroke = rule.stroke ?: base.stroke,
            width = rule.strokeWidth ?: base.width,
            dash = rule.dashArray ?: base.dash,
            arrow = rule.fill ?: base.arrow
        )
}
