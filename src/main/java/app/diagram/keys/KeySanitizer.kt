package app.diagram.keys

/** Makes any text safe to use inside a draw-entity key. */
object KeySanitizer {
    /**
     * Lowercases and replaces anything other than letters, digits, '-', '_' and '.' with '_', then
     * strips those separators from both ends; e.g. " My Graph! " becomes "my_graph".
     */
    fun sanitize(value: String): String =
        value.trim()
            .lowercase()
            .map { character ->
                when {
                    // isLetterOrDigit accepts any Unicode letter or digit, so non-Latin text is
                    // kept rather than replaced.
                    character.isLetterOrDigit() -> character
                    // Text made only of spaces or separators sanitizes to an empty string.
                    character == '-' || character == '_' || character == '.' -> character
                    else -> '_'
                }
            }
            .joinToString("")
            .trim('.', '-', '_')
}
