package config

/** The colours and sizes a diagram is drawn with. */
data class RenderConfig(
    val fontFamily: String = "sans-serif",
    val fontSize: Float = 14f,
) {
    companion object {
        fun default(): RenderConfig = RenderConfig()
    }
}
