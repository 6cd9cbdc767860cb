package app.graph.render

import model.NodeLabel

/** The full display text of a [NodeLabel], dispatched on the sealed label family; empty for null. */
fun NodeLabel?.styleText(): String = when (this) {
    // A missing label yields empty text, which the default node label policy treats as blank and
    // replaces with the node id.
    null -> ""
    is NodeLabel.TextLabel -> text()
    is NodeLabel.PieTitleRef -> text()
    is NodeLabel.PieTitleNone -> text()
}
