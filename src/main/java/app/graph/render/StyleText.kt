package app.graph.render

import ir.NodeLabel

/** The full display text of a [NodeLabel], dispatched on the sealed label family; empty for null. */
fun NodeLabel?.styleText(): String = when (this) {
    // A missing label yields empty text, which the default node label policy treats as blank and
    // replaces with the node id.
    null -> ""
    is NodeLabel.TextLabel -> text()
    is NodeLabel.PieTitleRef -> text()
    is NodeLabel.PieTitleNone -> text()
}

/** The same text, for callers that pass the label as an argument. */
@JvmName("styleTextOf")
fun styleText(label: NodeLabel?): String = label.styleText()
