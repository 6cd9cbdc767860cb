/*
 * Draws a diagram snapshot on a Compose canvas, fitting its laid-out bounds into the available
 * space and centring them, then applying the zoom and pan held in a ZoomPanState. When pan and
 * zoom are enabled, two pointer-input handlers convert mouse-wheel and transform gestures into
 * calls on that state, with positions taken relative to the fitted diagram's top-left corner. The
 * draw lambda chooses the visible commands, sets one translate-scale-translate transform and sends
 * each command to drawElement. drawElement then dispatches to helpers for boxes, paths, text,
 * connectors and arrow heads.
 */
package app.diagram

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import app.api.DiagramSnapshot
import draw.ArrowHead
import draw.DrawCommand
import draw.PathSegment
import draw.PathShape
import draw.Point
import draw.Rect
import draw.StrokeStyle
import draw.TextAlign
import draw.TextBaseline
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/** Creates a [ZoomPanState] instance remembered across recompositions. */
@Composable
fun rememberDiagramViewportState(): ZoomPanState =
  remember { ZoomPanState() }

/** Renders a [DiagramSnapshot] onto a [Canvas], optionally with scroll zoom and pan/zoom gestures. */
@Composable
fun DiagramCanvas(
  snapshot: DiagramSnapshot,
  modifier: Modifier = Modifier,
  viewport: Rect? = null,
  viewportState: ZoomPanState = rememberDiagramViewportState(),
  panZoomEnabled: Boolean = false,
) {
  val textMeasurer = rememberTextMeasurer()
  // The sort by zIndex is redone only when the command list key changes, and this sorted list is
  // used only by the untransformed fallback branch below.
  val drawCommands =
    remember(snapshot.drawCommands) {
      snapshot.drawCommands.sortedBy { it.zIndex }
    }
  val canvasModifier =
    if (panZoomEnabled) {
      // Both handlers are keyed on the bounds, so a new layout restarts them and they never map
      // positions against stale bounds.
      val bounds = snapshot.laidOut?.bounds
      modifier
        .pointerInput(viewportState, bounds) {
          awaitPointerEventScope {
            while (true) {
              val event = awaitPointerEvent()
              // Only wheel events are handled here, and only through the first change. Drags and
              // pinches are left to the transform detector that follows.
              if (event.type == PointerEventType.Scroll) {
                val change = event.changes.firstOrNull()
                if (change != null) {
                  val delta = change.scrollDelta
                  // Horizontal-only scrolling is ignored, because only the vertical delta feeds
                  // the zoom factor.
                  if (delta.y != 0f) {
                    viewportState.zoomAt(
                      toFittedDiagramOffset(change.position, bounds, size),
                      computeZoomFactor(delta.y),
                    )
                    // Marking the change consumed lets other pointer handlers see that the wheel
                    // event was already used for zooming.
                    change.consume()
                  }
                }
              }
            }
          }
        }
        .pointerInput(viewportState, bounds) {
          // The pan is passed on in raw canvas pixels and only the centroid is remapped. The
          // rotation argument is dropped.
          detectTransformGestures { centroid, pan, zoom, _ ->
            viewportState.panAndZoom(toFittedDiagramOffset(centroid, bounds, size), pan, zoom)
          }
        }
    } else {
      modifier
    }
  // The lambda is rebuilt only when one of these keys changes. It reads zoom and pan from
  // viewportState each time it runs.
  val draw: DrawScope.() -> Unit =
    remember(snapshot, drawCommands, textMeasurer, viewportState, viewport) {
      {
        val diagramViewport = snapshot.laidOut?.bounds
        // Without usable bounds there is nothing to fit, so every sorted command is drawn in raw
        // coordinates, with no transform and no culling.
        if (diagramViewport == null || diagramViewport.size.width <= 0f || diagramViewport.size.height <= 0f) {
          for (item in drawCommands) {
            drawElement(item, textMeasurer)
          }
        } else {
          // The same fit-and-center math as toFittedDiagramOffset; both must stay in step or
          // gesture anchors will drift from the drawn content.
          val baseScale = min(
            size.width / diagramViewport.size.width,
            size.height / diagramViewport.size.height,
          ).coerceAtMost(1f)
          // The floor keeps the scale positive, so the divisions in visibleDiagramRect never
          // divide by zero or flip the rectangle.
          val scale = max(0.0001f, baseScale * viewportState.zoom)
          // Example: a 1600x600 diagram on an 800x600 canvas gives baseScale min(0.5, 1) = 0.5,
          // offsetX (800 - 800) / 2 = 0 and offsetY (600 - 300) / 2 = 150, before pan is added.
          val offsetX = ((size.width - diagramViewport.size.width * baseScale) / 2f) + viewportState.pan.x
          val offsetY = ((size.height - diagramViewport.size.height * baseScale) / 2f) + viewportState.pan.y
          // A caller-supplied viewport replaces the computed visible area, and only the culling
          // uses it. The transform still uses the laid-out bounds.
          val viewportRect =
            viewport ?: visibleDiagramRect(diagramViewport, size, offsetX, offsetY, scale)
          // Culling is left to the snapshot's rendered index, so the drawing order here is
          // whatever select returns.
          val visibleCommands = snapshot.rendered.select(viewportRect)
          // The order matters: commands map as canvas = offset + scale * (p - viewport origin), so
          // the diagram's origin lands at the centered offset; the scale pivots on that origin, not
          // on the canvas centre.
          withTransform({
            translate(offsetX, offsetY)
            this.scale(scale, scale, pivot = Offset.Zero)
            translate(-diagramViewport.left, -diagramViewport.top)
          }) {
            for (item in visibleCommands) {
              drawElement(item, textMeasurer)
            }
          }
        }
      }
    }
  Canvas(
    modifier = canvasModifier,
    onDraw = draw,
  )
}

