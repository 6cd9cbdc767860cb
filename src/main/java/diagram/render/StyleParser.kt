/*
 * Converts packed per-node attribute strings into typed maps, derives fonts and colours, and
 * appends draw commands for node boxes, connectors and text lines to a list the caller owns. Every
 * map parser goes through splitEntries and drops entries whose value fails to parse, so the maps
 * hold only valid values. The drawing helpers return nothing. Each adds commands to `out` in a
 * fixed order with explicit layer values, so shadow, fill, border, text and icon images stack
 * predictably. addTextLine strips any meta label or icon prefix already present in the text, then
 * lays out the label and body, with the private addLabelElements placing the icon and body text.
 */
package diagram.render

import draw.Color
import draw.DrawCommand
import draw.Font
import draw.PathSegment
import draw.PathShape
import draw.Point
import draw.Rect
import draw.StrokeStyle
import draw.TextAlign
import draw.TextBaseline
import ir.NodeId
import text.TextMeasurer
import diagram.util.ColorParser
import java.util.Locale
import kotlin.math.max

/**
 * Parsing, color math, and shape/text-drawing helpers.
 */
internal object StyleParser {

    // Splits `id|value||id|value` text into a map; an entry whose last `|` is missing
    // or at the start is skipped.
    fun splitEntries(text: String): Map<NodeId, String> = text.split("||")
        .mapNotNull { entry ->
            val index = entry.lastIndexOf('|')
            // A result of -1 (no pipe) or 0 (empty id) is rejected. Because the last pipe is used,
            // "a|b|c" yields id "a|b" and value "c", and "n2|" keeps an empty value. When an id
            // repeats, toMap keeps the last entry.
            if (index <= 0) null
            else NodeId(entry.substring(0, index)) to entry.substring(index + 1)
        }
        .toMap()

    /**
     * A value that ColorParser rejects drops its entry instead of mapping the id to null.
     */
    fun parseColors(text: String): Map<NodeId, Color> =
        splitEntries(text).mapNotNull { (id, raw) ->
            parseColor(raw)?.let { id to it }
        }.toMap()

    /**
     * Unlike parseFloat, this has no positivity check, so "0" and "-2" are kept.
     */
    fun parseFloats(text: String): Map<NodeId, Float> =
        splitEntries(text).mapNotNull { (id, raw) ->
            raw.toFloatOrNull()?.let { id to it }
        }.toMap()

    /**
     * Words outside the parseBoolean vocabulary, such as "maybe", drop their entry.
     */
    fun parseBooleans(text: String): Map<NodeId, Boolean> =
        splitEntries(text).mapNotNull { (id, raw) -> parseBoolean(raw)?.let { id to it } }.toMap()

    /** Trimmed positive float; anything else → `null`. */
    fun parseFloat(value: String?): Float? = value?.trim()?.toFloatOrNull()?.takeIf { it > 0f }

    /** Parse a render boolean flag (`true/false`, `on/off`, `yes/no`, `1/0`); unknown/absent → `null`. */
    fun parseBoolean(value: String?): Boolean? = when (value?.trim()?.lowercase(Locale.ROOT)) {
        "true", "on", "yes", "1" -> true
        "false", "off", "no", "0" -> false
        else -> null
    }

    /** Trims whitespace and surrounding quotes; empty results → `null`. */
    fun parseText(value: String?): String? = value?.trim()
        ?.trim('"')
        ?.ifEmpty { null }

    /**
     * Each argument falls back to the font's current value when it is absent or invalid. For
     * example, size "0" or "-3" keeps font.size because parseFloat requires a value above zero,
     * while family "\"Serif\"" becomes Serif.
     */
    fun withFontSize(font: Font, family: String?, size: String?): Font = font.copy(
        family = parseText(family) ?: font.family,
        size = parseFloat(size) ?: font.size
    )

