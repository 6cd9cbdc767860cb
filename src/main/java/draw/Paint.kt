package draw

/** A colour as one ARGB integer. */
data class Color(val argb: Int) {
    /**
     * Alpha is the top byte. The `and 0xFF` masks drop the sign bits that shr brings in from a
     * negative argb.
     */
    val red: Int get() = (argb shr 16) and 0xFF
    val green: Int get() = (argb shr 8) and 0xFF
    val blue: Int get() = argb and 0xFF

    companion object {
        /**
         * Each part must lie in 0..255. Larger values spill into the neighbouring byte.
         */
        fun argb(alpha: Int, red: Int, green: Int, blue: Int): Color =
            Color((alpha shl 24) or (red shl 16) or (green shl 8) or blue)

        fun of(argb: Int): Color = Color(argb)
        fun ofArgb(argb: Int): Color = Color(argb)
        /** Opaque black, for a slot that no setting fills. */
        fun defaultColor(): Color = Color(0xFF000000.toInt())
    }
}

/** A font by family, size in sp, weight (400 regular, 700 bold) and slant. */
data class Font(
    val family: String,
    val size: Float,
    val weight: Int = 400,
    val italic: Boolean = false,
)

/** A stroke width and an optional dash pattern (on, off, ...); null or empty draws solid. */
data class StrokeStyle(val width: Float, val dash: List<Float>? = null) {
    companion object {
        /** A solid 1-px line. */
        fun default(): StrokeStyle = StrokeStyle(1f)
    }
}

/** Where the anchor of a text lies horizontally. */
enum class TextAlign { START, CENTER, END }

/** Where the anchor of a text lies vertically. */
enum class TextBaseline { TOP, MIDDLE, ALPHABETIC, BOTTOM }

/** The marker drawn at an end of a line. */
enum class ArrowHead { None, Triangle, OpenTriangle, Diamond, OpenDiamond, Circle, OpenCircle, Bar, Cross }
