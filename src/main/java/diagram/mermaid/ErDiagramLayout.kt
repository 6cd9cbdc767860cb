/*
 * Lays out and draws Mermaid ER diagrams: entities as boxes, attributes as pills or as rows inside
 * their entity, and labelled relationships as edges with a cardinality badge. Streamed lines go
 * into the GraphStreamer, and the TaskScheduler pulls model snapshots from it to drive the layout
 * pipeline. prepareErLayout is handed to the scheduler as its beforeLayout hook. It fills the
 * badge caches and the entity-to-attribute grouping that the size override and buildErShapes read
 * later, so it has to run before both. Once a full pass has happened, attributes leave the layout
 * model and are drawn inside their entity. reset clears every cache and turns that mode off again.
 */
package diagram.mermaid

import app.api.DiagramSnapshot
import app.diagram.keys.DiagramRegistry
import app.engine.GraphPipelineProfile
import app.graph.render.NodeSizer
import app.palette.PaletteFactory
import app.palette.ResolvedGraphColors
import app.textcache.DrawEntity
import draw.Color
import draw.DrawCommand
import draw.Font
import draw.PathSegment
import draw.PathShape
import draw.Point
import draw.Rect
import draw.Size
import draw.StrokeStyle
import draw.TextAlign
import draw.TextBaseline
import ir.ArrowKind
import ir.Edge
import ir.DiagramModel
import ir.Node
import ir.NodeId
import ir.NodeLabel
import ir.NodeShape
import ir.Rgb
import ir.SourceLanguage
import layout.LaidOutDiagram
import layout.RouteKind
import batch.BatchItem
import text.TextMeasurer
import text.TextSize
import config.BaseTokens
import config.RenderConfig
import diagram.parser.GraphStreamer
import kotlin.math.sqrt