    /** Like [withFontSize], plus `bold` (weight 700) and `italic` flags found in [style]. */
    fun withFontStyle(font: Font, family: String?, size: String?, style: String?): Font {
        // A null style becomes "", so neither flag matches.
        val lowered = style?.lowercase(Locale.ROOT) ?: ""
        // Weight keeps the font's own value when "bold" is absent, but italic is replaced
        // outright, so an italic input font loses italics unless the style mentions it. Matching
        // is by substring, so "semibold" also gives 700.
        return withFontSize(font, family, size).copy(
            weight = if (lowered.contains("bold")) 700 else font.weight,
            italic = lowered.contains("italic")
        )
    }

    /**
     * Malformed icon specs make parseIcon return null, and those ids are left out.
     */
    fun parseIcons(text: String): Map<NodeId, LeadingVisualSpec> =
        splitEntries(text).mapNotNull { (id, raw) -> parseIcon(raw)?.let { id to it } }.toMap()

    fun parseColor(value: String): Color? = ColorParser.parse(value)

    /**
     * Lightness under the perceptual 0.2126/0.7152/0.0722 luma weights; true when below 140. A
     * translucent colour is judged as it shows over a white canvas.
     */
    fun isDarkColor(color: Color): Boolean = isDarkColor(color.argb)

    /**
     * Each channel is blended toward white by alpha before weighting. Opaque 0xFF808080 gives luma
     * 128, so it is dark. Fully transparent colours become white (255), so they are never dark.
     * 0x80000000 blends each channel to about 127, so it is dark.
     */
    fun isDarkColor(color: Int): Boolean {
        val alpha = ((color ushr 24) and 0xff) / 255f
        val red = ((color shr 16) and 0xff) * alpha + 255f * (1f - alpha)
        val green = ((color shr 8) and 0xff) * alpha + 255f * (1f - alpha)
        val blue = (color and 0xff) * alpha + 255f * (1f - alpha)
        return 0.2126f * red + 0.7152f * green + 0.0722f * blue < 140f
    }

    /**
     * The fraction is clamped to 0..0.95, so a negative fraction cannot lighten and the result
     * never reaches pure black unless the input is already black. Alpha is kept. Example: red 200
     * with fraction 0.25 gives 150, with truncation toward zero.
     */
    fun darkenColor(color: Color, fraction: Float): Color {
        val factor = 1f - fraction.coerceIn(0f, 0.95f)
        val alpha = (color.argb ushr 24) and 0xff
        val red = color.red.toFloat().times(factor).toInt().coerceIn(0, 255)
        val green = color.green.toFloat().times(factor).toInt().coerceIn(0, 255)
        val blue = color.blue.toFloat().times(factor).toInt().coerceIn(0, 255)
        return Color((alpha shl 24) or (red shl 16) or (green shl 8) or blue)
    }

    /** The same RGB at alpha 0x38, for translucent tints. */
    fun withTintAlpha(color: Color) = Color.argb(
        0x38,
        color.red,
        color.green,
        color.blue
    )

    fun offsetRect(rect: Rect, dx: Float, dy: Float): Rect = Rect(
        left = rect.left + dx,
        top = rect.top + dy,
        right = rect.right + dx,
        bottom = rect.bottom + dy
    )

    fun offsetPoint(point: Point, dx: Float, dy: Float): Point = Point(point.x + dx, point.y + dy)

    fun wrapGuillemets(text: String): String = "\u00AB$text\u00BB"

    /**
     * Only an exact «label» followed by a newline at the very start is removed. A label without
     * the trailing newline is left in place.
     */
    fun removeLabelPrefix(text: String, label: String): String {
        val prefix = wrapGuillemets(label) + "\n"
        return if (text.startsWith(prefix)) text.removePrefix(prefix) else text
    }

    /**
     * The prefix is the icon abbreviation plus one space. An icon named "fa:user-circle"
     * abbreviates to "UC", so "UC Profile" becomes "Profile". Text without that prefix is returned
     * unchanged.
     */
    fun removeIconPrefix(text: String, icon: LeadingVisualSpec): String {
        val prefix = "${iconAbbreviation(icon)} "
        return text.removePrefix(prefix).takeIf { text.startsWith(prefix) } ?: text
    }

