/*
 * Overlays one StyleRule on another: each non-null overlay field replaces the base's, a null base
 * counts as a default StyleRule, and extras are combined as base plus overlay unless the base has
 * none.
 */
package diagram.mermaid

import parser.StyleRule

fun merge(base: StyleRule?, overlay: StyleRule): StyleRule {
    val start = base ?: StyleRule()
    return StyleRule(
        fill = overlay.fill ?: start.fill,
        stroke = overlay.stroke ?: start.stroke,
        strokeWidth = overlay.strokeWidth ?: start.strokeWidth,
        dashArray = overlay.dashArray ?: start.dashArray,
        textColor = overlay.textColor ?: start.textColor,
        fontFamily = overlay.fontFamily ?: start.fontFamily,
        fontSize = overlay.fontSize ?: start.fontSize,
        fontWeight = overlay.fontWeight ?: start.fontWeight,
        italic = overlay.italic ?: start.italic,
        extras = if (start.extras.isEmpty()) overlay.extras else start.extras + overlay.extras,
    )
}
