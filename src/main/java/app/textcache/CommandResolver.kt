/*
 * Fills in missing text bounds by measuring the text and placing the measured box around its
 * anchor according to alignment and baseline. resolveCommand recurses into groups and annotated
 * wrappers, so nested text is resolved too, and every other command passes through unchanged.
 */
package app.textcache

import draw.DrawCommand
import draw.Point
import draw.Rect
import draw.Size
import draw.TextAlign
import draw.TextBaseline
import text.TextMeasurer
import text.TextSize

fun List<DrawCommand>.resolveAll(measurer: TextMeasurer): List<DrawCommand> =
    map { resolveCommand(it, measurer) }

fun List<DrawEntity>.resolveEntities(measurer: TextMeasurer): List<DrawEntity> =
    map { entity -> entity.copy(commands = entity.commands.resolveAll(measurer)) }

private fun resolveCommand(command: DrawCommand, measurer: TextMeasurer): DrawCommand = when (command) {
    is DrawCommand.TextElement -> resolveText(command, measurer)
    is DrawCommand.GroupElement -> command.copy(commands = command.commands.resolveAll(measurer))
    is DrawCommand.AnnotatedElement -> command.copy(command = resolveCommand(command.command, measurer))
    else -> command
}

private fun resolveText(command: DrawCommand.TextElement, measurer: TextMeasurer): DrawCommand.TextElement {
    // Text that already has bounds is returned as is and is never measured again.
    if (command.bounds != null) return command
    val size = measurer.measure(command.text, command.font, command.maxWidth)
    val bounds = anchorBounds(command.position, size, command.align, command.baseline)
    return command.copy(bounds = bounds)
}

/**
 * x shifts left by the full width, half of it, or nothing. For example, width 40 with CENTER at x
 * 100 starts at 80. ALPHABETIC treats anchor.y as the baseline, so the top sits ascent above it.
 */
private fun anchorBounds(anchor: Point, size: TextSize, align: TextAlign, baseline: TextBaseline): Rect {
    val x = when (align) {
        TextAlign.START -> anchor.x
        TextAlign.CENTER -> anchor.x - size.width / 2f
        TextAlign.END -> anchor.x - size.width
    }
    val y = when (baseline) {
        TextBaseline.TOP -> anchor.y
        TextBaseline.MIDDLE -> anchor.y - size.height / 2f
        TextBaseline.ALPHABETIC -> anchor.y - size.ascent
        TextBaseline.BOTTOM -> anchor.y - size.height
    }
    return Rect(Point(x, y), Size(size.width, size.height))
}
