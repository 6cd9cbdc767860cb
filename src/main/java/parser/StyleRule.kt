package parser

import ir.Rgb

/** One style declaration (`classDef`, `style`, `linkStyle`); a null field sets nothing. */
data class StyleRule(
    val fill: Rgb? = null,
    val stroke: Rgb? = null,
    val strokeWidth: Float? = null,
    val dashArray: List<Float>? = null,
    val textColor: Rgb? = null,
    val fontFamily: String? = null,
    val fontSize: Float? = null,
    val fontWeight: Int? = null,
    val italic: Boolean? = null,
    val extras: Map<String, String> = emptyMap(),
)