class ErDiagramLayout(
    private val textMeasurer: TextMeasurer,
    renderConfig: RenderConfig,
) : DiagramRenderer {

    private val streamer = GraphStreamer()
    /**
     * Palette colours are resolved once, here, and every draw pass reuses them.
     */
    private val colors: ResolvedGraphColors = PaletteFactory.resolveFallbacks(renderConfig)
    private val theme: BaseTokens = renderConfig.base
    private val titleFont = Font(family = "sans-serif", size = 13f, weight = 600)
    private val bodyFont = Font(family = "sans-serif", size = 12f)
    private val labelFont = Font(family = "sans-serif", size = 10f, weight = 600)
    private val captionFont = Font(family = "sans-serif", size = 11f)

    /**
     * Holds the measured label size of each node, keyed by node id. The size override writes it
     * every time a node is sized, and reset clears it.
     */
    private val labelMetrics = HashMap<NodeId, TextSize>()
    /**
     * A null value means the attribute was measured and carries no flags. containsKey therefore
     * tells a flagless attribute apart from one not yet processed.
     */
    private val badges = HashMap<NodeId, BadgeLayout?>()
    /**
     * Keyed by the edge's position in model.edges, not by its ends. On a non-full pass, whatever
     * badge was cached for a position is reused.
     */
    private val relationBadges = HashMap<Int, RelationshipBadgeLayout?>()
    /**
     * measureNode writes an entry here only for an entity that has grouped attributes while ER
     * mode is on. buildErShapes reads it back to draw the attribute rows.
     */
    private val embeddedLayouts = HashMap<NodeId, EntityEmbeddedLayout?>()
    /**
     * Maps an entity id to its attribute nodes, in edge order. It is rebuilt on every
     * prepareErLayout call.
     */
    private var groupedNodes: Map<NodeId, List<Node>> = emptyMap()
    /**
     * Read by the size override, the layoutModel filter and the shape builder. All three therefore
     * switch between the standalone and embedded attribute styles together.
     */
    private var erLayoutActive = false

    /**
     * labelProvider and fontProvider hand the sizer the same text and font that measureNode uses,
     * so both measure a node alike.
     */
    private val nodeSizer = NodeSizer(
        textMeasurer = textMeasurer,
        defaultSize = Size(140f, 56f),
        maxLabelWidth = 260f,
        minWidth = 104f,
        minHeight = 48f,
        labelProvider = ::labelTextOf,
        fontProvider = ::fontForNode,
        // Sizes a node from its label and remembers the measured text.
        sizeOverride = { node ->
            val attributes = groupedNodes[node.id] ?: emptyList()
            val (size, metrics) = measureNode(node, erLayoutActive, attributes)
            labelMetrics[node.id] = metrics
            size
        },
    )

    /**
     * Only the layout model is filtered, so attributes still reach buildErShapes through the full
     * model. They are skipped there while ER mode is on.
     */
    private val profile = GraphPipelineProfile(
        SourceLanguage.Mermaid,
        defaultNodeSize = Size(140f, 56f),
        sizer = nodeSizer,
        edgeLabelFont = labelFont,
        // Attributes drawn inside their entity take no place of their own; their links drop with them.
        layoutModel = { model -> if (erLayoutActive) model.copy(nodes = model.nodes.filterNot(::isAttribute)) else model },
    )

    /**
     * The shape callback reads erLayoutActive when it runs, not when the pipeline is created.
     */
    private val engine = profile.createPipeline(textMeasurer) { model, laidOut ->
        buildErShapes(model, laidOut, erLayoutActive)
    }

    /**
     * The streamer feeds the scheduler on both sides: parsed batches go in through acceptLine, and
     * models and diagnostics come out through its snapshots.
     */
    private val scheduler = TaskScheduler(
        engine = engine,
        batchListener = streamer::acceptLine,
        modelSupplier = streamer::snapshot,
        diagnosticsSupplier = streamer::diagnosticsSnapshot,
        beforeLayout = ::prepareErLayout,
    )

    override fun bindState(overrides: StyleOverrides) = scheduler.register(overrides)
    override fun render(snapshot: DiagramSnapshot, batches: List<List<BatchItem>>, seq: Long, isFinal: Boolean) =
        scheduler.execute(snapshot, batches, seq, isFinal)

    /**
     * fullPass set to true rebuilds every cache and switches ER mode on for good. Set to false, it
     * only fills in badges for nodes and edge positions not seen before.
     */
    private fun prepareErLayout(model: DiagramModel, fullPass: Boolean) {
        // The flag is stored before grouping so the size override and shape builder, which read it
        // later, see the same value as the caches rebuilt below. It turns on with the first full
        // pass, which sizes every entity around its attributes, and stays on until reset.
        erLayoutActive = erLayoutActive || fullPass
        // Attribute nodes grouped under the entity that links to them through an unlabeled edge.
        groupedNodes = model.nodes
            .asSequence()
            .filter { isAttribute(it) }
            .associateBy { it.id }
            .let { byId ->
                model.edges
                    .withIndex()
                    .filter { it.value.label == null }
                    .mapNotNull { indexed ->
                        val edge = indexed.value
                        // Only an edge whose target is an attribute node counts. For example,
                        // unlabeled edges CUSTOMER→id and CUSTOMER→name give CUSTOMER → [id,
                        // name], and an edge to an entity is ignored.
                        byId[edge.to]?.let { edge.from to it }
                    }
                    .groupBy({ it.first }, { it.second })
            }
        // On a full pass every cached badge and embedded layout is dropped; otherwise only
        // entries missing from the maps are computed, so an unchanged node keeps its cached badge.
        if (fullPass) {
            badges.clear()
            relationBadges.clear()
            embeddedLayouts.clear()
        }
        // An entry is written even when the attribute has no flags, as null. This way the
        // containsKey check skips it on later non-full passes.
        model.nodes.forEach { node ->
            if (isAttribute(node) && (fullPass || !badges.containsKey(node.id))) {
                // Flags "PK, FK" become the badge text "PK / FK". The same joined string is
                // measured in the label font.
                val flags = flagsOf(node)
                badges[node.id] = if (flags.isEmpty()) null else {
                    BadgeLayout(
                        text = flags.joinToString(" / "),
                        metrics = textMeasurer.measure(flags.joinToString(" / "), labelFont),
                    )
                }
            }
        }
        // Only labelled edges get an entry, so unlabeled attribute links never appear in
        // relationBadges.
        model.edges.forEachIndexed { index, edge ->
            if (edge.label != null && (fullPass || !relationBadges.containsKey(index))) {
                relationBadges[index] = relationshipBadgeOf(edge)
            }
        }
    }

    /**
     * After a reset, attributes are laid out as separate nodes again until the next full pass
     * switches ER mode back on.
     */
    override fun reset() {
        labelMetrics.clear()
        badges.clear()
        relationBadges.clear()
        embeddedLayouts.clear()
        groupedNodes = emptyMap()
        erLayoutActive = false
        scheduler.flush()
    }

    /**
     * A missing, non-text or empty label falls back to the node id. A node with id "ORDER" and no
     * label therefore shows "ORDER".
     */
    private fun labelTextOf(node: Node): String {
        val label = node.label as? NodeLabel.TextLabel
        return label?.text?.takeIf { it.isNotEmpty() } ?: node.id.value
    }

    /**
     * Returns the box size together with the raw label size. An entity with attributes in ER mode
     * takes its size from the embedded layout, which is cached as a side effect. Any other node
     * gets its label plus padding, clamped to a minimum size.
     */
    private fun measureNode(node: Node, erActive: Boolean, attributes: List<Node>): Pair<Size, TextSize> {
        val text = labelTextOf(node)
        val font = fontForNode(node)
        // Matches the sizer's maxLabelWidth, so long labels wrap at the same width in both
        // measurements.
        val maxW = 260f
        val labelSize = textMeasurer.measure(text, font, maxW)
        // Attribute nodes never take this branch, and neither do entities with no linked
        // attributes. Those keep the plain padded box.
        if (erActive && !isAttribute(node) && attributes.isNotEmpty()) {
            val layout = buildEntityEmbedded(text, labelSize, attributes, maxW)
            embeddedLayouts[node.id] = layout
            return layout.size to labelSize
        }
        // Padding is per side, so a 100 by 16 attribute label becomes max(100 + 44, 120) by max(16
        // + 28, 44), that is 144 by 44; an attribute's key badge adds its own width and gap.
        val (hPad, vPad) = when {
            isAttribute(node) -> 22f to 14f
            node.shape is NodeShape.ShapeRounded -> 18f to 12f
            else -> 18f to 14f
        }
        // These minima apply only here. Embedded entities use the 140 wide by 56 high floor from
        // buildEntityEmbedded instead.
        val minWidth = if (isAttribute(node)) 120f else 104f
        val minHeight = if (isAttribute(node)) 44f else 48f
        return Size(
            maxOf(labelSize.width + hPad * 2f + (badges[node.id]?.let { it.metrics.width + 18f } ?: 0f), minWidth),
            maxOf(labelSize.height + vPad * 2f, minHeight),
        ) to labelSize
    }

    /**
     * Emits the node commands first, then pairs each route with a model edge to draw its path,
     * arrowheads and relationship badge. The zIndex values order the drawing: paths at 0, fills
     * and arrowheads at 1, borders at 2, titles and dividers at 3, badges at 4 to 6.
     */
    private fun buildErShapes(model: DiagramModel, laidOut: LaidOutDiagram, erActive: Boolean): List<DrawEntity> {
        val list = DiagramRegistry.builder("mermaid", model, laidOut)

        val defaultFill = Color(colors.nodeFill)
        val defaultStroke = Color(colors.nodeStroke)
        val defaultText = Color(colors.nodeText)
        val edgeLabelText = Color(colors.edgeLabelText)
        val edgeLabelBackground = Color(colors.edgeLabelBackground)

        val attrDashStyle = StrokeStyle(width = 1f, dash = listOf(5f, 5f))
        val relationStyle = StrokeStyle(width = 1.5f)

        model.nodes.forEach { node ->
            if (erActive && isAttribute(node)) return@forEach
            // A node the layout placed no box for draws nothing.
            val bounds = laidOut.nodeBoxes[node.id] ?: return@forEach

            // An explicit style colour wins. Otherwise the colour follows the key flags, and a
            // node without flags takes the palette default.
            val fillColor = resolveColor(node.style.fill, keyFillColor(flagsOf(node), defaultFill))
            val strokeColor = resolveColor(node.style.stroke, keyStrokeColor(flagsOf(node), defaultStroke))
            val textColor = resolveColor(node.style.textColor, keyTextColor(flagsOf(node), defaultText))
            val borderStrokeWidth = node.style.strokeWidth ?: if (isAttribute(node)) 1.25f else 1.5f
            val borderStroke = StrokeStyle(borderStrokeWidth)
            // Attributes become pills: a 44 high box gets radius 16, while a 24 high one is capped
            // at 12, half its height.
            val cornerRadius = if (isAttribute(node)) {
                16f.coerceAtMost(bounds.size.height / 2f)
            } else if (node.shape is NodeShape.ShapeRounded) {
                12f
            } else {
                4f
            }

            list.add(
                DrawCommand.BoxElement(
                    rect = bounds,
                    color = fillColor,
                    cornerRadius = cornerRadius,
                    zIndex = 1,
                ),
            )
            list.add(
                DrawCommand.BorderOp(
                    rect = bounds,
                    style = borderStroke,
                    color = strokeColor,
                    cornerRadius = cornerRadius,
                    zIndex = 2,
                ),
            )

            val centerX = (bounds.left + bounds.right) / 2f
            val centerY = (bounds.top + bounds.bottom) / 2f
            // Outside ER mode any cached embedded layout is ignored, so the entity falls back to
            // its plain title.
            val embedded = if (erActive) embeddedLayouts[node.id] else null

            if (embedded != null) {
                drawEmbeddedEntity(list, node, bounds, fillColor, strokeColor, textColor, embedded)
            } else if (isAttribute(node)) {
                drawAttributeText(list, node, bounds, strokeColor, textColor, badges[node.id])
            } else {
                list.add(
                    DrawCommand.TextElement(
                        text = labelTextOf(node),
                        position = Point(centerX, centerY),
                        font = titleFont,
                        color = textColor,
                        maxWidth = bounds.size.width - 16f,
                        align = TextAlign.CENTER,
                        baseline = TextBaseline.MIDDLE,
                        zIndex = 3,
                    ),
                )
            }
        }

        // Each model edge can be claimed by only one route. Two edges with the same ends are
        // therefore paired with routes in the order both appear.
        val unpaired = model.edges.withIndex().toMutableList()
        laidOut.edgeLayouts.forEach { route ->
            val pts = route.points
            // A route with fewer than two points has no line or arrow direction, so it is skipped.
            if (pts.size < 2) return@forEach
            // Bezier routes come as a start point followed by groups of three control points.
            val path = PathShape(
                if (route.kind == RouteKind.Spline) {
                    // Seven points give MoveTo p0, then CubicTo p1 to p3 and CubicTo p4 to p6.
                    // Five points give one cubic followed by a straight line to p4. Any leftover
                    // points after the last full group are replaced by one line to the last point.
                    buildList {
                        add(PathSegment.MoveTo(pts[0]))
                        var segmentStart = 1
                        while (segmentStart + 2 < pts.size) {
                            add(PathSegment.CubicTo(pts[segmentStart], pts[segmentStart + 1], pts[segmentStart + 2]))
                            segmentStart += 3
                        }
                        if (segmentStart < pts.size) add(PathSegment.LineTo(pts.last()))
                    }
                } else {
                    buildList {
                        add(PathSegment.MoveTo(pts[0]))
                        for (i in 1 until pts.size) {
                            add(PathSegment.LineTo(pts[i]))
                        }
                    }
                },
            )
            // Routes are matched to model edges by their ends, in order; a route without a matching
            // edge is dropped.
            val (index, edge) = unpaired.firstOrNull { it.value.from == route.from && it.value.to == route.to }
                ?.also { unpaired.remove(it) } ?: return@forEach
            // An unlabeled edge is treated as an attribute link, the same rule prepareErLayout
            // uses for grouping.
            val isAttributeLink = edge.label == null
            // The edge has already been removed from unpaired, so this route still uses up its
            // match even though nothing is drawn.
            if (erActive && isAttributeLink) return@forEach
            val arrowColor = resolveColor(edge.style.stroke, Color(colors.edge))
            val strokeStyle = if (isAttributeLink) {
                attrDashStyle
            } else {
                // A relationship keeps its own dash pattern and falls back only for width, to 1.5.
                StrokeStyle(edge.style.width ?: relationStyle.width, edge.style.dash)
            }
            list.add(
                DrawCommand.PathElement(
                    path = path,
                    style = strokeStyle,
                    color = arrowColor,
                    zIndex = 0,
                ),
            )
            val badgePadY = 4f
            // Arrowheads point along the last or first leg of the route. For a spline that leg
            // runs to a control point, which gives the tangent direction at the end.
            val end = pts.last()
            val preEnd = pts[pts.size - 2]
            val start = pts[0]
            val postStart = pts[1]
            when (edge.arrow) {
                ArrowKind.NONE -> Unit
                ArrowKind.END -> {
                    list.add(arrowHead(preEnd, end, arrowColor))
                }
                ArrowKind.START -> {
                    list.add(arrowHead(postStart, start, arrowColor))
                }
                ArrowKind.BOTH -> {
                    list.add(arrowHead(preEnd, end, arrowColor))
                    list.add(arrowHead(postStart, start, arrowColor))
                }
            }
            if (!isAttributeLink) {
                val labelBackground: Rgb? = edge.style.labelBackground
                // A per-edge label background replaces the palette's edge label background.
                val labelColor = if (labelBackground != null) resolveColor(labelBackground, edgeLabelBackground) else edgeLabelBackground
                drawRelationshipBadges(
                    list = list,
                    edge = edge,
                    badgeLayout = relationBadges[index],
                    center = badgeAnchor(pts, route.kind),
                    badgeFill = labelColor,
                    textColor = edgeLabelText,
                    strokeColor = arrowColor,
                    padX = 6f,
                    padY = badgePadY,
                )
            }
        }

        return list.build()
    }

    // The middle of the middle segment, or of the middle cubic of a spline.
    private fun badgeAnchor(pts: List<Point>, kind: RouteKind): Point {
        if (kind == RouteKind.Spline && pts.size >= 4) {
            val start = ((pts.size - 1) / 3 - 1) / 2 * 3
            val (p0, c1, c2, p3) = pts.subList(start, start + 4)
            return Point((p0.x + 3f * c1.x + 3f * c2.x + p3.x) / 8f, (p0.y + 3f * c1.y + 3f * c2.y + p3.y) / 8f)
        }
        val a = pts[(pts.size - 1) / 2]
        val b = pts[pts.size / 2]
        return Point((a.x + b.x) / 2f, (a.y + b.y) / 2f)
    }

    /**
     * Draws a standalone attribute pill. An optional key badge sits at the top left, and the name,
     * with its type on a second line, is centred in the space left over.
     */
    private fun drawAttributeText(
        list: MutableList<DrawCommand>,
        node: Node,
        bounds: Rect,
        strokeColor: Color,
        textColor: Color,
        badge: BadgeLayout?,
    ) {
        if (badge != null) {
            // The badge sits 8 in from the left and 6 down from the top. It is 10 wider and 6
            // taller than its text, so a 30 by 12 text gives a 40 by 18 pill.
            val rect = Rect(
                bounds.left + 8f,
                bounds.top + 6f,
                bounds.left + 8f + badge.metrics.width + 10f,
                bounds.top + 6f + badge.metrics.height + 6f,
            )
            list.add(DrawCommand.BoxElement(rect = rect, color = strokeColor, cornerRadius = 8f, zIndex = 3))
            list.add(
                DrawCommand.TextElement(
                    text = badge.text,
                    position = Point((rect.left + rect.right) / 2f, (rect.top + rect.bottom) / 2f),
                    font = labelFont,
                    color = Color(colors.nodeFill),
                    align = TextAlign.CENTER,
                    baseline = TextBaseline.MIDDLE,
                    zIndex = 4,
                ),
            )
        }
        // With a badge, the text is centred in the room right of it.
        val textLeft = badge?.let { bounds.left + 8f + it.metrics.width + 10f } ?: bounds.left
        val full = labelTextOf(node)
        val type = node.attributes["mermaid.er.attribute.type"]
        // Only the part before the first colon is shown as the name. The type comes from the node
        // attribute, not from the label text.
        val name = full.substringBefore(':').trim()
        val displayText = if (type.isNullOrBlank()) name else "$name\n$type"
        list.add(
            DrawCommand.TextElement(
                text = displayText,
                position = Point((textLeft + bounds.right) / 2f, (bounds.top + bounds.bottom) / 2f),
                font = bodyFont,
                color = textColor,
                maxWidth = bounds.right - textLeft - 16f,
                align = TextAlign.CENTER,
                baseline = TextBaseline.MIDDLE,
                zIndex = 4,
            ),
        )
    }

    /**
     * The box is as wide as the wider text plus padX on each side. With card 20×12, relation
     * 40×13, padX 6 and padY 4, the box is max(32, 52) = 52 wide and 12 + 8 + 15 = 35 high,
     * centred on the anchor.
     */
    private fun drawRelationshipBadges(
        list: MutableList<DrawCommand>,
        edge: Edge,
        badgeLayout: RelationshipBadgeLayout?,
        center: Point,
        badgeFill: Color,
        textColor: Color,
        strokeColor: Color,
        padX: Float,
        padY: Float,
    ) {
        // Edges without a cached badge, such as blank labels or positions never processed, get no
        // badge.
        val layout = badgeLayout ?: return
        val width = maxOf(
            layout.cardMetrics.width + padX * 2,
            (layout.relationMetrics?.width ?: 0f) + padX * 2,
        )
        val height = layout.cardMetrics.height + padY * 2 + (layout.relationMetrics?.let { it.height + 2f } ?: 0f)
        val bounds = Rect(
            center.x - width / 2f,
            center.y - height / 2f,
            center.x + width / 2f,
            center.y + height / 2f,
        )
        list.add(DrawCommand.BoxElement(rect = bounds, color = badgeFill, cornerRadius = 6f, zIndex = 4))
        list.add(
            DrawCommand.BorderOp(
                rect = bounds,
                style = StrokeStyle(1f),
                color = strokeColor,
                cornerRadius = 6f,
                zIndex = 5,
            ),
        )
        list.add(
            DrawCommand.TextElement(
                text = layout.cardinality,
                position = Point(center.x, bounds.top + padY),
                font = labelFont,
                color = textColor,
                align = TextAlign.CENTER,
                baseline = TextBaseline.TOP,
                zIndex = 6,
            ),
        )
        // The relation line is drawn only when a relation name was parsed. Otherwise the badge
        // holds just the cardinality.
        if (layout.relationMetrics != null && !layout.relation.isNullOrBlank()) {
            list.add(
                DrawCommand.TextElement(
                    text = layout.relation,
                    position = Point(center.x, bounds.top + padY + layout.cardMetrics.height + 2f),
                    font = captionFont,
                    color = textColor,
                    align = TextAlign.CENTER,
                    baseline = TextBaseline.TOP,
                    zIndex = 6,
                ),
            )
        }
    }

    /**
     * For example, "1:N places order" gives cardinality "1:N" and relation "places order". A
     * single word gives no relation, because substringAfter returns the empty default.
     */
    private fun relationshipBadgeOf(edge: Edge): RelationshipBadgeLayout? {
        val label = (edge.label as? NodeLabel.TextLabel)?.text ?: return null
        if (label.isBlank()) return null
        // The first word is the cardinality, the rest the relation name.
        val cardinality = label.substringBefore(' ').trim()
        val relation = label.substringAfter(' ', "").trim().ifEmpty { null }
        return RelationshipBadgeLayout(
            cardinality = cardinality,
            relation = relation,
            cardMetrics = textMeasurer.measure(cardinality, labelFont),
            relationMetrics = relation?.let { textMeasurer.measure(it, captionFont) },
        )
    }

    /**
     * Builds the layout of an entity with its attribute rows. Each row shows "name: type" on one
     * line, after an optional key badge. With header 80×16 and one 100×14 row whose badge text is
     * 20×12, the badge is 32 wide. The width is then max(116, max(32 + 8 + 100 + 24, 140)) = 164,
     * and the height is max(16 + 12 + 10 + 14 + 6 + 10, 56) = 68.
     */
    private fun buildEntityEmbedded(
        headerLabel: String,
        headerMetrics: TextSize,
        attributes: List<Node>,
        maxWidth: Float,
    ): EntityEmbeddedLayout {
        val headerPadTop = 12f
        val headerPadBottom = 10f
        val headerPadX = 18f
        val bodyPadX = 12f
        val rowGap = 6f
        val topDividerGap = 6f
        val badgePadX = 6f
        val badgePadY = 3f
        val badgeGap = 8f
        // The badge is built here and not taken from the badges cache, so an embedded row's badge
        // does not depend on prepareErLayout having cached it.
        val rows = attributes.map { attribute ->
            val type = attribute.attributes["mermaid.er.attribute.type"]
            val full = labelTextOf(attribute)
            val nameOnly = full.substringBefore(':').trim()
            val flags = flagsOf(attribute)
            val badge = if (flags.isEmpty()) {
                null
            } else {
                BadgeLayout(
                    text = flags.joinToString(" / "),
                    metrics = textMeasurer.measure(flags.joinToString(" / "), labelFont),
                )
            }
            val text = if (type.isNullOrBlank()) nameOnly else "$nameOnly: $type"
            EmbeddedAttrRow(
                text = text,
                metrics = textMeasurer.measure(text, bodyFont, maxWidth),
                badge = badge,
            )
        }
        // Rows are never narrower than 140, while the header can push the box wider.
        val contentWidth = maxOf(
            headerMetrics.width + headerPadX * 2f,
            maxOf(
                rows.maxOfOrNull { row ->
                    val badgeWidth = row.badge?.let { it.metrics.width + badgePadX * 2f } ?: 0f
                    (if (badgeWidth > 0f) badgeWidth + badgeGap else 0f) + row.metrics.width + bodyPadX * 2f
                } ?: (bodyPadX * 2f),
                140f,
            ),
        )
        // Only rows.size - 1 gaps separate the rows. The divider gap and a bottom margin of 10 are
        // added only when rows exist.
        val contentHeight = maxOf(
            headerMetrics.height + headerPadTop + headerPadBottom +
                (if (rows.isEmpty()) 0f else rows.sumOf { it.metrics.height.toDouble() }.toFloat() + rowGap * (rows.size - 1) + topDividerGap + 10f),
            56f,
        )
        return EntityEmbeddedLayout(
            size = Size(contentWidth, contentHeight),
            headerLabel = headerLabel,
            headerMetrics = headerMetrics,
            rows = rows,
            headerPadTop = headerPadTop,
            headerPadBottom = headerPadBottom,
            headerPadX = headerPadX,
            bodyPadX = bodyPadX,
            rowGap = rowGap,
            topDividerGap = topDividerGap,
            badgePadX = badgePadX,
            badgePadY = badgePadY,
            badgeGap = badgeGap,
        )
    }

    /**
     * Draws the header text, a divider a little below it, and then one row per attribute going
     * down. Each row advances by its own measured height plus rowGap.
     */
    private fun drawEmbeddedEntity(
        list: MutableList<DrawCommand>,
        node: Node,
        bounds: Rect,
        fillColor: Color,
        strokeColor: Color,
        textColor: Color,
        layout: EntityEmbeddedLayout,
    ) {
        // The header is centred vertically within its top padding band, measured from the box top.
        val headerCenterY = bounds.top + layout.headerPadTop + layout.headerMetrics.height / 2f
        list.add(
            DrawCommand.TextElement(
                text = layout.headerLabel,
                position = Point((bounds.left + bounds.right) / 2f, headerCenterY),
                font = titleFont,
                color = textColor,
                maxWidth = bounds.size.width - 2f * layout.headerPadX,
                align = TextAlign.CENTER,
                baseline = TextBaseline.MIDDLE,
                zIndex = 3,
            ),
        )
        // Without rows, only the header is drawn and there is no divider.
        if (layout.rows.isEmpty()) return
        // The divider sits halfway through the header's bottom padding and is inset 10 from each
        // side.
        val dividerY = bounds.top + layout.headerPadTop + layout.headerMetrics.height + layout.headerPadBottom / 2f
        list.add(
            DrawCommand.PathElement(
                path = PathShape(
                    listOf(
                        PathSegment.MoveTo(Point(bounds.left + 10f, dividerY)),
                        PathSegment.LineTo(Point(bounds.right - 10f, dividerY)),
                    ),
                ),
                style = StrokeStyle(1f),
                color = strokeColor,
                zIndex = 3,
            ),
        )
        // Rows start topDividerGap below the divider and use a TOP baseline, so currentY is each
        // row's top edge.
        var currentY = dividerY + layout.topDividerGap
        layout.rows.forEach { row ->
            var textX = bounds.left + layout.bodyPadX
            val rowY = currentY
            // The badge text uses the entity fill colour on a stroke-coloured pill, which inverts
            // the box colours.
            row.badge?.let { badge ->
                val rect = Rect(
                    textX,
                    rowY,
                    textX + badge.metrics.width + layout.badgePadX * 2f,
                    rowY + badge.metrics.height + layout.badgePadY * 2f,
                )
                list.add(DrawCommand.BoxElement(rect = rect, color = strokeColor, cornerRadius = 8f, zIndex = 3))
                list.add(
                    DrawCommand.TextElement(
                        text = badge.text,
                        position = Point((rect.left + rect.right) / 2f, (rect.top + rect.bottom) / 2f),
                        font = labelFont,
                        color = fillColor,
                        align = TextAlign.CENTER,
                        baseline = TextBaseline.MIDDLE,
                        zIndex = 4,
                    ),
                )
                // The row text starts badgeGap to the right of the badge.
                textX = rect.right + layout.badgeGap
            }
            list.add(
                DrawCommand.TextElement(
                    text = row.text,
                    position = Point(textX, rowY),
                    font = bodyFont,
                    color = textColor,
                    maxWidth = bounds.right - textX - layout.bodyPadX,
                    align = TextAlign.START,
                    baseline = TextBaseline.TOP,
                    zIndex = 4,
                ),
            )
            // The next row begins after this row's wrapped height, so a two-line row pushes every
            // later row down.
            currentY += row.metrics.height + layout.rowGap
        }
    }

    /**
     * Attributes use the body font and everything else the title font, both for sizing and for the
     * sizer's default measuring.
     */
    private fun fontForNode(node: Node): Font =
        if (isAttribute(node)) bodyFont else titleFont

    private data class BadgeLayout(
        val text: String,
        val metrics: TextSize,
    )

    private data class RelationshipBadgeLayout(
        val cardinality: String,
        val relation: String?,
        val cardMetrics: TextSize,
        val relationMetrics: TextSize?,
    )

    private data class EntityEmbeddedLayout(
        val size: Size,
        val headerLabel: String,
        val headerMetrics: TextSize,
        val rows: List<EmbeddedAttrRow>,
        val headerPadTop: Float,
        val headerPadBottom: Float,
        val headerPadX: Float,
        val bodyPadX: Float,
        val rowGap: Float,
        val topDividerGap: Float,
        val badgePadX: Float,
        val badgePadY: Float,
        val badgeGap: Float,
    )

    private data class EmbeddedAttrRow(
        val text: String,
        val metrics: TextSize,
        val badge: BadgeLayout?,
    )

    /**
     * This attribute value decides everything else: grouping, layout filtering, sizing and drawing
     * style.
     */
    private fun isAttribute(node: Node): Boolean = node.attributes["mermaid.er.kind"] == "attribute"

    /**
     * "PK, FK," gives ["PK", "FK"]: pieces are trimmed and empty ones dropped. A missing value
     * gives an empty list.
     */
    private fun flagsOf(node: Node): List<String> =
        node.attributes["mermaid.er.attribute.flags"]?.split(',')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?: emptyList()

    /**
     * PK outranks FK, which outranks UK. Alpha 28 out of 255 gives a faint tint of the theme
     * colour.
     */
    private fun keyFillColor(flags: List<String>, fallback: Color): Color = when {
        "PK" in flags -> withAlpha(Color(theme.accent), 28)
        "FK" in flags -> withAlpha(Color(theme.secondary), 28)
        "UK" in flags -> withAlpha(Color(theme.tertiary), 28)
        // Any flag other than the three keys gets a neutral tint, slightly fainter at alpha 24.
        flags.isNotEmpty() -> withAlpha(Color(theme.neutral), 24)
        else -> fallback
    }

    private fun keyStrokeColor(flags: List<String>, fallback: Color): Color = when {
        "PK" in flags -> Color(theme.accent)
        "FK" in flags -> Color(theme.secondary)
        "UK" in flags -> Color(theme.tertiary)
        flags.isNotEmpty() -> Color(theme.neutral)
        else -> fallback
    }

    private fun keyTextColor(flags: List<String>, fallback: Color): Color {
        return if (flags.isEmpty()) fallback else Color(colors.nodeText)
    }

    private fun withAlpha(color: Color, alpha: Int): Color {
        // Clamping keeps the channel within 0 to 255 before the colour is built.
        val clampedAlpha = alpha.coerceIn(0, 255)
        return Color.argb(clampedAlpha, color.red, color.green, color.blue)
    }

    /**
     * An Rgb override is used as its packed ARGB value, alpha included.
     */
    private fun resolveColor(rgb: Rgb?, fallback: Color): Color = rgb?.let { Color(it.argb) } ?: fallback

    /**
     * Builds a filled triangle whose tip touches the route end, 8 deep and 8 wide. From (0,0) to
     * tip (10,0): the base centre is (2,0), and the corners are (2,4) and (2,-4).
     */
    private fun arrowHead(from: Point, tip: Point, color: Color): DrawCommand {
        val dx = tip.x - from.x
        val dy = tip.y - from.y
        // The floor avoids dividing by zero when both points coincide. The direction is then zero,
        // and the triangle collapses onto the tip.
        val length = sqrt(dx * dx + dy * dy).coerceAtLeast(0.001f)
        val nx = dx / length
        val ny = dy / length
        val baseInset = 8f
        val baseX = tip.x - nx * baseInset
        val baseY = tip.y - ny * baseInset
        val perpX = -ny
        val perpY = nx
        val leftCorner = Point(baseX + perpX * baseInset * 0.5f, baseY + perpY * baseInset * 0.5f)
        val rightCorner = Point(baseX - perpX * baseInset * 0.5f, baseY - perpY * baseInset * 0.5f)
        val arrow = PathShape(
            listOf(
                PathSegment.MoveTo(tip),
                PathSegment.LineTo(leftCorner),
                PathSegment.LineTo(rightCorner),
                PathSegment.ClosePath,
            ),
        )
        return DrawCommand.ArrowElement(path = arrow, color = color, zIndex = 1)
    }

    /**
     * Returns the scheduler's current entries. The snapshot argument is not used here.
     */
    override fun computeDrawEntities(snapshot: DiagramSnapshot): List<DrawEntity> = scheduler.entries
}
