package diagram.render

/** Corner radius and outline width of root and child node boxes. */
data class NodeChrome(
    val rootCornerRadius: Float,
    val childCornerRadius: Float,
    val rootStrokeWidth: Float,
    val childStrokeWidth: Float,
)
