package draw

/** An outline made of segments, filled or stroked by the command that holds it. */
data class PathShape(val segments: List<PathSegment>)

/**
 * QuadTo and CubicTo start from the end of the previous segment.
 */
sealed class PathSegment {
    data class MoveTo(val point: Point) : PathSegment()
    data class LineTo(val point: Point) : PathSegment()
    data class QuadTo(val control: Point, val end: Point) : PathSegment()
    data class CubicTo(val control1: Point, val control2: Point, val end: Point) : PathSegment()
    object ClosePath : PathSegment()
}
