/*
 * Computes axis-aligned bounds for draw commands so they can be tested against a rectangle.
 * boundsOf dispatches on the command kind: path kinds go through unionBounds, lines go through
 * rectFromPoints, and stroked kinds are widened with inflate. overlaps counts rectangles that only
 * touch at an edge as not overlapping.
 */
package app.textcache

import draw.DrawCommand
import draw.PathSegment
import draw.Point
import draw.Rect
import kotlin.math.max
import kotlin.math.min

/**
 * Null for GroupElement, and for TextElement whose bounds were never resolved. Borders and paths
 * grow by their full stroke width on every side. A line gets a fixed 12 on every side, so
 * (0,0)-(10,0) becomes left -12, top -12, right 22, bottom 12.
 */
fun boundsOf(command: DrawCommand): Rect? = when (command) {
    is DrawCommand.BoxElement -> command.rect
    is DrawCommand.BorderOp -> command.rect.inflate(command.style.width, command.style.width)
    is DrawCommand.ArrowElement -> command.path.segments.unionBounds()
    is DrawCommand.PathElement -> command.path.segments.unionBounds()?.inflate(command.style.width, command.style.width)
    is DrawCommand.TextElement -> command.bounds
    is DrawCommand.LineElement -> rectFromPoints(command.start, command.end).inflate(12f, 12f)
    is DrawCommand.ShapeElement -> command.bounds
    is DrawCommand.ImageElement -> command.bounds
    is DrawCommand.GroupElement -> null
    is DrawCommand.AnnotatedElement -> command.bounds
}

/**
 * Curve control points are included, so the box always encloses the curve but may be larger than
 * what is drawn. ClosePath adds no point.
 */
private fun List<PathSegment>.unionBounds(): Rect? {
    val points = mutableListOf<Point>()
    forEach { segment ->
        when (segment) {
            is PathSegment.MoveTo -> points.add(segment.point)
            is PathSegment.LineTo -> points.add(segment.point)
            is PathSegment.QuadTo -> {
                points.add(segment.control)
                points.add(segment.end)
            }
            is PathSegment.CubicTo -> {
                points.add(segment.control1)
                points.add(segment.control2)
                points.add(segment.end)
            }
            PathSegment.ClosePath -> Unit
        }
    }
    // An empty list, or one holding only ClosePath, gives null.
    if (points.isEmpty()) return null
    var left = points.first().x
    var right = points.first().x
    var top = points.first().y
    var bottom = points.first().y
    points.drop(1).forEach { point ->
        left = min(left, point.x)
        right = max(right, point.x)
        top = min(top, point.y)
        bottom = max(bottom, point.y)
    }
    return Rect(left, top, right, bottom)
}

private fun rectFromPoints(a: Point, b: Point): Rect {
    val left = min(a.x, b.x)
    val right = max(a.x, b.x)
    val top = min(a.y, b.y)
    val bottom = max(a.y, b.y)
    return Rect(left, top, right, bottom)
}

/**
 * Width grows by 2*dx and height by 2*dy. For example, (0,0,10,10) inflated by 2 gives
 * (-2,-2,12,12).
 */
internal fun Rect.inflate(dx: Float, dy: Float): Rect =
    Rect(left - dx, top - dy, right + dx, bottom + dy)

/**
 * Comparisons are strict, so a right edge of 10 against an other.left of 10 does not overlap.
 */
internal fun Rect.overlaps(other: Rect): Boolean =
    left < other.right && right > other.left && top < other.bottom && bottom > other.top
