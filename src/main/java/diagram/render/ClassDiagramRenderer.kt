/*
 * Renders class diagrams into draw commands. Incoming text and boolean blocks go to an IR source.
 * A LayoutEngine pipeline snapshots that IR, lays it out with ClassLayouter, and hands the IR and
 * its layout to renderClass. renderClass draws package frames, then classes, then notes, then
 * relation edges, using a RenderConfig built from the IR's style map and cached in fields between
 * renders. Private helpers format member lines, pick colors by stereotype, and compute the
 * geometry of arrowheads and diamonds.
 */
package diagram.render

import app.api.DiagramSnapshot
import app.api.RenderedSubPipelineState
import app.palette.ClassColors
import app.palette.PaletteFactory
import app.textcache.DrawEntity
import batch.BatchResult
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
import ir.ClassIR
import ir.ClassMember
import ir.NodeLabel
import ir.RelationKind
import ir.Visibility
import layout.LaidOutDiagram
import layout.RouteKind
import layouter.ClassLayouter
import options.LayoutOptions
import source.ClassIrSource
import text.TextMeasurer
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Implements StructElementFactory by forwarding block creation to irSource and layout requests to
 * the pipeline. Its only mutable state is the cached style map and the RenderConfig derived from
 * it.
 */
class ClassDiagramRenderer(
    private val textMeasurer: TextMeasurer,
    config: config.RenderConfig
) : StructElementFactory {

    /**
     * Collects the blocks passed to createTextBlock and createBooleanBlock, and supplies the
     * snapshot and diagnostics callbacks the pipeline reads.
     */
    private val irSource = ClassIrSource()
    /**
     * Built once from the constructor config. It supplies the fallback colors for every
     * RenderConfig and the per-stereotype base colors used by classStyle.
     */
    private val styleDefaults = PaletteFactory.buildClassColors(config)
    /**
     * One tinted color shared by the shadow boxes of packages, classes and notes.
     */
    private val shadowColor = StyleParser.withTintAlpha(config.theme.shadowColor)
    /**
     * Together with renderConfig this forms a one-entry cache that renderConfigFor refreshes. Both
     * start from an empty map, so they agree from the start and an IR with no style entries never
     * triggers a rebuild.
     */
    private var cachedStyleMap: Map<String, String> = emptyMap()
    private var renderConfig: RenderConfig = RenderConfig.fromStyleMap(emptyMap(), styleDefaults)
    /**
     * Shares textMeasurer with renderClass, so layout and drawing measure text with the same
     * object.
     */
    private val layoutEngine = ClassLayouter(textMeasurer, plantUml = true)
    /**
     * The layoutOptions lambda ignores its first argument. A non-final pass gets incremental =
     * true, isFinal = false, and a final pass gets incremental = false, isFinal = true.
     */
    private val pipeline = LayoutEngine<ClassIR>(
        snapshot = irSource::snapshot,
        diagnostics = irSource::diagnosticsSnapshot,
        layout = layoutEngine::layout,
        renderEntities = { ir, laidOut -> renderClass(ir, laidOut) },
        layoutOptions = { _, isFinal ->
            LayoutOptions(
                incremental = !isFinal,
                isFinal = isFinal
            )
        }
    )

    override fun createTextBlock(text: String): BatchResult = irSource.createTextBlock(text)

    override fun createBooleanBlock(isFinal: Boolean): BatchResult = irSource.createBooleanBlock(isFinal)

    /**
     * Passes seq and isFinal straight to the pipeline. renderClass is private and is reached only
     * through the pipeline's renderEntities callback.
     */
    override fun createLayout(snapshot: DiagramSnapshot, seq: Long, isFinal: Boolean): RenderedSubPipelineState =
        pipeline.render(snapshot, seq, isFinal)

    /**
     * Draws in four passes over the layout: package frames from clusterBoxes, class boxes from
     * nodeBoxes, notes from clusterBoxes again, and edges from edgeLayouts. Stacking comes from
     * zIndex values, not from call order: frames use 0 to 3, class shadow 1, fill 2, header 3,
     * border and dividers 4, text 5, and note layers 5 to 8. Edges use 1, arrowheads 2, and edge
     * labels 9.
     */
    private fun renderClass(ir: ClassIR, laidOut: LaidOutDiagram): List<DrawEntity> {
        val builder = PlantUmlExporter.builder(ir, laidOut)

        // Resolved once per call; every style value below comes from this one config.
        val cfg = renderConfigFor(ir)
        val palette = cfg.palette
        val classStrokeWidth = cfg.classStrokeWidth
        val noteStrokeWidth = cfg.noteStrokeWidth
        val packageStrokeWidth = cfg.packageStrokeWidth
        val stroke = StrokeStyle(classStrokeWidth)
        // Dash pattern of 6 on and 4 off, used for dependency, realization and dashed-link edges.
        val dashedStroke = StrokeStyle(classStrokeWidth, listOf(6f, 4f))
        val headerFont = cfg.headerFont
        val bodyFont = cfg.memberFont
        // One point smaller than the header font, but never below 10. A 13pt header gives 12pt
        // labels, and a 10pt header gives max(9, 10) = 10pt.
        val edgeLabelFont = Font(cfg.headerFont.family, max(cfg.headerFont.size - 1f, 10f))
        val namespaceFont = cfg.namespaceFont
        val noteFont = cfg.noteFont
        val classShadowing = cfg.classShadowing
        val noteShadowing = cfg.noteShadowing
        val packageShadowing = cfg.packageShadowing
        // Added to the measured header label height; half of it sits above the label text.
        val headerPadding = 8f
        // Space left below each divider line before the next text row.
        val dividerGap = 2f

        // Package frames are stored under "ns#<name>" keys.
        laidOut.clusterBoxes.forEach { (nodeId, rect) ->
            val key = nodeId.value
            // Any other cluster key, such as a note key, is ignored in this pass.
            if (key.startsWith("ns#")) {
                val nsName = key.removePrefix("ns#")
                // Shadows are the same rectangle shifted 4 right and 4 down, with the same corner
                // radius.
                if (packageShadowing) {
                    builder += DrawCommand.BoxElement(
                        StyleParser.offsetRect(rect, 4f, 4f),
                        shadowColor,
                        8f,
                        zIndex = 0
                    )
                }
                // The frame gets a fill only when the style map sets package.fill. Otherwise only
                // its dashed border is drawn.
                palette.namespaceFill?.let {
                    builder += DrawCommand.BoxElement(rect, it, 8f, zIndex = 0)
                }
                builder += DrawCommand.BorderOp(
                    rect,
                    StrokeStyle(packageStrokeWidth, listOf(6f, 4f)),
                    palette.namespaceStroke,
                    8f,
                    zIndex = 0
                )
                // The chip is 20 wider than the name but at least 54 wide. A 20-wide name gives
                // max(40, 54) = 54, and a 50-wide name gives 70.
                val chipWidth = max(textMeasurer.measure(nsName, namespaceFont).width + 20f, 54f)
                // The chip runs from 10 above the frame's top edge to 12 below it, so it sits
                // across the frame border, inset 10 from the left edge.
                val chip = Rect(rect.left + 10f, rect.top - 10f, rect.left + 10f + chipWidth, rect.top + 12f)
                if (packageShadowing) {
                    builder += DrawCommand.BoxElement(
                        StyleParser.offsetRect(chip, 3f, 3f),
                        shadowColor,
                        10f,
                        zIndex = 1
                    )
                }
                builder += DrawCommand.BoxElement(chip, palette.namespaceChipFill, 10f, zIndex = 1)
                // The chip border is thinner than a thick frame border but never under 1. Width
                // 1.5 gives 1.125, and any width of 1 or less gives 1.
                builder += DrawCommand.BorderOp(
                    chip,
                    StrokeStyle(if (packageStrokeWidth > 1f) packageStrokeWidth * 0.75f else 1f),
                    palette.namespaceStroke,
                    10f,
                    zIndex = 2
                )
                builder += DrawCommand.TextElement(
                    nsName,
                    Point((chip.left + chip.right) / 2f, (chip.top + chip.bottom) / 2f),
                    namespaceFont,
                    palette.namespaceText,
                    align = TextAlign.CENTER,
                    baseline = TextBaseline.MIDDLE,
                    zIndex = 3
                )
            }
        }

        // Nodes that have no box in the layout are skipped entirely.
        ir.nodes.forEach { node ->
            val rect = laidOut.nodeBoxes[node.id] ?: return@forEach
            val classStyle = classStyle(node.stereotype, cfg)
            // For example, stereotype "interface", name "Repo" and generic "T" give two lines:
            // «interface», then Repo<T>.
            val label = buildString {
                node.stereotype?.let { append("«$it»\n") }
                append(node.name)
                node.generic?.let { append("<$it>") }
            }
            // The header band height depends only on the measured label. The label is drawn from
            // rect.top + 4, which is half the padding.
            val headerHeight = textMeasurer.measure(label, headerFont).height + headerPadding
            if (classShadowing) {
                builder += DrawCommand.BoxElement(
                    StyleParser.offsetRect(rect, 4f, 4f),
                    shadowColor,
                    4f,
                    zIndex = 1
                )
            }
            builder += DrawCommand.BoxElement(rect, classStyle.boxFill, 4f, zIndex = 2)
            // The border is drawn above the header band (4 vs 3), so the band's fill does not
            // cover the outline.
            builder += DrawCommand.BorderOp(
                rect,
                stroke,
                classStyle.stroke,
                4f,
                zIndex = 4
            )
            // The header band spans the full box width and is filled on top of the body fill.
            val header = Rect(rect.left, rect.top, rect.right, rect.top + headerHeight)
            builder += DrawCommand.BoxElement(header, classStyle.headerFill, 4f, zIndex = 3)
            builder += DrawCommand.TextElement(
                label,
                Point((rect.left + rect.right) / 2f, rect.top + headerPadding / 2f),
                headerFont,
                classStyle.text,
                align = TextAlign.CENTER,
                baseline = TextBaseline.TOP,
                zIndex = 5
            )

            // Attributes and methods keep their order from node.members. A class with no members
            // gets no divider and shows only its header.
            val attributes = node.members.filter { !it.isMethod }
            val methods = node.members.filter { it.isMethod }
            if (attributes.isEmpty() && methods.isEmpty()) return@forEach

            // currentY is the running top of the next text row. It starts at the header's bottom
            // edge, where the first divider is drawn.
            var currentY = rect.top + headerHeight
            builder += DrawCommand.PathElement(
                PathShape(
                    listOf(
                        PathSegment.MoveTo(Point(rect.left, currentY)),
                        PathSegment.LineTo(Point(rect.right, currentY))
                    )
                ),
                stroke,
                classStyle.stroke,
                zIndex = 4
            )
            currentY += dividerGap
            // Each row advances by its own measured height. The code does not compare currentY
            // with rect.bottom.
            attributes.forEach { member ->
                val text = formatMember(member)
                val size = textMeasurer.measure(text, bodyFont)
                builder += DrawCommand.TextElement(
                    text,
                    Point(rect.left + 6f, currentY),
                    bodyFont,
                    classStyle.text,
                    align = TextAlign.START,
                    baseline = TextBaseline.TOP,
                    zIndex = 5
                )
                currentY += size.height
            }
            // The second divider appears only when both groups are non-empty. It is drawn one gap
            // below the last attribute.
            if (attributes.isNotEmpty() && methods.isNotEmpty()) {
                builder += DrawCommand.PathElement(
                    PathShape(
                        listOf(
                            PathSegment.MoveTo(Point(rect.left, currentY + dividerGap)),
                            PathSegment.LineTo(Point(rect.right, currentY + dividerGap))
                        )
                    ),
                    stroke,
                    classStyle.stroke,
                    zIndex = 4
                )
                // Skips past that divider plus padding: 2 * 2 + 2 = 6.
                currentY += dividerGap * 2 + 2f
            }
            methods.forEach { member ->
                val text = formatMember(member)
                val size = textMeasurer.measure(text, bodyFont)
                builder += DrawCommand.TextElement(
                    text,
                    Point(rect.left + 6f, currentY),
                    bodyFont,
                    classStyle.text,
                    align = TextAlign.START,
                    baseline = TextBaseline.TOP,
                    zIndex = 5
                )
                currentY += size.height
            }
        }

        // Notes are stored under "note#<index>" keys pointing into the IR's note list.
        laidOut.clusterBoxes.forEach { (nodeId, rect) ->
            val key = nodeId.value
            // A key like "note#3" selects ir.notes[3]. A non-numeric suffix or an index outside
            // the list skips the cluster without drawing anything.
            if (!key.startsWith("note#")) return@forEach
            val index = key.removePrefix("note#").toIntOrNull() ?: return@forEach
            val note = ir.notes.getOrNull(index) ?: return@forEach
            if (noteShadowing) {
                builder += DrawCommand.BoxElement(
                    StyleParser.offsetRect(rect, 4f, 4f),
                    shadowColor,
                    4f,
                    zIndex = 5
                )
            }
            builder += DrawCommand.BoxElement(rect, palette.noteFill, 4f, zIndex = 6)
            builder += DrawCommand.BorderOp(rect, StrokeStyle(noteStrokeWidth), palette.noteStroke, 4f, zIndex = 7)
            // Only TextLabel notes show text. Any other label kind, or empty text, leaves the note
            // as an empty box.
            val text = (note.label as? NodeLabel.TextLabel)?.text.orEmpty()
            if (text.isNotEmpty()) {
                builder += DrawCommand.TextElement(
                    text,
                    Point((rect.left + rect.right) / 2f, (rect.top + rect.bottom) / 2f),
                    noteFont,
                    palette.noteText,
                    align = TextAlign.CENTER,
                    baseline = TextBaseline.MIDDLE,
                    zIndex = 8
                )
            }
        }

        // Edges are matched to relations by position only, so laidOut.edgeLayouts must keep the order of
        // ir.relations. Extra edges without a relation are skipped, and edges with fewer than two
        // points cannot form a line.
        laidOut.edgeLayouts.forEachIndexed { index, edge ->
            val relation = ir.relations.getOrNull(index) ?: return@forEachIndexed
            // A single point cannot form a line, so such edges are skipped.
            if (edge.points.size < 2) return@forEachIndexed
            val start = edge.points.first()
            val end = edge.points.last()
            // Only the line style depends on the relation kind here. The arrowhead is chosen
            // separately below.
            val lineStroke = when (relation.kind) {
                RelationKind.Dependency, RelationKind.Realization, RelationKind.DashedLink -> dashedStroke
                else -> stroke
            }
            // Spline routes are read as a start point followed by groups of three cubic points.
            // Shorter splines and all other route kinds fall back to one straight segment.
            val path = if (edge.kind == RouteKind.Spline && edge.points.size >= 4) {
                val segments = mutableListOf<PathSegment>()
                segments += PathSegment.MoveTo(edge.points[0])
                val pts = edge.points
                var i = 1
                // With 4 points, one cubic uses points 1, 2 and 3. With 7 points there are two
                // cubics, using 1 to 3 and 4 to 6. Points left over after the last full group of
                // three are not drawn.
                while (i + 2 <= pts.lastIndex) {
                    segments += PathSegment.CubicTo(pts[i], pts[i + 1], pts[i + 2])
                    i += 3
                }
                PathShape(segments)
            } else {
                // The straight fallback joins only the first and last points, so interior route
                // points are ignored.
                PathShape(listOf(PathSegment.MoveTo(start), PathSegment.LineTo(end)))
            }
            builder += DrawCommand.PathElement(
                path,
                lineStroke,
                palette.edgeColor,
                zIndex = 1
            )
            // Gives the direction the arrowhead points: the last control point for drawn splines,
            // and otherwise the edge start, which matches the straight segment that was drawn.
            val beforeEnd = if (edge.kind == RouteKind.Spline && edge.points.size >= 4) edge.points[edge.points.size - 2] else start
            // Arrowheads are drawn at the target end: a closed triangle for inheritance and
            // realization, a filled diamond for composition, an outlined diamond for aggregation,
            // and an open arrow for association and dependency. Links get none.
            when (relation.kind) {
                RelationKind.Inheritance, RelationKind.Realization -> builder += triangleEdge(beforeEnd, end, palette.edgeColor, classStrokeWidth)
                RelationKind.Composition -> builder += filledDiamondEdge(beforeEnd, end, palette.edgeColor)
                RelationKind.Aggregation -> builder += diamondEdge(beforeEnd, end, palette.edgeColor, classStrokeWidth)
                RelationKind.Association, RelationKind.Dependency -> builder += openArrowEdge(beforeEnd, end, palette.edgeColor, classStrokeWidth)
                RelationKind.Link, RelationKind.DashedLink -> Unit
            }
            relation.fromLabel?.let { label ->
                if (label.isNotEmpty()) {
                    // Placed along the first segment, from the start point toward points[1], or
                    // toward the end point if there is no second point.
                    builder += edgeLabel(start, edge.points.getOrElse(1) { end }, label, edgeLabelFont, palette.commonTextColor, false)
                }
            }
            relation.toLabel?.let { label ->
                if (label.isNotEmpty()) {
                    // For straight edges beforeEnd is the start point, so this label sits at 85%
                    // of the whole line.
                    builder += edgeLabel(beforeEnd, end, label, edgeLabelFont, palette.commonTextColor, true)
                }
            }
            val label = (relation.label as? NodeLabel.TextLabel)?.text.orEmpty()
            if (label.isNotEmpty()) {
                // Centered on the midpoint of the start and end points, not on the drawn curve,
                // and raised 4 above it.
                builder += DrawCommand.TextElement(
                    label,
                    Point((start.x + end.x) / 2f, ((start.y + end.y) / 2f) - 4f),
                    edgeLabelFont,
                    palette.commonTextColor,
                    align = TextAlign.CENTER,
                    baseline = TextBaseline.BOTTOM,
                    zIndex = 9
                )
            }
        }

        return builder.build()
    }

    /**
     * Produces PlantUML-style member text. A public static method getName with params (id: Int,
     * flag) and return type String becomes "+getName(id: Int, flag) : String {static}". A private
     * attribute count of type Int becomes "-count : Int".
     */
    private fun formatMember(member: ClassMember): String {
        val visibility = when (member.visibility) {
            Visibility.Public -> "+"
            Visibility.Private -> "-"
            Visibility.Protected -> "#"
            Visibility.Package -> "~"
        }
        val base = buildString {
            append(visibility)
            if (member.isMethod) {
                append(member.name)
                append('(')
                append(member.parameters.joinToString(", ") { param -> buildString {
                    append(param.name)
                    param.type?.let { append(": ").append(it) }
                }})
                append(')')
                member.type?.let { append(" : ").append(it) }
            } else {
                append(member.name)
                member.type?.let { append(" : ").append(it) }
            }
        }
        // The static marker always comes before the abstract marker when both apply.
        return buildString {
            append(base)
            if (member.isStatic) append(" {static}")
            if (member.isAbstract) append(" {abstract}")
        }
    }

    /**
     * Holds the four colors for one class box, chosen per stereotype by classStyle.
     */
    private data class ClassPalette(
        val boxFill: Color,
        val headerFill: Color,
        val stroke: Color,
        val text: Color
    )

    /**
     * Holds the non-class colors. Only namespaceFill is nullable, and null means package frames
     * are drawn unfilled.
     */
    private data class ClassRenderPalette(
        val noteFill: Color,
        val noteStroke: Color,
        val noteText: Color,
        val namespaceFill: Color?,
        val namespaceChipFill: Color,
        val namespaceStroke: Color,
        val namespaceText: Color,
        val edgeColor: Color,
        val commonTextColor: Color
    )

    /**
     * Matches the stereotype case-insensitively, so "Interface" and "interface" both select the
     * interface colors. A null or unknown stereotype uses the plain class colors.
     */
    private fun classStyle(stereotype: String?, cfg: RenderConfig): ClassPalette {
        val base = when (stereotype?.lowercase()) {
            "interface" -> ClassPalette(styleDefaults.interfaceColors.boxFill, styleDefaults.interfaceColors.headerFill, styleDefaults.interfaceColors.stroke, styleDefaults.interfaceColors.text)
            "abstract" -> ClassPalette(styleDefaults.abstractColors.boxFill, styleDefaults.abstractColors.headerFill, styleDefaults.abstractColors.stroke, styleDefaults.abstractColors.text)
            "enum" -> ClassPalette(styleDefaults.enumColors.boxFill, styleDefaults.enumColors.headerFill, styleDefaults.enumColors.stroke, styleDefaults.enumColors.text)
            else -> ClassPalette(styleDefaults.classColors.boxFill, styleDefaults.classColors.headerFill, styleDefaults.classColors.stroke, styleDefaults.classColors.text)
        }
        /**
         * The overrides from the style map apply to every stereotype equally, replacing its base
         * colors.
         */
        val classFill = cfg.classFill
        val classStroke = cfg.classStroke
        val classText = cfg.classText
        // A custom class fill also tints the header.
        return base.copy(
            boxFill = classFill ?: base.boxFill,
            headerFill = if (classFill != null) StyleParser.darkenColor(classFill, 0.08f) else base.headerFill,
            stroke = classStroke ?: base.stroke,
            text = classText ?: base.text
        )
    }

    /**
     * Holds every style value renderClass reads, resolved from the style map with fallbacks.
     * Instances are rebuilt only by renderConfigFor.
     */
    private data class RenderConfig(
        val palette: ClassRenderPalette,
        val classFill: Color?,
        val classStroke: Color?,
        val classText: Color?,
        val classStrokeWidth: Float,
        val noteStrokeWidth: Float,
        val packageStrokeWidth: Float,
        val headerFont: Font,
        val memberFont: Font,
        val namespaceFont: Font,
        val noteFont: Font,
        val classShadowing: Boolean,
        val noteShadowing: Boolean,
        val packageShadowing: Boolean
    ) {
        companion object {
            /**
             * Every key is optional. Missing colors fall back to the ClassColors values, missing
             * widths fall back to 1.5, missing fonts fall back to the per-role default fonts, and
             * missing shadowing flags are false.
             */
            fun fromStyleMap(styleMap: Map<String, String>, colors: ClassColors): RenderConfig {
                val noteFill = findColor(styleMap, "plantuml.class.style.note.fill") ?: colors.noteFill
                val noteStroke = findColor(styleMap, "plantuml.class.style.note.stroke") ?: colors.noteStroke
                val noteText = findColor(styleMap, "plantuml.class.style.note.text") ?: colors.noteText
                // The same key is read twice: once with no fallback for the frame fill, and once
                // with a fallback for the chip fill. As a result the chip is always filled, while
                // the frame is filled only when the key is set.
                val namespaceFill = findColor(styleMap, "plantuml.class.style.package.fill")
                val packageFill = findColor(styleMap, "plantuml.class.style.package.fill") ?: colors.packageFill
                val packageStroke = findColor(styleMap, "plantuml.class.style.package.stroke") ?: colors.packageStroke
                val packageText = findColor(styleMap, "plantuml.class.style.package.text") ?: colors.packageText
                val edgeColor = findColor(styleMap, "plantuml.class.style.edge.color") ?: colors.edgeColor
                // Edge label text shares the class.text key with class boxes, falling back to the
                // default class text color.
                val textColor = findColor(styleMap, "plantuml.class.style.class.text") ?: colors.classText
                val palette = ClassRenderPalette(
                    noteFill = noteFill,
                    noteStroke = noteStroke,
                    noteText = noteText,
                    namespaceFill = namespaceFill,
                    namespaceChipFill = packageFill,
                    namespaceStroke = packageStroke,
                    namespaceText = packageText,
                    edgeColor = edgeColor,
                    commonTextColor = textColor
                )
                // headerFont and memberFont read the same name and size keys and differ only in
                // their fallback size (13 vs 11).
                return RenderConfig(
                    palette = palette,
                    classFill = findColor(styleMap, "plantuml.class.style.class.fill"),
                    classStroke = findColor(styleMap, "plantuml.class.style.class.stroke"),
                    classText = findColor(styleMap, "plantuml.class.style.class.text"),
                    classStrokeWidth = findFloat(styleMap, "plantuml.class.style.class.lineThickness") ?: 1.5f,
                    noteStrokeWidth = findFloat(styleMap, "plantuml.class.style.note.lineThickness") ?: 1.5f,
                    packageStrokeWidth = findFloat(styleMap, "plantuml.class.style.package.lineThickness") ?: 1.5f,
                    headerFont = findFont(styleMap, "plantuml.class.style.class.fontName", "plantuml.class.style.class.fontSize", Font("sans-serif", 13f)),
                    memberFont = findFont(styleMap, "plantuml.class.style.class.fontName", "plantuml.class.style.class.fontSize", Font("sans-serif", 11f)),
                    namespaceFont = findFont(styleMap, "plantuml.class.style.package.fontName", "plantuml.class.style.package.fontSize", Font("sans-serif", 11f, weight = 600)),
                    noteFont = findFont(styleMap, "plantuml.class.style.note.fontName", "plantuml.class.style.note.fontSize", Font("sans-serif", 11f)),
                    classShadowing = findBoolean(styleMap, "plantuml.class.style.class.shadowing"),
                    noteShadowing = findBoolean(styleMap, "plantuml.class.style.note.shadowing"),
                    packageShadowing = findBoolean(styleMap, "plantuml.class.style.package.shadowing")
                )
            }

            /**
             * A missing key gives null. A present value is passed to StyleParser.parseColor as is.
             */
            private fun findColor(styleMap: Map<String, String>, key: String): Color? {
                val raw = styleMap[key] ?: return null
                return StyleParser.parseColor(raw)
            }

            private fun findFloat(styleMap: Map<String, String>, key: String): Float? =
                StyleParser.parseFloat(styleMap[key])

            /**
             * Only a parsed true enables a flag. A missing key or an unparsable value counts as
             * false.
             */
            private fun findBoolean(styleMap: Map<String, String>, key: String): Boolean =
                StyleParser.parseBoolean(styleMap[key]) == true

            /**
             * Starts from the fallback font and lets StyleParser apply whatever name and size
             * values are present.
             */
            private fun findFont(
                styleMap: Map<String, String>,
                fontNameKey: String,
                fontSizeKey: String,
                fallback: Font
            ): Font =
                StyleParser.withFontSize(fallback, styleMap[fontNameKey], styleMap[fontSizeKey])
        }
    }

    /**
     * Compares by map equality, so a new but equal map reuses the cached config and only changed
     * contents trigger a rebuild.
     */
    private fun renderConfigFor(ir: ClassIR): RenderConfig {
        val styleMap = ir.options.styleMap
        if (cachedStyleMap != styleMap) {
            // toMap takes a copy, so later changes to the IR's map cannot alter the cached key
            // without a rebuild.
            cachedStyleMap = styleMap.toMap()
            renderConfig = RenderConfig.fromStyleMap(cachedStyleMap, styleDefaults)
        }
        return renderConfig
    }

    /**
     * Places the text 15% along the segment from the source end, or 85% from the target end, and
     * raises it by 4. For example, from (0,0) to (100,0) at the target end, the label is at
     * (85,-4).
     */
    private fun edgeLabel(start: Point, end: Point, text: String, font: Font, color: Color, atTarget: Boolean): DrawCommand {
        val t = if (atTarget) 0.85f else 0.15f
        val x = start.x + (end.x - start.x) * t
        val y = start.y + (end.y - start.y) * t - 4f
        return DrawCommand.TextElement(text, Point(x, y), font, color, align = TextAlign.CENTER, baseline = TextBaseline.BOTTOM, zIndex = 9)
    }

    /**
     * A size-10 diamond drawn as an ArrowElement. The outlined aggregation variant below uses a
     * stroked PathElement instead.
     */
    private fun filledDiamondEdge(start: Point, end: Point, color: Color): DrawCommand =
        DrawCommand.ArrowElement(diamondPath(start, end, 10f), color, zIndex = 2)

    /**
     * A closed size-12 triangle with its tip on the end point and its base centered 12 back along
     * the line.
     */
    private fun triangleEdge(start: Point, end: Point, color: Color, width: Float): DrawCommand {
        val size = 12f
        val (p1, p2) = arrowEnds(start, end, size)
        return DrawCommand.PathElement(
            PathShape(
                listOf(
                    PathSegment.MoveTo(end),
                    PathSegment.LineTo(p1),
                    PathSegment.LineTo(p2),
                    PathSegment.ClosePath
                )
            ),
            StrokeStyle(width),
            color,
            zIndex = 2
        )
    }

    private fun diamondEdge(start: Point, end: Point, color: Color, width: Float): DrawCommand =
        DrawCommand.PathElement(
            diamondPath(start, end, 10f),
            StrokeStyle(width),
            color,
            zIndex = 2
        )

    /**
     * Two size-8 strokes meeting at the end point, left open at the base.
     */
    private fun openArrowEdge(start: Point, end: Point, color: Color, width: Float): DrawCommand {
        val size = 8f
        val (p1, p2) = arrowEnds(start, end, size)
        return DrawCommand.PathElement(
            PathShape(
                listOf(
                    PathSegment.MoveTo(p1),
                    PathSegment.LineTo(end),
                    PathSegment.LineTo(p2)
                )
            ),
            StrokeStyle(width),
            color,
            zIndex = 2
        )
    }

    // Diamond whose tip sits on the end point, pointing back along the edge.
    private fun diamondPath(start: Point, end: Point, size: Float): PathShape {
        val dx = end.x - start.x
        val dy = end.y - start.y
        val length = sqrt(dx * dx + dy * dy)
        // For near-zero-length edges, returns a degenerate path at the end point instead of
        // dividing by zero.
        if (length <= 0.0001f) return PathShape(listOf(PathSegment.MoveTo(end), PathSegment.ClosePath))
        val ux = dx / length
        val uy = dy / length
        val nx = -uy
        val ny = ux
        // For a path from (0,0) to (100,0) with size 10: base (90,0), tail (80,0), left (90,5),
        // right (90,-5). The diamond is twice size long and size wide.
        val base = Point(end.x - ux * size, end.y - uy * size)
        val tail = Point(end.x - ux * size * 2f, end.y - uy * size * 2f)
        val left = Point(base.x + nx * size * 0.5f, base.y + ny * size * 0.5f)
        val right = Point(base.x - nx * size * 0.5f, base.y - ny * size * 0.5f)
        return PathShape(
            listOf(
                PathSegment.MoveTo(end),
                PathSegment.LineTo(left),
                PathSegment.LineTo(tail),
                PathSegment.LineTo(right),
                PathSegment.ClosePath
            )
        )
    }

    /**
     * Returns the two base corners of an arrowhead whose tip is at end. From (0,0) to (100,0) with
     * size 12, the base center is (88,0) and the corners are (88,6) and (88,-6). For a
     * near-zero-length line, both corners collapse onto the end point.
     */
    private fun arrowEnds(start: Point, end: Point, size: Float): Pair<Point, Point> {
        val dx = end.x - start.x
        val dy = end.y - start.y
        val length = sqrt(dx * dx + dy * dy)
        if (length <= 0.0001f) return Pair(Point(end.x, end.y), Point(end.x, end.y))
        val ux = dx / length
        val uy = dy / length
        val baseX = end.x - ux * size
        val baseY = end.y - uy * size
        val nx = -uy
        val ny = ux
        val p1 = Point(baseX + nx * size * 0.5f, baseY + ny * size * 0.5f)
        val p2 = Point(baseX - nx * size * 0.5f, baseY - ny * size * 0.5f)
        return Pair(p1, p2)
    }

    /**
     * Adds no behavior of its own. The cached style map and config kept in this class's fields are
     * left as they are.
     */
    override fun reset() {
        super.reset()
    }
}
