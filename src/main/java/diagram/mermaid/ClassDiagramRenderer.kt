/*
 * Turns a parsed class-diagram IR and its computed layout into draw entities: dashed namespace
 * frames, class boxes with a header and member compartments, note boxes, and relation edges with
 * end markers and labels. The constructor wires parsing, measuring, layout and entity building
 * into a DiagramPipeline as hooks, and render only hands each batch to that pipeline. The
 * beforeLayout hook stores per-class measurements in a field that renderClass reads back, so
 * header and row heights match those computed before layout. Colors come from a palette built once
 * from the render config, overridden per node by styles resolved through a resolver scoped to the
 * parser's style store.
 */
package diagram.mermaid

import ir.ClassIR
import ir.ClassMember
import ir.ClassNode
import ir.NodeId
import ir.NodeLabel
import ir.NodeStyle
import ir.RelationKind
import ir.Visibility
import draw.Color
import draw.DrawCommand
import draw.DrawCommand.ArrowElement
import draw.DrawCommand.BorderOp
import draw.DrawCommand.BoxElement
import draw.DrawCommand.PathElement
import draw.DrawCommand.TextElement
import draw.Font
import draw.PathShape
import draw.PathSegment
import draw.Point
import draw.Rect
import draw.StrokeStyle
import draw.TextAlign
import draw.TextBaseline
import options.LayoutOptions
import batch.BatchItem
import text.TextMeasurer
import config.RenderConfig
import layout.LaidOutDiagram
import layout.RouteKind
import layouter.ClassLayouter
import app.palette.MermaidClassPalette
import app.palette.PaletteFactory
import app.palette.ResolvedMermaidClassColors
import app.textcache.DiagramKeys
import app.textcache.DrawEntity
import parser.ClassIrSource
import app.api.DiagramSnapshot
import app.api.PipelineAdvance

/**
 * UML Class Diagram renderer.
 */
