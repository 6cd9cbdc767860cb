package options

/** What a layout pass is asked to do. */
data class LayoutOptions(
    val direction: String = "TB",
    val spacing: Float = 40f,
    val incremental: Boolean = false,
    val isFinal: Boolean = false,
)