    /**
     * Adds one cubic-curve path from source to target on the given layer, choosing between a hook
     * for tree-style children and an S-curve between facing sides.
     */
    fun addElbowConnector(
        out: MutableList<DrawCommand>,
        source: Rect,
        target: Rect,
        color: Color,
        strokeWidth: Float = 1.5f,
        layer: Int = 0
    ) {
        // A target hanging below the source and starting inside its span (a WBS) is joined
        // from the source's bottom edge, just left of the target, into the target's left edge.
        if (target.top >= source.bottom && target.left > source.left && target.left < source.right) {
            // The drop point sits at most 8 units left of the target and never past the midpoint
            // of the gap from the source's left edge. Example: source left 0, right 100, bottom 40
            // and target left 20, top 60, bottom 80 give x 12, a start at (12,40) and an end at
            // (20,70).
            val x = target.left - minOf(8f, (target.left - source.left) / 2f)
            val corner = Point(x, (target.top + target.bottom) / 2f)
            val hook = listOf(
                PathSegment.MoveTo(Point(x, source.bottom)),
                PathSegment.CubicTo(corner, corner, Point(target.left, corner.y))
            )
            out.add(DrawCommand.PathElement(PathShape(hook), StrokeStyle(strokeWidth), color, layer))
            return
        }
        // A target whose left edge is left of the source's left edge is reached from the source's
        // left side into the target's right side.
        val forward = target.left >= source.left
        val start = if (forward) Point(source.right, (source.top + source.bottom) / 2f) else Point(source.left, (source.top + source.bottom) / 2f)
        val end = if (forward) Point(target.left, (target.top + target.bottom) / 2f) else Point(target.right, (target.top + target.bottom) / 2f)
        // Both control points share midX, so the curve leaves and enters horizontally. For
        // example, start (100,20) and end (200,80) use controls (150,20) and (150,80).
        val midX = (start.x + end.x) / 2f
        val segments = listOf(
            PathSegment.MoveTo(start),
            PathSegment.CubicTo(Point(midX, start.y), Point(midX, end.y), end)
        )
        out.add(DrawCommand.PathElement(PathShape(segments), StrokeStyle(strokeWidth), color, layer))
    }

    /**
     * Adds the node's shadow, fill and border commands. An override wins over chrome, which
     * otherwise supplies separate root and child corner radius and stroke width.
     */
    fun addRectElements(
        out: MutableList<DrawCommand>,
        rect: Rect,
        isRoot: Boolean,
        boxless: Boolean,
        fill: Color,
        border: Color,
        chrome: NodeChrome,
        shadowColor: Color,
        cornerOverride: Float? = null,
        strokeOverride: Float? = null,
        drawShadow: Boolean = false,
        contentLayer: Int = 1,
        borderLayer: Int = 2
    ) {
        // Boxless nodes emit nothing here, not even a shadow or border.
        if (boxless) return
        val radius = cornerOverride ?: if (isRoot) chrome.rootCornerRadius else chrome.childCornerRadius
        val stroke = strokeOverride ?: if (isRoot) chrome.rootStrokeWidth else chrome.childStrokeWidth
        // The shadow uses the same radius as the fill. It sits at contentLayer - 1, so it must
        // stay below the fill and border, which are at contentLayer and borderLayer.
        if (drawShadow) {
            // Shadow box offset down-right, one layer below the fill.
            out.add(
                DrawCommand.BoxElement(
                    rect = offsetRect(rect, 4f, 5f),
                    color = shadowColor,
                    cornerRadius = radius,
                    zIndex = contentLayer - 1
                )
            )
        }
        out.add(DrawCommand.BoxElement(rect = rect, color = fill, cornerRadius = radius, zIndex = contentLayer))
        out.add(
            DrawCommand.BorderOp(
                rect = rect,
                style = StrokeStyle(stroke),
                color = border,
                cornerRadius = radius,
                zIndex = borderLayer
            )
        )
    }

