/*
 * Turns PlantUML colour text into a Color, or null when the text is not a known name or a hex
 * value of length 3, 6 or 8.
 */
package diagram.util

import draw.Color

/** Reads a colour as PlantUML writes it: `#RGB`, `#RRGGBB`, `#AARRGGBB`, or a colour name with or without `#`. */
object ColorParser {
    fun parse(text: String): Color? {
        val value = text.trim().removePrefix("#")
        // Names are looked up first, in any case and with or without '#', so "#Red" is red.
        NAMES[value.lowercase()]?.let { return Color(it) }
        if (value.isEmpty() || !value.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return null
        return when (value.length) {
            // "#abc" doubles each digit to aabbcc and ORs in an opaque alpha byte.
            3 -> Color(0xFF000000.toInt() or value.map { "$it$it" }.joinToString("").toInt(16))
            6 -> Color(0xFF000000.toInt() or value.toInt(16))
            // Read as a Long because an alpha byte of 80 or above overflows Int; toInt keeps the
            // low 32 bits. Other lengths give null.
            8 -> Color(value.toLong(16).toInt())
            else -> null
        }
    }

    private val NAMES = mapOf(
        "black" to 0xFF000000, "white" to 0xFFFFFFFF, "red" to 0xFFFF0000, "green" to 0xFF008000,
        "blue" to 0xFF0000FF, "yellow" to 0xFFFFFF00, "orange" to 0xFFFFA500, "purple" to 0xFF800080,
        "pink" to 0xFFFFC0CB, "gray" to 0xFF808080, "grey" to 0xFF808080, "lightgray" to 0xFFD3D3D3,
        "lightgrey" to 0xFFD3D3D3, "darkgray" to 0xFFA9A9A9, "lightblue" to 0xFFADD8E6, "lightgreen" to 0xFF90EE90,
        "lightyellow" to 0xFFFFFFE0, "navy" to 0xFF000080, "teal" to 0xFF008080, "aqua" to 0xFF00FFFF,
        "cyan" to 0xFF00FFFF, "magenta" to 0xFFFF00FF, "brown" to 0xFFA52A2A, "gold" to 0xFFFFD700,
        "beige" to 0xFFF5F5DC, "ivory" to 0xFFFFFFF0, "lavender" to 0xFFE6E6FA, "transparent" to 0x00000000,
    ).mapValues { it.value.toInt() }
}