/** Maps a pointer position into the content space of the centered, fitted diagram. */
private fun toFittedDiagramOffset(position: Offset, viewport: Rect?, size: IntSize): Offset {
  // Without positive bounds no fitting happens in drawing either, so the raw pointer position is
  // already in content space.
  if (viewport == null || viewport.size.width <= 0f || viewport.size.height <= 0f) {
    return position
  }
  // This returns the position relative to the fitted diagram's top-left without applying zoom or
  // pan, and ZoomPanState receives it in that form. Example: canvas 800x600 and bounds 400x200
  // give baseScale 1 and offset (200, 200), so pointer (250, 300) becomes (50, 100).
  val baseScale = min(size.width / viewport.size.width, size.height / viewport.size.height).coerceAtMost(1f)
  val offsetX = (size.width - viewport.size.width * baseScale) / 2f
  val offsetY = (size.height - viewport.size.height * baseScale) / 2f
  return position - Offset(offsetX, offsetY)
}

/**
 * Converts a scroll delta into a zoom multiplier between 0.5 and 2. Desktop wheel deltas are about
 * one per notch, so each notch zooms by 2^(1/4), about 1.19.
 */
private fun computeZoomFactor(scrollDelta: Float): Float =
  2.0.pow((-scrollDelta / 4f).coerceIn(-1f, 1f).toDouble()).toFloat()

/** Computes the diagram-space rectangle that is visible on a canvas of the given size. */
private fun visibleDiagramRect(
  viewport: Rect,
  canvasSize: Size,
  offsetX: Float,
  offsetY: Float,
  scale: Float,
): Rect {
  // Each edge inverts canvas = offset + scale * (p - origin) to get p = origin + (canvas - offset)
  // / scale. Example: origin (0, 0), offset (200, 100), scale 1 and an 800x400 canvas give left
  // -200, right 600, top -100 and bottom 300.
  val left = viewport.left + (0f - offsetX) / scale
  val top = viewport.top + (0f - offsetY) / scale
  val right = viewport.left + (canvasSize.width - offsetX) / scale
  val bottom = viewport.top + (canvasSize.height - offsetY) / scale
  return Rect(
    min(left, right),
    min(top, bottom),
    max(left, right),
    max(top, bottom),
  )
}

