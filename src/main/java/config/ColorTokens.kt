package config

import draw.Color
import kotlin.math.abs

/**
 * Colours that tell diagram element kinds apart: six hues spaced 60 degrees around the colour
 * wheel from the accent token, keeping its saturation and lightness, a neutral, and text colours
 * for dark and light fills.
 */
class ColorTokens(private val base: BaseTokens) {
    fun tint0(): Color = tint(0)
    fun tint1(): Color = tint(1)
    fun tint2(): Color = tint(2)
    fun tint3(): Color = tint(3)
    fun tint4(): Color = tint(4)
    fun tint5(): Color = tint(5)
    fun tintNeutral(): Color = Color(base.neutral)
    /** Text on a dark fill: the background colour. */
    fun onDark(): Color = Color(base.primary)
    /** Text on a light fill: the surface colour. */
    fun onLight(): Color = Color(base.surface)

    /**
     * The accent's alpha byte is never read, and every tint comes out fully opaque.
     */
    private fun tint(step: Int): Color {
        val red = ((base.accent shr 16) and 0xFF) / 255f
        val green = ((base.accent shr 8) and 0xFF) / 255f
        val blue = (base.accent and 0xFF) / 255f
        val max = maxOf(red, green, blue)
        val min = minOf(red, green, blue)
        val lightness = (max + min) / 2f
        val chroma = max - min
        val hue = when {
            // A grey accent has no hue, so all six tints come out as that same grey.
            chroma == 0f -> 0f
            // mod keeps the hue non-negative when blue exceeds green, e.g. -0.5 becomes 5.5, or
            // 330 degrees.
            max == red -> 60f * (((green - blue) / chroma).mod(6f))
            max == green -> 60f * ((blue - red) / chroma + 2f)
            else -> 60f * ((red - green) / chroma + 4f)
        }
        // Hue, chroma and lightness are kept and the hue is only rotated; e.g. hue 300 with step 2
        // wraps to 60.
        return fromHsl((hue + step * 60f).mod(360f), chroma, lightness)
    }

    /** The colour of [hue] (degrees) with the given chroma and lightness. */
    private fun fromHsl(hue: Float, chroma: Float, lightness: Float): Color {
        // Second-largest channel before lightness is added; at hue 90 it is chroma * 0.5.
        val second = chroma * (1f - abs((hue / 60f).mod(2f) - 1f))
        // The hue is below 360, so the sector is 0 to 5 and else covers sector 5.
        val (red, green, blue) = when ((hue / 60f).toInt()) {
            0 -> Triple(chroma, second, 0f)
            1 -> Triple(second, chroma, 0f)
            2 -> Triple(0f, chroma, second)
            3 -> Triple(0f, second, chroma)
            4 -> Triple(second, 0f, chroma)
            else -> Triple(chroma, 0f, second)
        }
        val offset = lightness - chroma / 2f
        // Adding 0.5 rounds to the nearest byte; the clamp absorbs float drift past 0 or 1.
        fun channel(value: Float) = ((value + offset) * 255f + 0.5f).toInt().coerceIn(0, 255)
        return Color.argb(0xFF, channel(red), channel(green), channel(blue))
    }
}