    /**
     * Without a meta label, the body is one line vertically centred in rect. With one, the «label»
     * line, subLabelGap and body are stacked and centred as a block. Example: rect top 0, bottom
     * 60, label height 12, gap 4, body height 16 give a total of 32 and a top of 14, so the body
     * starts at 30.
     */
    fun addTextLine(
        out: MutableList<DrawCommand>,
        measurer: TextMeasurer,
        rect: Rect,
        text: String,
        metaLabel: String?,
        icon: LeadingVisualSpec?,
        font: Font,
        color: Color,
        subLabelGap: Float,
        horizontalInset: Float = 12f,
        contentLayer: Int = 3
    ) {
        // Stripping these prefixes keeps the label and icon abbreviation from being drawn twice,
        // once separately and once inside the body.
        val labelText = metaLabel?.let { removeLabelPrefix(text, it) } ?: text
        val body = icon?.let { removeIconPrefix(labelText, it) } ?: labelText
        if (metaLabel == null) {
            addLabelElements(out, measurer, rect, body, icon, font, color, (rect.top + rect.bottom) / 2f, horizontalInset, centered = true, layer = contentLayer)
            return
        }

        val label = wrapGuillemets(metaLabel)
        // The label font is 1.5 smaller with a floor of 9, weight 500 and italic, so a 10-point
        // font gives a 9-point label.
        val labelFont = font.copy(size = (font.size - 1.5f).coerceAtLeast(9f), weight = 500, italic = true)
        val labelSize = measurer.measure(label, labelFont)
        val textSize = measurer.measure(body, font)
        val totalHeight = labelSize.height + subLabelGap + textSize.height
        val top = (rect.top + rect.bottom - totalHeight) / 2f
        out.add(
            DrawCommand.TextElement(
                text = label,
                position = Point((rect.left + rect.right) / 2f, top),
                font = labelFont,
                color = color,
                maxWidth = rect.size.width - horizontalInset,
                align = TextAlign.CENTER,
                baseline = TextBaseline.TOP,
                zIndex = contentLayer
            )
        )
        addLabelElements(out, measurer, rect, body, icon, font, color, top + labelSize.height + subLabelGap, horizontalInset, centered = false, layer = contentLayer)
    }