/** Draws a single draw command element to the canvas. */
private fun DrawScope.drawElement(
  command: DrawCommand,
  textMeasurer: TextMeasurer,
) {
  // Nested commands inside groups and annotations are drawn in list order, and the zIndex sort is
  // not applied to them.
  when (command) {
    is DrawCommand.BoxElement ->
      drawNodeBox(command.rect, command.color.argb, command.cornerRadius, true, 0f, null)
    is DrawCommand.BorderOp ->
      drawNodeBox(
        command.rect,
        command.color.argb,
        command.cornerRadius,
        false,
        command.style.width,
        command.style.dash,
      )
    is DrawCommand.ArrowElement ->
      drawPath(
        path = buildPath(command.path),
        color = colorOf(command.color.argb),
      )
    is DrawCommand.PathElement -> {
      // A null or empty dash list gives a solid stroke. Otherwise the list gives alternating on
      // and off lengths, starting at phase 0.
      val pathEffect =
        command.style.dash?.takeIf { it.isNotEmpty() }?.let {
          PathEffect.dashPathEffect(it.toFloatArray(), 0f)
        }
      drawPath(
        path = buildPath(command.path),
        color = colorOf(command.color.argb),
        style = Stroke(width = command.style.width, pathEffect = pathEffect),
      )
    }
    is DrawCommand.TextElement -> {
      val style =
        TextStyle(
          color = colorOf(command.color.argb),
          fontSize = command.font.size.sp,
        )
      val maxWidth = command.maxWidth
      // A positive maxWidth wraps the text to that many whole pixels, and the minimum of 1 keeps
      // fractions below 1 from becoming 0. Otherwise the width is unbounded, and lines break only
      // at explicit newlines.
      val constraints =
        if (maxWidth != null && maxWidth > 0f) {
          Constraints(maxWidth = maxWidth.toInt().coerceAtLeast(1))
        } else {
          Constraints()
        }
      val layout =
        textMeasurer.measure(
          text = command.text,
          style = style,
          constraints = constraints,
        )
      val width = layout.size.width.toFloat()
      val height = layout.size.height.toFloat()
      val baseline = layout.firstBaseline
      // Example: CENTER with position.x 100 and a measured width of 60 starts the text at x 70.
      val drawX =
        when (command.align) {
          TextAlign.START -> command.position.x
          TextAlign.CENTER -> command.position.x - (width / 2f)
          TextAlign.END -> command.position.x - width
        }
      // Each case moves the layout's top edge so the chosen line sits on position.y. Example:
      // ALPHABETIC with y 50 and firstBaseline 12 gives a top of 38.
      val drawY =
        when (command.baseline) {
          TextBaseline.TOP -> command.position.y
          TextBaseline.MIDDLE -> command.position.y - (height / 2f)
          TextBaseline.ALPHABETIC -> command.position.y - baseline
          TextBaseline.BOTTOM -> command.position.y - height
        }
      drawText(layout, topLeft = Offset(drawX, drawY))
    }
    is DrawCommand.LineElement ->
      drawConnector(command.start, command.end, command.style, command.color.argb, command.arrowStart, command.arrowEnd)
    is DrawCommand.ShapeElement ->
      drawOval(
        color = colorOf(command.color.argb),
        topLeft = Offset(command.bounds.left, command.bounds.top),
        size = Size(command.bounds.size.width, command.bounds.size.height),
      )
    // An image is shown as a plain placeholder: a light box with a grey outline.
    is DrawCommand.ImageElement -> {
      // The fill is drawn before the outline so the one-pixel border stays visible over it.
      drawNodeBox(command.bounds, 0xFFEEEEEE.toInt(), 0f, true, 0f, null)
      drawNodeBox(command.bounds, 0xFF9E9E9E.toInt(), 0f, false, 1f, null)
    }
    is DrawCommand.GroupElement ->
      for (child in command.commands) {
        drawElement(child, textMeasurer)
      }
    is DrawCommand.AnnotatedElement -> drawElement(command.command, textMeasurer)
  }
}

