package draw

/**
 * One drawing instruction in diagram coordinates; commands are drawn in ascending [zIndex].
 */
sealed class DrawCommand {
    /**
     * Every subclass defaults zIndex to 0, except AnnotatedElement, which takes its wrapped
     * command's. Wrapping a command in a note therefore does not change when it is drawn.
     * TextElement.bounds stays null until the text is measured.
     */
    abstract val zIndex: Int

    /** A filled rectangle, rounded when cornerRadius is above 0. */
    data class BoxElement(
        val rect: Rect,
        val color: Color,
        val cornerRadius: Float = 0f,
        override val zIndex: Int = 0,
    ) : DrawCommand()

    /** The stroked outline of a rectangle. */
    data class BorderOp(
        val rect: Rect,
        val style: StrokeStyle,
        val color: Color,
        val cornerRadius: Float = 0f,
        override val zIndex: Int = 0,
    ) : DrawCommand()

    /** A filled path, such as an arrowhead or a polygon. */
    data class ArrowElement(
        val path: PathShape,
        val color: Color,
        override val zIndex: Int = 0,
    ) : DrawCommand()

    /** A stroked path. */
    data class PathElement(
        val path: PathShape,
        val style: StrokeStyle,
        val color: Color,
        override val zIndex: Int = 0,
    ) : DrawCommand()

    /**
     * Text placed by its [position] anchor; [bounds] is filled in once the text is measured.
     */
    data class TextElement(
        val text: String,
        val position: Point,
        val font: Font,
        val color: Color,
        val maxWidth: Float? = null,
        val align: TextAlign = TextAlign.START,
        val baseline: TextBaseline = TextBaseline.TOP,
        override val zIndex: Int = 0,
        val bounds: Rect? = null,
    ) : DrawCommand()

    /** A straight line with optional heads at its ends. */
    data class LineElement(
        val start: Point,
        val end: Point,
        val style: StrokeStyle,
        val color: Color,
        val arrowStart: ArrowHead = ArrowHead.None,
        val arrowEnd: ArrowHead = ArrowHead.None,
        override val zIndex: Int = 0,
    ) : DrawCommand()

    /** A filled ellipse inside [bounds]. */
    data class ShapeElement(
        val bounds: Rect,
        val color: Color,
        override val zIndex: Int = 0,
    ) : DrawCommand()

    /** A named image shown inside [bounds]; drawn as a plain placeholder box. */
    data class ImageElement(
        val bounds: Rect,
        val name: String,
        override val zIndex: Int = 0,
    ) : DrawCommand()

    /** Commands drawn together, in their own order. */
    data class GroupElement(
        val commands: List<DrawCommand>,
        override val zIndex: Int = 0,
    ) : DrawCommand()

    /** A command with a note attached to its area, such as a link target. */
    data class AnnotatedElement(
        val bounds: Rect,
        val command: DrawCommand,
        val annotation: String,
        override val zIndex: Int = command.zIndex,
    ) : DrawCommand()
}
