/*
 * Sizes and hosts a diagram canvas inside whatever space the parent layout offers. The composables
 * read the parent constraints, choose a presentation mode, and compute a pixel size from the
 * laid-out diagram bounds. They then hand that size, in dp, to DiagramCanvas along with one
 * remembered pan/zoom state. In viewport mode, a fully bounded parent is filled. Otherwise the
 * diagram's padded bounds are scaled down to fit any bounded axis, keeping the aspect ratio, with
 * defaults used when there is no content.
 */
package app.diagram

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import app.api.DiagramSnapshot
import draw.Rect
import kotlin.math.max
import kotlin.math.min

/**
 * Reads the current snapshot from the holder and delegates to the snapshot overload.
 */
@Composable
fun DiagramSurface(
    state: DiagramStateHolder,
    modifier: Modifier = Modifier,
    zoomEnabled: Boolean = false,
    presentationMode: DiagramMode = DiagramMode.Auto,
) {
    DiagramSurface(
        snapshot = state.diagram,
        modifier = modifier,
        zoomEnabled = zoomEnabled,
        presentationMode = presentationMode,
    )
}

/** Standalone embed surface for hosts that already own diagram state. */
@Composable
fun DiagramSurface(
    snapshot: DiagramSnapshot,
    modifier: Modifier = Modifier,
    zoomEnabled: Boolean = false,
    presentationMode: DiagramMode = DiagramMode.Auto,
) {
    // Remembered at the surface level, so one pan/zoom state feeds the canvas whether or not
    // zooming is enabled.
    val zoomPan = rememberDiagramViewportState()

    BoxWithConstraints(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        val density = LocalDensity.current
        val boundedWidth = constraints.hasBoundedWidth
        val boundedHeight = constraints.hasBoundedHeight
        // Keyed on the raw max constraints, so the bounded flags derived from them are picked up
        // when the parent changes.
        val presentation = remember(presentationMode, constraints.maxWidth, constraints.maxHeight) {
            resolvePresentationMode(
                mode = presentationMode,
                boundedWidth = boundedWidth,
                boundedHeight = boundedHeight,
            )
        }
        val laidOut = snapshot.laidOut
        // An unbounded axis becomes null, which the sizing code treats as having no cap.
        val maxWidth = if (boundedWidth) constraints.maxWidth.toFloat() else null
        val maxHeight = if (boundedHeight) constraints.maxHeight.toFloat() else null
        val surfaceSize = remember(laidOut?.bounds, presentation, constraints.maxWidth, constraints.maxHeight) {
            surfaceSize(
                rect = laidOut?.bounds,
                mode = presentation,
                maxWidth = maxWidth,
                maxHeight = maxHeight,
            )
        }

        // The computed sizes are in pixels, so they are converted to dp before sizing the canvas.
        val surfaceModifier = Modifier
            .width(with(density) { surfaceSize.width.toDp() })
            .height(with(density) { surfaceSize.height.toDp() })

        Box(contentAlignment = Alignment.Center) {
            DiagramCanvas(
                snapshot = snapshot,
                modifier = surfaceModifier,
                viewportState = zoomPan,
                panZoomEnabled = zoomEnabled,
            )
        }
    }
}

internal fun resolvePresentationMode(
    mode: DiagramMode,
    boundedWidth: Boolean,
    boundedHeight: Boolean,
): DiagramMode = if (mode == DiagramMode.Auto) {
    // Only a parent bounded on both axes can be filled, so Auto falls back to Embedded when either
    // axis is unbounded.
    if (boundedWidth && boundedHeight) DiagramMode.Viewport else DiagramMode.Embedded
} else {
    mode
}

internal fun surfaceSize(
    rect: Rect?,
    mode: DiagramMode,
    maxWidth: Float? = null,
    maxHeight: Float? = null,
    padding: Float = 24f,
    defaultWidth: Float = 320f,
    defaultHeight: Float = 220f,
): DiagramPresentationLayout = when (mode) {
    DiagramMode.Embedded,
    DiagramMode.Auto -> fitToBounds(
        rect = rect,
        maxWidth = maxWidth,
        maxHeight = maxHeight,
        padding = padding,
        defaultWidth = defaultWidth,
        defaultHeight = defaultHeight,
    )
    DiagramMode.Viewport -> selectSurfaceSize(
        rect = rect,
        maxWidth = maxWidth,
        maxHeight = maxHeight,
        padding = padding,
        defaultWidth = defaultWidth,
        defaultHeight = defaultHeight,
    )
}

private fun selectSurfaceSize(
    rect: Rect?,
    maxWidth: Float?,
    maxHeight: Float?,
    padding: Float,
    defaultWidth: Float,
    defaultHeight: Float,
): DiagramPresentationLayout {
    // Filling the parent needs both limits to be positive; otherwise this mode sizes the surface
    // like Embedded.
    if (maxWidth != null && maxWidth > 0f && maxHeight != null && maxHeight > 0f) {
        return DiagramPresentationLayout(width = maxWidth, height = maxHeight)
    }
    return fitToBounds(
        rect = rect,
        maxWidth = maxWidth,
        maxHeight = maxHeight,
        padding = padding,
        defaultWidth = defaultWidth,
        defaultHeight = defaultHeight,
    )
}

private fun fitToBounds(
    rect: Rect?,
    maxWidth: Float?,
    maxHeight: Float?,
    padding: Float,
    defaultWidth: Float,
    defaultHeight: Float,
): DiagramPresentationLayout {
    val contentWidth = rect?.size?.width
    val contentHeight = rect?.size?.height
    // Missing or empty bounds use the defaults. For example, maxWidth 200 with no height limit
    // gives 200 x 220.
    if (contentWidth == null || contentHeight == null || contentWidth <= 0f || contentHeight <= 0f) {
        return DiagramPresentationLayout(
            width = clampDimension(maxWidth ?: defaultWidth, maxWidth, defaultWidth),
            height = clampDimension(defaultHeight, maxHeight, defaultHeight),
        )
    }

    // Padding is added once per axis, not on each side.
    var width = contentWidth + padding
    var height = contentHeight + padding

    // Width is shrunk first and height is checked afterwards, both with the same scale. For
    // example, 500x224 with maxWidth 250 becomes 250x112, then maxHeight 100 makes it about
    // 223x100.
    if (maxWidth != null && maxWidth > 0f && width > maxWidth) {
        val scale = maxWidth / width
        width = maxWidth
        height *= scale
    }
    if (maxHeight != null && maxHeight > 0f && height > maxHeight) {
        val scale = maxHeight / height
        width *= scale
        height = maxHeight
    }

    // The 1-pixel floor keeps extreme scaling from producing a zero-sized surface.
    return DiagramPresentationLayout(
        width = max(width, 1f),
        height = max(height, 1f),
    )
}

private fun clampDimension(value: Float, max: Float?, min: Float): Float {
    return if (max == null || max <= 0f) {
        max(value, 1f)
    } else {
        // The lower floor is the smaller of max and min, so the result never exceeds max unless
        // max is below 1. For example, value 50, max 400, min 320 gives 320.
        max(min(value, max), min(max, min).coerceAtLeast(1f))
    }
}