/** Draws a straight line with border styling and arrow heads at both ends. */
private fun DrawScope.drawConnector(
  from: Point,
  to: Point,
  stroke: StrokeStyle,
  argb: Int,
  arrowStart: ArrowHead,
  arrowEnd: ArrowHead,
) {
  // The line uses the stroke width exactly as given, whereas arrow heads clamp their width to at
  // least 1.
  val color = colorOf(argb)
  val effect =
    stroke.dash?.takeIf { it.isNotEmpty() }?.let {
      PathEffect.dashPathEffect(it.toFloatArray(), 0f)
    }
  drawLine(
    color = color,
    start = Offset(from.x, from.y),
    end = Offset(to.x, to.y),
    strokeWidth = stroke.width,
    pathEffect = effect,
  )
  // Swapping the arguments points each head outward: arrowEnd sits at `to`, facing away from
  // `from`, and arrowStart sits at `from`, facing away from `to`.
  drawArrowHead(from, to, arrowEnd, stroke, argb)
  drawArrowHead(to, from, arrowStart, stroke, argb)
}

/** Draws an arrow head marker at [tip], pointing away from [from]. */
private fun DrawScope.drawArrowHead(
  from: Point,
  tip: Point,
  head: ArrowHead,
  stroke: StrokeStyle,
  argb: Int,
) {
  if (head == ArrowHead.None) {
    return
  }
  // The angle is the direction from `from` to the tip, in y-down canvas coordinates. Each head is
  // built in a local frame where x runs along the line and y runs across it.
  val angle =
    atan2(
      (tip.y - from.y).toDouble(),
      (tip.x - from.x).toDouble(),
    )
  // Head size grows with line width. Example: width 2 gives size 16, and width 0.5 is clamped to
  // 1, giving 8.
  val size = 8f * stroke.width.coerceAtLeast(1f)
  val color = colorOf(argb)
  val outline = Stroke(width = stroke.width.coerceAtLeast(1f))
  when (head) {
    ArrowHead.Triangle,
    ArrowHead.OpenTriangle -> {
      // Both base corners lie one size length behind the tip and half a size to either side,
      // making an isosceles triangle.
      val left = offsetPointByAngle(angle, tip, -size, -size / 2f)
      val right = offsetPointByAngle(angle, tip, -size, size / 2f)
      val triangle =
        Path().apply {
          moveTo(tip.x, tip.y)
          lineTo(left.x, left.y)
          lineTo(right.x, right.y)
          close()
        }
      // The filled variants paint the interior and then stroke the edge, while the open variants
      // only stroke, so both share the same outline.
      if (head == ArrowHead.Triangle) {
        drawPath(triangle, color, style = Fill)
      }
      drawPath(triangle, color, style = outline)
    }
    ArrowHead.Diamond,
    ArrowHead.OpenDiamond -> {
      // The side corners sit half a size back and a third of a size out. The back corner sits one
      // full size behind the tip.
      val top = offsetPointByAngle(angle, tip, -size / 2f, -size / 3f)
      val back = offsetPointByAngle(angle, tip, -size, 0f)
      val bottom = offsetPointByAngle(angle, tip, -size / 2f, size / 3f)
      val diamond =
        Path().apply {
          moveTo(tip.x, tip.y)
          lineTo(top.x, top.y)
          lineTo(back.x, back.y)
          lineTo(bottom.x, bottom.y)
          close()
        }
      if (head == ArrowHead.Diamond) {
        drawPath(diamond, color, style = Fill)
      }
      drawPath(diamond, color, style = outline)
    }
    ArrowHead.Circle,
    ArrowHead.OpenCircle -> {
      // The centre is half a size back with radius half a size, so the circle touches the tip.
      val center = offsetPointByAngle(angle, tip, -size / 2f, 0f)
      if (head == ArrowHead.Circle) {
        drawCircle(color, size / 2f, center, style = Fill)
      }
      drawCircle(color, size / 2f, center, style = outline)
    }
    // The bar runs across the line through the tip itself and is one size long.
    ArrowHead.Bar ->
      drawLine(
        color = color,
        start = offsetPointByAngle(angle, tip, 0f, -size / 2f),
        end = offsetPointByAngle(angle, tip, 0f, size / 2f),
        strokeWidth = stroke.width.coerceAtLeast(1f),
      )
    ArrowHead.Cross -> {
      // Both diagonals are centred on the tip, so the cross straddles the line's end instead of
      // sitting behind it.
      val a1 = offsetPointByAngle(angle, tip, -size / 2f, -size / 2f)
      val a2 = offsetPointByAngle(angle, tip, size / 2f, size / 2f)
      val b1 = offsetPointByAngle(angle, tip, -size / 2f, size / 2f)
      val b2 = offsetPointByAngle(angle, tip, size / 2f, -size / 2f)
      drawLine(
        color = color,
        start = a1,
        end = a2,
        strokeWidth = stroke.width.coerceAtLeast(1f),
      )
      drawLine(
        color = color,
        start = b1,
        end = b2,
        strokeWidth = stroke.width.coerceAtLeast(1f),
      )
    }
    ArrowHead.None -> {}
  }
}


