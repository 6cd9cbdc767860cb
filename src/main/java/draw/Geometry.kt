package draw

/** A point in diagram coordinates. */
data class Point(val x: Float, val y: Float)

/** A width and a height in diagram units. */
data class Size(val width: Float, val height: Float)

/**
 * An axis-aligned rectangle given by its edges; [size] is derived from them.
 */
data class Rect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    /**
     * Example: origin (2, 3) and size (4, 5) give right 6 and bottom 8.
     */
    constructor(origin: Point, size: Size) : this(origin.x, origin.y, origin.x + size.width, origin.y + size.height)

    val size: Size get() = Size(right - left, bottom - top)
}
