package ir

/** A pie chart: an optional title and its slices in source order. */
data class PieData(
    val title: String? = null,
    val slices: List<Slice> = emptyList(),
) : DiagramSource {
    /**
     * label goes through NodeLabel, and value is kept as the source gives it.
     */
    data class Slice(val label: NodeLabel, val value: Double)
}
