package config

import draw.Color

/**
 * The colours a diagram is drawn with: base tokens as ARGB Ints, and optional overrides that the
 * palette builders prefer over them.
 */
data class RenderConfig(
    val base: BaseTokens = BaseTokens(),
    val overrides: ColorOverrides = ColorOverrides(),
    val surfaceRgbs: SurfaceRgbs = SurfaceRgbs(),
    val accentRgbs: AccentRgbs = AccentRgbs(),
    val chipRgbs: ChipRgbs = ChipRgbs(),
    val state: StateColors = StateColors(),
    val button: ButtonColors = ButtonColors(),
    val text: TextColors = TextColors(),
    val control: ControlColors = ControlColors(),
    val theme: Theme = Theme(),
) {
    /** Six hues and a neutral for kind tints, and text colours for dark and light fills. */
    fun tokens(): ColorTokens = ColorTokens(base)

    /**
     * A data class, so two default() results compare equal.
     */
    companion object {
        // The same as calling the constructor with every default.
        fun default(): RenderConfig = RenderConfig()
    }
}

/**
 * The base tokens. The graph palette takes the background from primary, node outlines and labels
 * from accent, edges from onSurface, edge label text from surface, cluster fills from
 * primaryContainer and cluster outlines from outline.
 */
data class BaseTokens(
    val primary: Int = 0xFFFFFFFF.toInt(),
    val onPrimary: Int = 0xFFFFFFFF.toInt(),
    val primaryContainer: Int = 0xFFF1F3F7.toInt(),
    val surface: Int = 0xFF1F2937.toInt(),
    val onSurface: Int = 0xFF4B5563.toInt(),
    val outline: Int = 0xFF9CA3AF.toInt(),
    val accent: Int = 0xFF2A4D9B.toInt(),
    val secondary: Int = 0xFF7C4DBA.toInt(),
    val tertiary: Int = 0xFF1F8A70.toInt(),
    val neutral: Int = 0xFF6B7280.toInt(),
    val error: Int = 0xFFC0392B.toInt(),
    val disabled: Int = 0xFFB0B7C3.toInt(),
)

/** Colours shared by every diagram kind; [textOnDark] is a label's colour on a dark fill. */
data class Theme(
    val shadowColor: Color = Color(0xFF9AA3B0.toInt()),
    val textOnDark: Color = Color(0xFFFFFFFF.toInt()),
)

/**
 * A non-null entry is preferred over the BaseTokens value of the same name, and null keeps that
 * token. Unlike RawRgb, an override is a full Color with its alpha.
 */
data class ColorOverrides(
    val primary: Color? = null,
    val onPrimary: Color? = null,
    val primaryContainer: Color? = null,
    val surface: Color? = null,
    val onSurface: Color? = null,
    val outline: Color? = null,
    val accent: Color? = null,
    val secondary: Color? = null,
    val tertiary: Color? = null,
    val neutral: Color? = null,
    val error: Color? = null,
    val disabled: Color? = null,
)

/** A raw RGB value; its alpha is ignored where it is used. */
data class RawRgb(val value: Int)

/**
 * Every slot defaults to null, meaning no raw value is given; only the RGB bits of a value count.
 */
data class SurfaceRgbs(val primary: RawRgb? = null, val secondary: RawRgb? = null, val tertiary: RawRgb? = null)

/**
 * Null by default, like every raw slot.
 */
data class AccentRgbs(val accent: RawRgb? = null)

/**
 * Both slots are optional and default to null.
 */
data class ChipRgbs(val chip: RawRgb? = null, val chipAccent: RawRgb? = null)

/**
 * swatches defaults to an empty list rather than null, so it can be iterated without a check.
 */
data class StateColors(
    val hover: Color? = null,
    val pressed: Color? = null,
    val focus: Color? = null,
    val swatches: List<Color> = emptyList(),
)

/**
 * Every role defaults to null, so a default RenderConfig sets no button colour of its own.
 */
data class ButtonColors(
    val background: Color? = null,
    val foreground: Color? = null,
    val border: Color? = null,
    val hoverTint: Color? = null,
    val pressedTint: Color? = null,
    val focusRing: Color? = null,
    val disabledTint: Color? = null,
)

/**
 * All null by default; a null role carries no colour of its own.
 */
data class TextColors(
    val title: Color? = null,
    val subtitle: Color? = null,
    val body: Color? = null,
    val label: Color? = null,
    val caption: Color? = null,
    val hint: Color? = null,
    val link: Color? = null,
    val error: Color? = null,
    val success: Color? = null,
    val warning: Color? = null,
    val muted: Color? = null,
    val inverse: Color? = null,
)

/**
 * All null by default, as in the other colour groups.
 */
data class ControlColors(
    val trackOff: Color? = null,
    val trackOn: Color? = null,
    val thumb: Color? = null,
    val knob: Color? = null,
    val rail: Color? = null,
    val tick: Color? = null,
    val label: Color? = null,
    val valueText: Color? = null,
    val handle: Color? = null,
    val fill: Color? = null,
    val hint: Color? = null,
    val ring: Color? = null,
    val shadow: Color? = null,
    val highlight: Color? = null,
)
