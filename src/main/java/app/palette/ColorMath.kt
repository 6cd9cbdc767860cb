package app.palette

import draw.Color

/** ARGB arithmetic for the palette builders. */
object ColorMath {
    /** The colour with its alpha replaced by [alpha] (0 to 1). */
    fun withAlpha(argb: Int, alpha: Float): Int =
        ((alpha.coerceIn(0f, 1f) * 255f + 0.5f).toInt() shl 24) or (argb and 0x00FFFFFF)

    /**
     * Forces full alpha and leaves the colour channels as they are.
     */
    fun opaque(argb: Int): Int = argb or (0xFF shl 24)

    /** The candidate whose weakest contrast against any of [against] is the strongest. */
    fun pickMostContrasting(candidates: List<Color>, against: List<Color>): Int =
        candidates.maxBy { candidate -> against.minOfOrNull { contrast(candidate.argb, it.argb) } ?: 0.0 }.argb

    /** The WCAG contrast ratio of two colours, from 1 to 21. */
    private fun contrast(a: Int, b: Int): Double {
        val la = luminance(a)
        val lb = luminance(b)
        // The 0.05 keeps the ratio finite for black: white on black gives 1.05 / 0.05 = 21, equal
        // colours give 1.
        return (maxOf(la, lb) + 0.05) / (minOf(la, lb) + 0.05)
    }

    private fun luminance(argb: Int): Double {
        fun channel(shift: Int): Double {
            val c = ((argb shr shift) and 0xFF) / 255.0
            // Linearises the gamma-encoded channel before it is weighted.
            return if (c <= 0.03928) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)
        }
        // Green weighs most; white gives 1.0 and black 0.
        return 0.2126 * channel(16) + 0.7152 * channel(8) + 0.0722 * channel(0)
    }
}