class ClassDiagramRenderer(
    private val textMeasurer: TextMeasurer,
    renderConfig: RenderConfig
) : DiagramRenderer {

    private val irSource = ClassIrSource()
    /**
     * Built once at construction, so the palette reflects the config given here and nothing passed
     * later.
     */
    private val theme: ResolvedMermaidClassColors = PaletteFactory.buildNamedPalette(renderConfig)

    private val layouter = ClassLayouter(textMeasurer)
    /**
     * titleFont sizes class headers, attributeFont sizes member rows, notes and namespace names,
     * and memberFont is used for edge labels.
     */
    private val titleFont = Font("sans-serif", 13f)
    private val attributeFont = Font("sans-serif", 11f)
    private val memberFont = Font("sans-serif", 10f)
    /**
     * The lambda hands back its first argument unchanged; the overrides the resolver consults are
     * supplied later through bindState.
     */
    private val styleResolver = ScopedResolver<ClassIR> { ir, _ -> ir }

    /**
     * Hooks handed to the pipeline: beforeLayout fills measurementsByClass, non-final batches ask
     * for incremental layout, and postLayout stamps the laid-out diagram's revision with the batch
     * sequence number.
     */
    private val pipeline = DiagramPipeline<ClassIR>(
        acceptLine = { batches -> irSource.acceptLine(batches) },
        snapshot = { irSource.snapshot() },
        diagnostics = { irSource.diagnosticsSnapshot() },
        beforeLayout = { prepareRenderMeasurements(it) },
        layout = { previous, ir, options -> layouter.layout(previous, ir, options) },
        layoutOptions = { _, isFinal ->
            LayoutOptions(
                incremental = !isFinal,
                isFinal = isFinal
            )
        },
        renderEntities = { ir, diagram -> renderClass(ir, diagram) },
        postLayout = { _, diagram, seq -> diagram.copy(revision = seq) }
    )

    /**
     * Replaced as a whole map by prepareRenderMeasurements; renderClass measures a node on the
     * spot when its id has no entry here.
     */
    private var measurementsByClass: Map<NodeId, ClassRenderMeasurements> = emptyMap()

    override fun bindOptions(options: Map<String, String>) {
        super.bindOptions(options)
    }

    // The parser fills its style overrides from classDef and style lines.
    init { bindState(irSource.styles) }

    /**
     * setScope swaps the overrides that resolveStyles consults for every node on the next render.
     */
    override fun bindState(overrides: StyleOverrides) {
        styleResolver.setScope(overrides)
    }

    /**
     * All work goes through the pipeline; isFinal flows into layoutOptions, which turns
     * incremental layout off for the final batch.
     */
    override fun render(
        snapshot: DiagramSnapshot,
        batches: List<List<BatchItem>>,
        seq: Long,
        isFinal: Boolean
    ): PipelineAdvance {
        return pipeline.layoutBatch(snapshot, batches, seq, isFinal)
    }

    /**
     * Only the pipeline is cleared; measurementsByClass keeps its entries until the next
     * prepareRenderMeasurements call overwrites it.
     */
    override fun reset() {
        pipeline.clear()
    }

    override fun computeDrawEntities(snapshot: DiagramSnapshot): List<DrawEntity> {
        return pipeline.entities()
    }
    /**
     * Builds one entity per namespace frame, class node, note and relation, each under a stable
     * key. Stacking is set by explicit zIndex values rather than by list order: frames 0, edges 1,
     * class bodies 2 to 5, notes 6 to 8, edge labels 9.
     */
    private fun renderClass(ir: ClassIR, diagram: LaidOutDiagram): List<DrawEntity> {
        val out = mutableListOf<DrawEntity>()
        val defaultFill = theme.defaultPalette.fill
        val defaultStroke = theme.defaultPalette.stroke
        val defaultHeader = theme.defaultPalette.headerFill
        val defaultText = theme.defaultPalette.text
        val edgeColor = Color(theme.edge)
        val noteFill = Color(theme.noteFill)
        val noteStroke = Color(theme.noteStroke)
        val nsColor = Color(theme.namespaceColor)

        // Precompute node CSS class lookups for class palettes/styles.
        val classByNode = HashMap<NodeId, String>()
        // A node's own cssClass is recorded first, and classDef assignments overwrite it because
        // they are written afterwards. Example: node A with cssClass "x" and a classDef "y"
        // listing "A, B" ends up mapped to "y".
        for (node in ir.nodes) {
            val cls = node.cssClass
            if (cls != null) {
                classByNode[node.id] = cls
            }
        }
        for (def in ir.classDefs) {
            // nodeIds is a comma list; entries are trimmed and empty ones dropped, so " A, ,B"
            // assigns A and B.
            for (id in def.nodeIds.split(',')) {
                val trimmed = id.trim()
                if (trimmed.isNotEmpty()) {
                    classByNode[NodeId(trimmed)] = def.className
                }
            }
        }
        // Holds entries only for nodes whose resolver returned a style.
        val resolvedStyles = resolveStyles(ir, classByNode)

        val strokeSolid = StrokeStyle(1.5f)
        // Dashed stroke alternates 6 units drawn with 4 units of gap.
        val strokeDashed = StrokeStyle(1.5f, dash = listOf(6f, 4f))

        // Add namespace clusters
        val padding = 8f
        // Namespace frames and notes share clusterBoxes and are told apart by their key prefix;
        // this pass keeps only "ns#" keys.
        for ((key, rect) in diagram.clusterBoxes) {
            val id = key.value
            if (!id.startsWith("ns#")) continue
            val nsName = id.removePrefix("ns#")
            val nsCommands = mutableListOf<DrawCommand>()
            // Corner radius 6 at zIndex 0 keeps the frame behind every class and edge.
            nsCommands += BorderOp(rect, strokeDashed, nsColor, 6f, 0)
            nsCommands += TextElement(
                nsName,
                Point(rect.left + padding, rect.top + 4f),
                attributeFont,
                nsColor,
                align = TextAlign.START,
                baseline = TextBaseline.TOP,
                zIndex = 1
            )
            // Namespace entities are keyed by the full "ns#" id, matching the layout's cluster
            // key.
            out += DrawEntity(DiagramKeys.clusterKey("mermaid", id), nsCommands)
        }

        for (node in ir.nodes) {
            // A node the layout has not placed yet gets no entity.
            val rect = diagram.nodeBoxes[node.id] ?: continue
            val commands = mutableListOf<DrawCommand>()
            val style = resolvedStyles[node.id]
            // Resolve the CSS class against the theme's class palettes.
            val themeStyle = findThemeStyle(classByNode[node.id])
            // Each color is chosen in order: an explicit style value, then the theme palette for
            // the node's CSS class, then the default palette.
            val fillColor = style?.fill?.let { Color(it.argb) } ?: themeStyle?.fill ?: defaultFill
            val strokeColor = style?.stroke?.let { Color(it.argb) } ?: themeStyle?.stroke ?: defaultStroke
            // The header takes the style fill as well, so a styled node's header matches its body.
            val headerColor = style?.fill?.let { Color(it.argb) } ?: themeStyle?.headerFill ?: defaultHeader
            val textColor = style?.textColor?.let { Color(it.argb) } ?: themeStyle?.text ?: defaultText
            // Without a style width, borders use the 1.5 of the solid stroke.
            val baseStroke = StrokeStyle(style?.strokeWidth ?: strokeSolid.width)
            val measurements = measurementsByClass[node.id] ?: measureClass(node)

            // Build title block with stereotypes.
            val headerLabel = buildString {
                if (node.stereotype != null) {
                    append("«").append(node.stereotype).append("»\n")
                }
                append(node.name)
                val gen = node.generic
                if (gen != null) {
                    append("~").append(gen).append("~")
                }
            }
            val headerHeight = measurements.headerHeight
            // Body at z 2, header fill at 3, border and dividers at 4, text at 5, so the border
            // stays visible over the header fill.
            commands += BoxElement(rect, fillColor, cornerRadius = 4f, zIndex = 2)
            commands += BorderOp(rect, baseStroke, strokeColor, 4f, zIndex = 4)

            val headerRect = Rect(rect.left, rect.top, rect.right, rect.top + headerHeight)
            commands += BoxElement(headerRect, headerColor, cornerRadius = 4f, zIndex = 3)

            // Centered horizontally and placed 4 units (half the padding) below the box top.
            commands += TextElement(
                headerLabel,
                Point((rect.left + rect.right) / 2f, rect.top + padding / 2f),
                titleFont,
                textColor,
                align = TextAlign.CENTER,
                baseline = TextBaseline.TOP,
                zIndex = 5
            )

            // Attribute + method sections.
            val attributes = node.members.filter { !it.isMethod }
            val methods = node.members.filter { it.isMethod }
            val hasAttrs = attributes.isNotEmpty()
            val hasMethods = methods.isNotEmpty()
            val dividerThickness = 2f

            // The first row starts directly under the measured header.
            var cursorY = rect.top + headerHeight
            // The header divider is drawn only when the class has at least one member; the cursor
            // then moves down by the 2-unit divider thickness.
            if (hasAttrs || hasMethods) {
                val dividerY = cursorY
                commands += PathElement(
                    PathShape(
                        listOf(
                            PathSegment.MoveTo(Point(rect.left, dividerY)),
                            PathSegment.LineTo(Point(rect.right, dividerY))
                        )
                    ),
                    baseStroke,
                    strokeColor,
                    zIndex = 4
                )
                cursorY += dividerThickness
            }

            // Each row advances by its measured height; a missing measurement adds 0, so later
            // rows overlap rather than fail.
            for ((index, member) in attributes.withIndex()) {
                val label = formatMember(member)
                commands += TextElement(
                    label,
                    Point(rect.left + 6f, cursorY),
                    attributeFont,
                    textColor,
                    align = TextAlign.START,
                    baseline = TextBaseline.TOP,
                    zIndex = 5
                )
                cursorY += measurements.attributeHeights.getOrElse(index) { 0f }
            }

            // The second divider sits 2 units below the last attribute, and the cursor then moves
            // 6 units (2·2 + 2) before the first method.
            if (hasAttrs && hasMethods) {
                val dividerY = cursorY + dividerThickness
                commands += PathElement(
                    PathShape(
                        listOf(
                            PathSegment.MoveTo(Point(rect.left, dividerY)),
                            PathSegment.LineTo(Point(rect.right, dividerY))
                        )
                    ),
                    baseStroke,
                    strokeColor,
                    zIndex = 4
                )
                cursorY += dividerThickness * 2 + 2f
            }

            // Methods are formatted and drawn with the same font as attributes and advance by
            // methodHeights.
            for ((index, member) in methods.withIndex()) {
                val label = formatMember(member)
                commands += TextElement(
                    label,
                    Point(rect.left + 6f, cursorY),
                    attributeFont,
                    textColor,
                    align = TextAlign.START,
                    baseline = TextBaseline.TOP,
                    zIndex = 5
                )
                cursorY += measurements.methodHeights.getOrElse(index) { 0f }
            }

            // Keyed by node id, so each class keeps the same entity key across renders.
            out += DrawEntity("mermaid.class.node.${node.id.value}", commands)
        }

        // Add note boxes
        for ((key, rect) in diagram.clusterBoxes) {
            val id = key.value
            if (!id.startsWith("note#")) continue
            // The number after "note#" indexes ir.notes; a non-numeric suffix or an out-of-range
            // index skips the box. Example: "note#2" draws ir.notes[2].
            val idx = id.removePrefix("note#").toIntOrNull() ?: continue
            val note = ir.notes.getOrNull(idx) ?: continue
            val radius = 4f
            val noteCommands = mutableListOf<DrawCommand>()
            noteCommands += BoxElement(rect, noteFill, cornerRadius = radius, zIndex = 6)
            noteCommands += BorderOp(rect, strokeSolid, noteStroke, radius, zIndex = 7)

            // Only text labels are shown; other label kinds leave the note empty.
            val text = (note.label as? NodeLabel.TextLabel)?.text ?: ""
            if (text.isNotEmpty()) {
                // Text is centered in the box and limited to the box width minus 8.
                noteCommands += TextElement(
                    text,
                    Point((rect.left + rect.right) / 2f, (rect.top + rect.bottom) / 2f),
                    attributeFont,
                    defaultText,
                    rect.right - rect.left - 8f,
                    TextAlign.CENTER,
                    TextBaseline.MIDDLE,
                    zIndex = 8
                )
            }

            out += DrawEntity(DiagramKeys.clusterKey("mermaid", id), noteCommands)
        }

        // The i-th route is paired with the i-th relation, so both lists must keep the same order;
        // routes with no matching relation are skipped.
        for ((index, route) in diagram.edgeLayouts.withIndex()) {
            val relation = ir.relations.getOrNull(index) ?: continue
            val points = route.points
            // A route needs at least a start and an end point to be drawn.
            if (points.size < 2) continue
            val start = points.first()
            val end = points.last()
            val lineStyle = if (relation.kind == RelationKind.Dependency || relation.kind == RelationKind.Realization || relation.kind == RelationKind.DashedLink) {
                strokeDashed
            } else {
                strokeSolid
            }

            // A spline is drawn as cubics only when its point count is 1 + 3k with k ≥ 1 (4, 7,
            // 10...). Example: 7 points give cubics over points 1–3 and 4–6. Any other route
            // becomes one straight segment from first to last point, and its middle points are
            // dropped.
            val curved = route.kind == RouteKind.Spline && points.size >= 4 && (points.size - 1) % 3 == 0
            val path = if (curved) {
                val segments = mutableListOf<PathSegment>()
                segments += PathSegment.MoveTo(points[0])
                var i = 1
                // Each step consumes three points: two control points and an end point.
                while (i + 2 <= points.size - 1) {
                    segments += PathSegment.CubicTo(points[i], points[i + 1], points[i + 2])
                    i += 3
                }
                PathShape(segments)
            } else {
                PathShape(listOf(PathSegment.MoveTo(start), PathSegment.LineTo(end)))
            }

            val commands = mutableListOf<DrawCommand>()
            commands += PathElement(path, lineStyle, edgeColor, zIndex = 1)

            // Determine arrow direction: along the last control point of a drawn curve, else
            // along the straight line.
            val arrowFrom = if (curved) {
                // For a curve, the marker points along the last control point toward the end,
                // following the curve's final direction instead of the chord.
                points[points.size - 2]
            } else start

            // Markers by kind: triangle for inheritance and realization, filled or hollow diamond
            // for composition and aggregation, open arrow for association and dependency, none for
            // links.
            when (relation.kind) {
                RelationKind.Inheritance, RelationKind.Realization -> commands += drawTriangleArrow(arrowFrom, end, edgeColor)
                RelationKind.Composition -> commands += drawFilledDiamond(arrowFrom, end, edgeColor)
                RelationKind.Aggregation -> commands += drawHollowDiamond(arrowFrom, end, edgeColor)
                RelationKind.Association, RelationKind.Dependency -> commands += drawOpenArrow(arrowFrom, end, edgeColor)
                RelationKind.Link, RelationKind.DashedLink -> { /* no arrow */ }
            }

            val font = memberFont
            relation.fromLabel?.let { label ->
                if (label.isNotEmpty()) {
                    // The source label sits 15% of the way along the first segment, toward
                    // points[1], or toward end when there is no second point.
                    commands += drawEdgeLabel(start, points.getOrElse(1) { end }, label, font, defaultText, isFromStart = true)
                }
            }

            relation.toLabel?.let { label ->
                if (label.isNotEmpty()) {
                    // The target label sits 85% of the way from arrowFrom to end, just before the
                    // marker.
                    commands += drawEdgeLabel(arrowFrom, end, label, font, defaultText, isFromStart = false)
                }
            }

            relation.label.let { label ->
                val centerLabel = (label as? NodeLabel.TextLabel)?.text ?: ""
                if (centerLabel.isNotEmpty()) {
                    val midX: Float
                    val midY: Float
                    // The center label is placed at t = 0.5 on the first cubic only (points 0 to
                    // 3), using the Bernstein form; for a route with several cubics this is the
                    // middle of the first piece, not of the whole edge. Example: p0.x = 0, p1.x =
                    // 0, p2.x = 10, p3.x = 10 gives midX = 0.125·0 + 0.375·0 + 0.375·10 + 0.125·10
                    // = 5. A route drawn as a straight line takes the line's middle.
                    if (curved) {
                        val p0 = points[0]; val p1 = points[1]; val p2 = points[2]; val p3 = points[3]
                        val t = 0.5f
                        val mt = 1f - t
                        midX = mt * mt * mt * p0.x + 3f * mt * mt * t * p1.x + 3f * mt * t * t * p2.x + t * t * t * p3.x
                        midY = mt * mt * mt * p0.y + 3f * mt * mt * t * p1.y + 3f * mt * t * t * p2.y + t * t * t * p3.y
                    } else {
                        midX = (start.x + end.x) / 2f
                        midY = (start.y + end.y) / 2f
                    }
                    val midPos = Point(midX, midY)
                    // Lifted 4 units above the midpoint with a bottom baseline, so the text rests
                    // above the line.
                    commands += TextElement(centerLabel, Point(midPos.x, midPos.y - 4f), font, defaultText, align = TextAlign.CENTER, baseline = TextBaseline.BOTTOM, zIndex = 9)
                }
            }

            // The relation index is part of the key, so two relations between the same classes
            // still get distinct entities.
            out += DrawEntity("mermaid.class.relation.${index}.${relation.from}->${relation.to}", commands)
        }

        return out
    }
    /**
     * Measures every node before layout; if two nodes share an id, associate keeps the last one's
     * measurements.
     */
    private fun prepareRenderMeasurements(ir: ClassIR) {
        measurementsByClass = ir.nodes.associate { node ->
            node.id to measureClass(node)
        }
    }

    /**
     * A blank or missing CSS class is passed as an empty class list, so only id-based rules can
     * apply to that node.
     */
    private fun resolveStyles(ir: ClassIR, classByNode: Map<NodeId, String>): Map<NodeId, NodeStyle> {
        val resolved = HashMap<NodeId, NodeStyle>()
        for (node in ir.nodes) {
            val cls = classByNode[node.id]
                ?.takeIf { it.isNotBlank() }
            val classNames = listOfNotNull(cls)
            val style = styleResolver.resolveStyle(node.id.value, classNames)
            if (style != null) {
                resolved[node.id] = style
            }
        }
        return resolved
    }

    /**
     * Header height is the measured title text plus 8 units of padding. Each member row is as tall
     * as its formatted label measured in attributeFont, the same font used to draw it.
     */
    private fun measureClass(node: ClassNode): ClassRenderMeasurements {
        val padding = 8f
        val attributes = node.members.filter { !it.isMethod }
        val methods = node.members.filter { it.isMethod }
        val headerLabel = buildString {
            if (node.stereotype != null) {
                append("«").append(node.stereotype).append("»\n")
            }
            append(node.name)
            if (node.generic != null) {
                append("~").append(node.generic).append("~")
            }
        }
        val headerSize = textMeasurer.measure(headerLabel, titleFont)
        val headerHeight = headerSize.height + padding

        fun measureMembers(list: List<ClassMember>): List<Float> {
            return list.map { member ->
                val label = formatMember(member)
                textMeasurer.measure(label, attributeFont).height
            }
        }

        val attributeHeights = measureMembers(attributes)
        val methodHeights = measureMembers(methods)

        return ClassRenderMeasurements(headerHeight, attributeHeights, methodHeights)
    }

    /**
     * Example: a public static method "area" with parameter scale: Float returning Double becomes
     * "+area(scale: Float) : Double$". A parameter without a type prints only its name.
     */
    private fun formatMember(member: ClassMember): String {
        return buildString {
            append(
                when (member.visibility) {
                    Visibility.Public -> "+"
                    Visibility.Private -> "-"
                    Visibility.Protected -> "#"
                    Visibility.Package -> "~"
                }
            )
            append(member.name)
            if (member.isMethod) {
                append('(')
                append(member.parameters.joinToString(", ") { param ->
                    if (param.type != null) "${param.name}: ${param.type}" else param.name
                })
                append(')')
                member.type?.let { ret -> append(" : ").append(ret) }
            } else {
                member.type?.let { type -> append(" : ").append(type) }
            }
            // The static marker comes before the abstract marker when both apply.
            if (member.isStatic) append('$')
            if (member.isAbstract) append('*')
        }
    }

    /**
     * Places the label at fraction t along start→end and 4 units above it. Example: start (0,0),
     * end (100,0), source side gives (15,-4).
     */
    private fun drawEdgeLabel(
        start: Point,
        end: Point,
        label: String,
        font: Font,
        color: Color,
        isFromStart: Boolean
    ): DrawCommand {
        val t = if (isFromStart) 0.15f else 0.85f
        val px = start.x + (end.x - start.x) * t
        val py = start.y + (end.y - start.y) * t
        return TextElement(
            label,
            Point(px, py - 4f),
            font,
            color,
            align = TextAlign.CENTER,
            baseline = TextBaseline.BOTTOM,
            zIndex = 9
        )
    }

    /**
     * Two strokes meet at the tip and the path is left open, giving a "V" of size 8.
     */
    private fun drawOpenArrow(start: Point, end: Point, color: Color): DrawCommand {
        val size = 8f
        val (corner1, corner2) = arrowHeadCorners(start, end, size)
        return PathElement(
            PathShape(
                listOf(
                    PathSegment.MoveTo(corner1),
                    PathSegment.LineTo(end),
                    PathSegment.LineTo(corner2)
                )
            ),
            StrokeStyle(1.5f),
            color,
            zIndex = 2
        )
    }

    /**
     * The tip and both corners form a closed path of size 12; it is stroked, not filled.
     */
    private fun drawTriangleArrow(start: Point, end: Point, color: Color): DrawCommand {
        val size = 12f
        val (corner1, corner2) = arrowHeadCorners(start, end, size)
        return PathElement(
            PathShape(
                listOf(
                    PathSegment.MoveTo(end),
                    PathSegment.LineTo(corner1),
                    PathSegment.LineTo(corner2),
                    PathSegment.ClosePath
                )
            ),
            StrokeStyle(1.5f),
            color,
            zIndex = 2
        )
    }

    /**
     * The diamond is 20 units long (twice size 10) and drawn through ArrowElement, unlike the
     * stroked hollow diamond.
     */
    private fun drawFilledDiamond(start: Point, end: Point, color: Color): DrawCommand {
        val shape = diamondPath(start, end, 10f)
        return ArrowElement(shape, color, zIndex = 2)
    }

    /**
     * Same diamond geometry as the filled variant, drawn as a 1.5-wide stroked path.
     */
    private fun drawHollowDiamond(start: Point, end: Point, color: Color): DrawCommand {
        val shape = diamondPath(start, end, 10f)
        // Hollow diamond: only the outline is stroked.
        return PathElement(shape, StrokeStyle(1.5f), color, zIndex = 2)
    }

    /**
     * Builds a four-point shape along the edge direction: the apex at end, two side points size
     * units back and size/2 to either side, and a far apex 2·size back. Example: end (100, 0),
     * start (0, 0), size 10 gives left (90, 5), far apex (80, 0), right (90, -5).
     */
    private fun diamondPath(start: Point, end: Point, size: Float): PathShape {
        val dx = end.x - start.x
        val dy = end.y - start.y
        val len = Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
        // The negated test also catches a NaN length; a zero-length edge yields a shape collapsed
        // onto the end point.
        if (!(len > 0.0001f)) return PathShape(listOf(PathSegment.MoveTo(end), PathSegment.ClosePath))

        val ux = dx / len
        val uy = dy / len

        val cx = end.x - ux * size
        val cy = end.y - uy * size

        // (-uy, ux) is the unit direction turned a quarter turn; scaled by size/2 it gives the
        // half-width of the marker.
        val px = -uy * size * 0.5f
        val py = ux * size * 0.5f

        val left = Point(cx + px, cy + py)
        val right = Point(cx - px, cy - py)
        val farApex = Point(end.x - ux * size * 2f, end.y - uy * size * 2f)

        // For a diamond we want the opposite apex.
        return PathShape(
            listOf(
                PathSegment.MoveTo(end),
                PathSegment.LineTo(left),
                PathSegment.LineTo(farApex),
                PathSegment.LineTo(right),
                PathSegment.ClosePath
            )
        )
    }

    /**
     * Returns the two base corners of an arrowhead: size units back from end, size/2 to each side.
     * Example: start (0,0), end (100,0), size 8 gives (92,4) and (92,-4).
     */
    private fun arrowHeadCorners(start: Point, end: Point, size: Float): Pair<Point, Point> {
        val dx = end.x - start.x
        val dy = end.y - start.y
        val len = Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
        // For a zero-length edge both corners equal end, so the marker collapses to a point.
        if (!(len > 0.0001f)) return Pair(Point(end.x, end.y), Point(end.x, end.y))
        val ux = dx / len
        val uy = dy / len
        val cx = end.x - ux * size
        val cy = end.y - uy * size
        val px = -uy * size * 0.5f
        val py = ux * size * 0.5f
        return Pair(Point(cx + px, cy + py), Point(cx - px, cy - py))
    }

    /** Find matching theme palette for a CSS class name. */
    private fun findThemeStyle(cssClass: String?): MermaidClassPalette? {
        // Lookup is by the lowercased name, so it matches only palette keys stored in lowercase;
        // null or blank names return no palette.
        if (cssClass.isNullOrBlank()) return null
        return theme.namedPalettes[cssClass.lowercase()]
    }

    /**
     * Heights are listed in member order, separately for attributes and methods, as renderClass
     * walks them.
     */
    private data class ClassRenderMeasurements(
        val headerHeight: Float,
        val attributeHeights: List<Float>,
        val methodHeights: List<Float>
    )
}