    /**
     * The meaning of y depends on centered: when true it is the vertical middle, otherwise it is
     * the top edge of the row.
     */
    private fun addLabelElements(
        out: MutableList<DrawCommand>,
        measurer: TextMeasurer,
        rect: Rect,
        text: String,
        icon: LeadingVisualSpec?,
        font: Font,
        color: Color,
        y: Float,
        horizontalInset: Float,
        centered: Boolean,
        layer: Int
    ) {
        if (icon == null) {
            out.add(
                DrawCommand.TextElement(
                    text = text,
                    position = Point((rect.left + rect.right) / 2f, y),
                    font = font,
                    color = color,
                    maxWidth = rect.size.width - horizontalInset,
                    align = TextAlign.CENTER,
                    baseline = if (centered) TextBaseline.MIDDLE else TextBaseline.TOP,
                    zIndex = layer
                )
            )
            return
        }

        // The icon box is the font size plus 4, at least 12, so a 14-point font gives an 18-unit
        // square.
        val iconSize = (font.size + 4f).coerceAtLeast(12f)
        val iconLabel = iconAbbreviation(icon)
        val iconFont = font.copy(size = (font.size - 1f).coerceAtLeast(10f), weight = 600)
        measurer.measure(iconLabel, iconFont)
        val textSize = measurer.measure(text, font)
        // Without text there is no gap, so a lone icon is exactly centred.
        val gap = if (text.isNotEmpty()) 6f else 0f
        val totalWidth = iconSize + gap + textSize.width
        // When top-aligned, the icon centres on half the taller of icon and text, so neither hangs
        // above y.
        val centerY = if (centered) y else y + max(iconSize, textSize.height) / 2f
        // The icon, gap and text are centred together. Example: rect 0..200, icon 18, gap 6 and
        // text width 100 give a total of 124, so startX is 38 and the text starts at 62.
        val startX = (rect.left + rect.right - totalWidth) / 2f
        val iconRect = Rect(
            left = startX,
            top = centerY - iconSize / 2f,
            right = startX + iconSize,
            bottom = centerY + iconSize / 2f
        )
        val iconCenter = Point((iconRect.left + iconRect.right) / 2f, (iconRect.top + iconRect.bottom) / 2f)
        // The "icon" kind draws an image with its abbreviation one layer above it. The "emoji"
        // kind draws only the abbreviation, in the spec's colour if set. Any other kind draws
        // nothing in the box, but the text is still offset past it.
        if (icon.kind == "icon") {
            out.add(
                DrawCommand.ImageElement(
                    name = icon.name,
                    bounds = iconRect,
                    zIndex = layer
                )
            )
            out.add(
                DrawCommand.TextElement(
                    text = iconLabel,
                    position = iconCenter,
                    font = iconFont,
                    color = color,
                    maxWidth = iconRect.size.width,
                    align = TextAlign.CENTER,
                    baseline = TextBaseline.MIDDLE,
                    zIndex = layer + 1
                )
            )
        } else if (icon.kind == "emoji") {
            out.add(
                DrawCommand.TextElement(
                    text = iconLabel,
                    position = iconCenter,
                    font = iconFont,
                    color = icon.color ?: color,
                    maxWidth = iconRect.size.width,
                    align = TextAlign.CENTER,
                    baseline = TextBaseline.MIDDLE,
                    zIndex = layer
                )
            )
        }
        // The body's maxWidth runs from where the text starts to the right edge, less half the
        // inset.
        if (text.isNotEmpty()) {
            out.add(
                DrawCommand.TextElement(
                    text = text,
                    position = Point(startX + iconSize + gap, if (centered) centerY else y),
                    font = font,
                    color = color,
                    maxWidth = rect.right - (startX + iconSize + gap) - horizontalInset / 2f,
                    align = TextAlign.START,
                    baseline = if (centered) TextBaseline.MIDDLE else TextBaseline.TOP,
                    zIndex = layer
                )
            )
        }
    }

    /**
     * Expects "kind,color,name", for example "emoji,#f00,smile". A missing or empty kind, or a
     * missing second comma (indexOf gives -1), rejects the spec. The name is everything after the
     * second comma, so it may itself contain commas.
     */
    private fun parseIcon(value: String): LeadingVisualSpec? {
        val firstComma = value.indexOf(',')
        val secondComma = value.indexOf(',', startIndex = firstComma + 1)
        if (firstComma <= 0 || secondComma <= firstComma) return null
        val kind = when (value.substring(0, firstComma)) {
            "icon" -> "icon"
            "emoji" -> "emoji"
            else -> return null
        }
        val colorText = value.substring(firstComma + 1, secondComma)
        // A blank colour, or one ColorParser rejects, leaves color null without rejecting the
        // spec.
        val color = if (colorText.isBlank()) null else parseColor(colorText)
        val name = value.substring(secondComma + 1).trim().ifEmpty { return null }
        return LeadingVisualSpec(kind = kind, name = name, color = color)
    }

    /**
     * Keeps the text after the last '/' and ':', splits on '-', '_' and spaces, then takes two
     * letters of a single word or the initials of the first two words. So "mdi/account_box" gives
     * "AB" and "star" gives "ST", while an empty result falls back to "I" for the icon kind and
     * "E" for any other kind.
     */
    fun iconAbbreviation(icon: LeadingVisualSpec): String {
        val base = icon.name
            .substringAfterLast('/')
            .substringAfterLast(':')
            .replace('-', ' ')
            .replace('_', ' ')
            .trim()
        val parts = base.split(' ').filter { it.isNotEmpty() }
        return when {
            parts.isEmpty() -> if (icon.kind == "icon") "I" else "E"
            parts.size == 1 -> parts[0].take(2).uppercase(Locale.ROOT)
            else -> (parts[0].take(1) + parts[1].take(1)).uppercase(Locale.ROOT)
        }
    }

}
