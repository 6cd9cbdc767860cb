package ir

/** A problem found in the source, with the 1-based line it was found on (0 when unknown). */
data class Diagnostic(val message: String, val line: Int = 0)