/** Draws a filled or stroked rectangle, rounded when a corner radius is set. */
private fun DrawScope.drawNodeBox(
  rect: Rect,
  color: Int,
  cornerRadius: Float,
  filled: Boolean,
  strokeWidth: Float,
  dashes: List<Float>?,
) {
  val topLeft = Offset(rect.left, rect.top)
  val boxSize = Size(rect.size.width, rect.size.height)
  val pathEffect =
    dashes?.takeIf { it.isNotEmpty() }?.let {
      PathEffect.dashPathEffect(it.toFloatArray(), 0f)
    }
  // A radius of 0 or less gives square corners. Filled boxes ignore strokeWidth and dashes.
  if (cornerRadius > 0f) {
    if (filled) {
      drawRoundRect(
        color = colorOf(color),
        topLeft = topLeft,
        size = boxSize,
        cornerRadius = CornerRadius(cornerRadius, cornerRadius),
      )
    } else {
      drawRoundRect(
        color = colorOf(color),
        topLeft = topLeft,
        size = boxSize,
        cornerRadius = CornerRadius(cornerRadius, cornerRadius),
        style = Stroke(width = strokeWidth, pathEffect = pathEffect),
      )
    }
  } else if (filled) {
    drawRect(
      color = colorOf(color),
      topLeft = topLeft,
      size = boxSize,
    )
  } else {
    drawRect(
      color = colorOf(color),
      topLeft = topLeft,
      size = boxSize,
      style = Stroke(width = strokeWidth, pathEffect = pathEffect),
    )
  }
}

/** Constructs a Compose [Path] from a diagram [PathShape] definition. */
private fun buildPath(shape: PathShape): Path =
  Path().apply {
    // Segments are applied in list order, so each one continues from the point where the previous
    // one ended.
    shape.segments.forEach { segment ->
      when (segment) {
        is PathSegment.MoveTo -> moveTo(segment.point.x, segment.point.y)
        is PathSegment.LineTo -> lineTo(segment.point.x, segment.point.y)
        is PathSegment.QuadTo ->
          quadraticTo(
            segment.control.x,
            segment.control.y,
            segment.end.x,
            segment.end.y,
          )
        is PathSegment.CubicTo ->
          cubicTo(
            segment.control1.x,
            segment.control1.y,
            segment.control2.x,
            segment.control2.y,
            segment.end.x,
            segment.end.y,
          )
        PathSegment.ClosePath -> close()
      }
    }
  }

/** Converts an ARGB integer color to a Compose [Color]. */
private fun colorOf(argb: Int): Color = Color(argb)

/** Computes an offset point by rotating (dx, dy) around origin by the given angle. */
private fun offsetPointByAngle(angle: Double, origin: Point, dx: Float, dy: Float): Offset {
  // (dx, dy) is rotated by the angle and added to the origin. Example: angle 0, origin (100, 50)
  // and (-16, -8) give (84, 42). Angle pi/2 with the same inputs gives (108, 34).
  val cos = kotlin.math.cos(angle)
  val sin = kotlin.math.sin(angle)
  return Offset(
    x = origin.x + (dx * cos - dy * sin).toFloat(),
    y = origin.y + (dx * sin + dy * cos).toFloat(),
  )
}
