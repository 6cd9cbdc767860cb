/*
 * Turns a parsed PlantUML deployment model into a list of draw commands. Source text goes through
 * createTextBlock and createBooleanBlock to a StyleResolver. createLayout then takes the resolved
 * model, builds a palette of per-kind styles from its config attributes, restyles nodes, edges and
 * clusters, and hands the result to a graph pipeline. That pipeline calls back into this class
 * through sizeOverride (nodeSize), postLayout (layoutClusters, which boxes clusters, routes
 * container edges and places notes) and renderEntities (buildShapes). All of these callbacks read
 * the mutable palette field, so it must be rebuilt before each pipeline.render and is cleared by
 * reset.
 */
package diagram.render

import app.api.DiagramSnapshot
import app.api.RenderedSubPipelineState
import app.palette.PaletteFactory
import batch.BatchResult
import config.RenderConfig
import ir.ArrowKind
import ir.Cluster
import ir.DiagramModel
import ir.Edge
import ir.Node
import ir.NodeId
import ir.NodeLabel
import ir.NodeShape
import ir.NodeStyle
import ir.Rgb
import ir.SourceLanguage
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
import app.textcache.DrawEntity
import layout.EdgeLayout
import layout.LaidOutDiagram
import layout.RouteKind
import app.engine.GraphPipelineProfile
import app.graph.render.NodeSizer
import parsing.StyleResolver
import text.TextMeasurer
import java.util.Locale

/** Renders PlantUML deployment diagrams, applying the per-kind styles declared in the source. */
class DeploymentRenderer(
    private val textMeasurer: TextMeasurer,
    config: RenderConfig,
) : StructElementFactory {
    /**
     * The "deployment" scope name is also passed to the StyleResolver key builders in
     * buildPalette, so the keys read there match this resolver's scope.
     */
    private val styleResolver = StyleResolver("deployment")
    /**
     * Holds the fallback colours used whenever neither a node, cluster or edge style nor a
     * per-kind scope supplies one.
     */
    private val colors = PaletteFactory.buildDeploymentColors(config)
    /**
     * Shadows always use alpha 0x38, whatever alpha the theme colour has.
     */
    private val shadowColor = StyleParser.withTintAlpha(config.theme.shadowColor)
    /**
     * Base font for node labels. fontFor may replace its family or size with a per-kind override,
     * but it keeps this weight.
     */
    private val nodeFont =
        Font(
            family = "sans-serif",
            size = 13.0f,
            weight = 600,
        )
    /**
     * Base font for cluster titles and tab captions. It is one point smaller than the node font.
     */
    private val clusterFont =
        Font(
            family = "sans-serif",
            size = 12.0f,
            weight = 600,
        )
    /**
     * Edge labels always use this font; no per-kind scope is applied to it.
     */
    private val edgeLabelFont =
        Font(
            family = "sans-serif",
            size = 11.0f,
        )

    /**
     * Shared between createLayout, the sizer lambdas, layoutClusters and buildShapes. It starts
     * empty, so any lookup before the first createLayout finds no scope and falls back to the
     * defaults.
     */
    private var palette = DeploymentPalette(emptyMap(), null)

    /**
     * The sizer reads the palette field when it is invoked, not when it is built, so font and size
     * overrides follow the latest createLayout. The 180 px label width matches the maxWidth used
     * in nodeSize.
     */
    private val nodeSizer =
        NodeSizer(
            textMeasurer = textMeasurer,
            defaultSize = Size(176f, 76f),
            maxLabelWidth = 180f,
            minWidth = 124f,
            minHeight = 56f,
            labelProvider = ::labelTextOf,
            fontProvider = { node -> fontFor(palette.scopes[node.attributes["plantuml.deployment.kind"]], nodeFont) },
            sizeOverride = { node -> nodeSize(node, palette) },
        )

    /**
     * Passes raw source text straight to the style resolver; this renderer keeps no text state of
     * its own.
     */
    override fun createTextBlock(text: String): BatchResult = styleResolver.parse(text)

    /**
     * Forwards the end-of-input signal to the resolver; isFinal tells it whether more text can
     * still arrive.
     */
    override fun createBooleanBlock(isFinal: Boolean): BatchResult =
        styleResolver.finish(isFinal)

    /**
     * Wires layoutClusters in as the post-layout step, so cluster boxes, container routes and note
     * positions are added after the graph layout places the nodes.
     */
    private val profile =
        GraphPipelineProfile(
            language = SourceLanguage.PlantUml,
            defaultNodeSize = Size(176f, 76f),
            sizer = nodeSizer,
            postLayout = { model, layout -> layoutClusters(model, layout) },
        )

    /**
     * The entity callback reads the palette field each time it runs, so shapes use the palette
     * built by the current createLayout call.
     */
    private val pipeline =
        profile.createPipeline(
            textMeasurer = textMeasurer,
            renderEntities = { model, layout -> buildShapes(model, layout, palette) },
        )

    /**
     * Runs one render pass over the resolver's current diagram. seq and isFinal are passed through
     * unchanged to the pipeline.
     */
    override fun createLayout(
        snapshot: DiagramSnapshot,
        seq: Long,
        isFinal: Boolean,
    ): RenderedSubPipelineState {
        val resolved = styleResolver.diagram()
        // This assignment must come before render: nodeSize, layoutClusters and buildShapes all
        // read palette while pipeline.render runs.
        palette = buildPalette(resolved)
        // Restyling happens before layout, so per-kind line thickness and colours are already on
        // each node and cluster style when the draw methods read it.
        val restyled = restyle(resolved, palette)
        return pipeline.render(snapshot, seq, isFinal, restyled, styleResolver.diagnosticsSnapshot())
    }

    /**
     * Returns to an empty palette so styles from the previous source do not leak into the next
     * one. It also releases whatever the pipeline holds.
     */
    override fun reset() {
        palette = DeploymentPalette(emptyMap(), null)
        pipeline.release()
    }

    /**
     * Chooses a box size from the measured label plus a per-kind margin, with a per-kind minimum.
     * Example: a database label measuring 100×16 gives width max(136, 142) = 142 and height
     * max(64, 50) = 64.
     */
    private fun nodeSize(
        node: Node,
        deploymentPalette: DeploymentPalette,
    ): Size {
        val label = labelTextOf(node)
        // The raw attribute value is used both for the scope lookup and for the when below, so the
        // kind must already be lowercase to match. A null kind falls to the else branch.
        val kind = node.attributes["plantuml.deployment.kind"]
        val measure =
            textMeasurer.measure(
                text = label,
                font = fontFor(deploymentPalette.scopes[kind], nodeFont),
                maxWidth = 180f,
            )
        // An actor gets extra height (at least 92) because drawActor stacks the head, torso and
        // legs above a label that sits along the bottom edge.
        return when (kind) {
            "actor" ->
                Size(
                    maxOf(120f, measure.width + 36f),
                    maxOf(92f, measure.height + 68f),
                )
            "database" ->
                Size(
                    maxOf(136f, measure.width + 42f),
                    maxOf(64f, measure.height + 34f),
                )
            "cloud" ->
                Size(
                    maxOf(152f, measure.width + 48f),
                    maxOf(72f, measure.height + 34f),
                )
            "storage" ->
                Size(
                    maxOf(136f, measure.width + 42f),
                    maxOf(64f, measure.height + 34f),
                )
            "queue",
            "artifact",
            "note",
            ->
                Size(
                    maxOf(124f, measure.width + 34f),
                    maxOf(56f, measure.height + 28f),
                )
            else ->
                Size(
                    maxOf(140f, measure.width + 36f),
                    maxOf(60f, measure.height + 28f),
                )
        }
    }

    /**
     * Works post-order: it recurses into child clusters first, so each inner box is already in
     * groupBoxes when the outer box is fitted around it. A cluster with no laid-out members and no
     * non-empty children returns null and gets no entry, and drawGroup then skips it.
     */
    private fun layoutGroup(
        cluster: Cluster,
        nodeBoxes: Map<NodeId, Rect>,
        groupBoxes: LinkedHashMap<NodeId, Rect>,
        deploymentPalette: DeploymentPalette,
    ): Rect? {
        // Member ids with no laid-out box are dropped silently by mapNotNull.
        val childNodes =
            cluster.nodeIds.mapNotNull { nodeBoxes[it] }
        val childGroups =
            cluster.children.mapNotNull { layoutGroup(it, nodeBoxes, groupBoxes, deploymentPalette) }
        val children = childNodes + childGroups
        if (children.isEmpty()) return null

        // The kind is lowercased here for the scope lookup. isNode below compares it
        // case-insensitively, so "Node" and "NODE" both get the 3D-box spacing.
        val title = splitTitle(cluster)
        val kind = title.first.lowercase(Locale.ROOT)
        val scope = deploymentPalette.scopes[kind]
        val titleLabel = title.second
        val titleMetrics =
            textMeasurer.measure(
                text = if (titleLabel.isBlank()) cluster.id.value else titleLabel,
                font = fontFor(scope, clusterFont),
                maxWidth = 220f,
            )
        val isNode = title.first.equals("node", ignoreCase = true)
        // Node clusters get a taller band, at least 46 px, to fit the 3D box top drawn by
        // drawNodeBox.
        val titleHeight =
            if (isNode) maxOf(titleMetrics.height + 34f, 46f) else titleMetrics.height + 26f
        val padding = if (isNode) 24f else 20f
        val bottomPadding = if (isNode) 24f else 18f
        // 62 px is added to the title width so that the tab caption, with its kind prefix and
        // padding, fits when the title sets the cluster width.
        val titleWidth = titleMetrics.width + 62f
        val left = children.minOf { it.left } - padding
        // The title band sits above the topmost member, so the box grows upward by titleHeight
        // rather than pushing the members down.
        val top = children.minOf { it.top } - titleHeight
        // The box is widened to fit the title: members spanning 100..200 with an 80 px wide title
        // give right = max(220, 80 + 142) = 222 for a non-node cluster.
        val right = maxOf(children.maxOf { it.right } + padding, left + titleWidth)
        val bottom = children.maxOf { it.bottom } + bottomPadding
        val bounds = Rect(left, top, right, bottom)
        // Insertion order follows the post-order recursion, with children before parents.
        // groupBoxes is a LinkedHashMap, so that order is kept for later iteration.
        groupBoxes[cluster.id] = bounds
        return bounds
    }

    /**
     * Computes the canvas rectangle: the union of all boxes plus a 24 px margin. The top-left is
     * clamped to at most 0, so the canvas always contains the origin. Example: a single box
     * (50,60)-(300,200) gives (-24,-24)-(324,224). With no boxes it falls back to a fixed 400×240
     * area.
     */
    private fun boundsOf(boxes: Collection<Rect>): Rect {
        if (boxes.isEmpty()) return Rect(0f, 0f, 400f, 240f)
        val margin = 24f
        val minX = boxes.minOf { it.left }.coerceAtMost(0f)
        val minY = boxes.minOf { it.top }.coerceAtMost(0f)
        val maxX = boxes.maxOf { it.right }
        val maxY = boxes.maxOf { it.bottom }
        return Rect(minX - margin, minY - margin, maxX + margin, maxY + margin)
    }

    private fun buildShapes(
        model: DiagramModel,
        layout: LaidOutDiagram,
        deploymentPalette: DeploymentPalette,
    ): List<DrawEntity> {
        // Commands are added in a fixed order: canvas background, then clusters, then nodes, then
        // edges. zIndex values inside each draw method control what finally overlaps what.
        val builder = PlantUmlExporter.builder(model, layout)
        val bounds = layout.bounds
        builder.add(
            DrawCommand.BoxElement(
                rect =
                    Rect(
                        Point(bounds.left, bounds.top),
                        Size(bounds.size.width, bounds.size.height),
                    ),
                color = colors.canvas,
                zIndex = 0,
            ),
        )
        // Only top-level clusters are iterated here; drawGroup recurses into nested ones itself.
        model.clusters.forEach { group ->
            drawGroup(
                group,
                layout.clusterBoxes,
                builder,
                deploymentPalette,
            )
        }
        model.nodes.forEach { node ->
            drawNode(
                node,
                layout,
                builder,
                deploymentPalette,
            )
        }
        // Edge layouts are paired with model edges by position. layoutClusters builds exactly one
        // layout per model edge in model order, and getOrNull skips any layout beyond the edge
        // list.
        layout.edgeLayouts.forEachIndexed { index, edgeLayout ->
            val link = model.edges.getOrNull(index) ?: return@forEachIndexed
            drawLink(link, edgeLayout, builder)
        }
        return builder.build()
    }

    /**
     * Draws one cluster and then its nested clusters. Fill and stroke come from the cluster style
     * (which restyleGroup has already merged with the kind scope), with palette defaults as the
     * fallback.
     */
    private fun drawGroup(
        cluster: Cluster,
        clusterBoxes: Map<NodeId, Rect>,
        list: MutableList<DrawCommand>,
        deploymentPalette: DeploymentPalette,
    ) {
        val bounds = clusterBoxes[cluster.id] ?: return
        val rawFill = cluster.style.fill
        val fill =
            if (rawFill != null) {
                Color(rawFill.argb)
            } else {
                colors.clusterFill
            }
        val rawStroke = cluster.style.stroke
        val stroke =
            if (rawStroke != null) {
                Color(rawStroke.argb)
            } else {
                colors.clusterStroke
            }
        val title = splitTitle(cluster)
        val kind = title.first
        val titleText = title.second
        // The scope is looked up with a lowercased kind, because splitTitle returns the kind
        // exactly as written in the label.
        val scope = deploymentPalette.scopes[kind.lowercase(Locale.ROOT)]

        // Clusters whose kind is "node" are drawn as a 3D box instead of the dashed tabbed frame;
        // only this branch uses drawNodeBox.
        if (kind.equals("node", true)) {
            drawNodeBox(
                bounds = bounds,
                text = titleText.ifBlank { cluster.id.value },
                fill = fill,
                stroke = stroke,
                strokeWidth = cluster.style.strokeWidth ?: 1.5f,
                textColor =
                    scope?.text?.let { Color(it.argb) }
                        ?: colors.clusterText,
                font = fontFor(scope, clusterFont),
                shadowing = scope?.shadowing ?: false,
                list = list,
            )
            // Children are drawn before the early return, so nested clusters inside a node box are
            // not lost.
            cluster.children.forEach { drawGroup(it, clusterBoxes, list, deploymentPalette) }
            return
        }

        // Non-node clusters are outlined with a dashed 7-on, 5-off pen at the cluster's stroke
        // width, defaulting to 1.5.
        val pen =
            StrokeStyle(
                cluster.style.strokeWidth ?: 1.5f,
                listOf(7f, 5f),
            )
        // The shadow is a copy of the frame offset 4 px right and down. It shares zIndex 0 with
        // the fill and is added first.
        if (scope?.shadowing == true) {
            list.add(
                DrawCommand.BoxElement(
                    rect = StyleParser.offsetRect(bounds, 4f, 4f),
                    color = shadowColor,
                    cornerRadius = 14f,
                    zIndex = 0,
                ),
            )
        }
        list.add(
            DrawCommand.BoxElement(
                rect = bounds,
                color = fill,
                cornerRadius = 14f,
                zIndex = 0,
            ),
        )
        list.add(
            DrawCommand.BorderOp(
                rect = bounds,
                style = pen,
                color = stroke,
                cornerRadius = 14f,
                zIndex = 1,
            ),
        )

        // The tab's right edge is at most 160 px from the cluster's left and moves in with narrow
        // clusters; a cluster under 36 px wide yields a tab whose right edge is left of its left.
        val tabWidth = minOf(160f, bounds.size.width - 24f)
        val tab =
            Rect(
                bounds.left + 12f,
                bounds.top + 10f,
                bounds.left + tabWidth,
                bounds.top + 34f,
            )
        list.add(
            DrawCommand.BoxElement(
                rect = tab,
                color = colors.clusterTabFill,
                cornerRadius = 12f,
                zIndex = 2,
            ),
        )
        list.add(
            DrawCommand.BorderOp(
                rect = tab,
                style = StrokeStyle(1f),
                color = stroke,
                cornerRadius = 12f,
                zIndex = 3,
            ),
        )
        // The tab caption puts the uppercased kind and the title, separated by two spaces, on one
        // line. For example, a "frame\nBackend" cluster reads "FRAME  Backend".
        val textKind = kind.uppercase(Locale.ROOT)
        list.add(
            DrawCommand.TextElement(
                text = textKind + "  " + titleText.ifBlank { cluster.id.value },
                position =
                    Point(
                        tab.left + 10f,
                        (tab.top + tab.bottom) / 2f,
                    ),
                font = fontFor(scope, clusterFont),
                color =
                    scope?.text?.let { Color(it.argb) }
                        ?: colors.clusterText,
                maxWidth = tab.size.width - 20f,
                align = TextAlign.START,
                baseline = TextBaseline.MIDDLE,
                zIndex = 4,
            ),
        )
        // Nested clusters are added after the parent's frame, tab and caption, so at equal zIndex
        // they come later in the list.
        cluster.children.forEach { drawGroup(it, clusterBoxes, list, deploymentPalette) }
    }

    /**
     * Draws a 3D box: a front rectangle lowered by the fold depth and narrowed by it on the right,
     * plus a top face and a right side face that join it to the full bounds. Example: bounds
     * (0,0)-(200,100) give body (0,10)-(190,100), a top face through
     * (0,10),(10,0),(200,0),(190,10) and a side face through (190,10),(200,0),(200,90),(190,100).
     */
    private fun drawNodeBox(
        bounds: Rect,
        text: String,
        fill: Color,
        stroke: Color,
        strokeWidth: Float,
        textColor: Color,
        font: Font,
        shadowing: Boolean,
        list: MutableList<DrawCommand>,
    ) {
        val fold = 10f
        val body = Rect(bounds.left, bounds.top + fold, bounds.right - fold, bounds.bottom)
        // The shadow follows only the front body, not the top or side faces.
        if (shadowing) {
            list.add(
                DrawCommand.BoxElement(
                    rect = StyleParser.offsetRect(body, 4f, 4f),
                    color = shadowColor,
                    cornerRadius = 6f,
                    zIndex = 0,
                ),
            )
        }
        val front =
            PathShape(
                listOf(
                    PathSegment.MoveTo(Point(body.left, body.top)),
                    PathSegment.LineTo(Point(body.left + fold, bounds.top)),
                    PathSegment.LineTo(Point(bounds.right, bounds.top)),
                    PathSegment.LineTo(Point(body.right, body.top)),
                    PathSegment.ClosePath,
                ),
            )
        val side =
            PathShape(
                listOf(
                    PathSegment.MoveTo(Point(body.right, body.top)),
                    PathSegment.LineTo(Point(bounds.right, bounds.top)),
                    PathSegment.LineTo(Point(bounds.right, bounds.bottom - fold)),
                    PathSegment.LineTo(Point(body.right, body.bottom)),
                    PathSegment.ClosePath,
                ),
            )
        // All three faces are added with the same fill at zIndex 0, and then all three outlines at
        // zIndex 1, so no fill is painted over an outline.
        list.add(DrawCommand.BoxElement(body, fill, 6f, 0))
        list.add(DrawCommand.ArrowElement(front, fill, 0))
        list.add(DrawCommand.ArrowElement(side, fill, 0))
        list.add(DrawCommand.BorderOp(body, StrokeStyle(strokeWidth), stroke, 6f, 1))
        list.add(DrawCommand.PathElement(front, StrokeStyle(strokeWidth), stroke, 1))
        list.add(DrawCommand.PathElement(side, StrokeStyle(strokeWidth), stroke, 1))
        // The title is anchored at the body's top-left corner, under the top face, and wraps 14 px
        // short of each side.
        list.add(
            DrawCommand.TextElement(
                text = text,
                position = Point(body.left + 14f, body.top + 12f),
                font = font,
                color = textColor,
                maxWidth = body.size.width - 28f,
                align = TextAlign.START,
                baseline = TextBaseline.TOP,
                zIndex = 4,
            ),
        )
    }

    /**
     * Chooses colours and a drawing routine for one laid-out node. Nodes with no box in the layout
     * are skipped.
     */
    private fun drawNode(
        node: Node,
        layout: LaidOutDiagram,
        list: MutableList<DrawCommand>,
        deploymentPalette: DeploymentPalette,
    ) {
        val bounds = layout.nodeBoxes[node.id] ?: return
        val kindDefaultFill: Color
        val kindDefaultStroke: Color
        val kindDefaultText: Color
        // Notes start from the note colours and every other kind starts from the node colours. An
        // explicit colour in the node style always wins over these defaults.
        when (node.attributes["plantuml.deployment.kind"]) {
            "note" -> {
                kindDefaultFill = colors.noteFill
                kindDefaultStroke = colors.noteStroke
                kindDefaultText = colors.noteText
            }
            else -> {
                kindDefaultFill = colors.nodeFill
                kindDefaultStroke = colors.nodeStroke
                kindDefaultText = colors.nodeText
            }
        }
        val kind = node.attributes["plantuml.deployment.kind"]
        val rawFill = node.style.fill
        val fill =
            if (rawFill != null) {
                Color(rawFill.argb)
            } else {
                kindDefaultFill
            }
        val rawStroke = node.style.stroke
        val stroke =
            if (rawStroke != null) {
                Color(rawStroke.argb)
            } else {
                kindDefaultStroke
            }
        val rawTextColor = node.style.textColor
        val textColor =
            if (rawTextColor != null) {
                Color(rawTextColor.argb)
            } else {
                kindDefaultText
            }
        val strokePen =
            StrokeStyle(
                node.style.strokeWidth ?: 1.5f,
            )
        val scope = deploymentPalette.scopes[kind]
        val font = fontFor(scope, nodeFont)

        // Actors and notes use their own routines and return early. They skip the generic shadow,
        // the shape dispatch and the centred label below, and they pick their own colours from the
        // node style.
        if (kind == "actor") {
            drawActor(
                node = node,
                bounds = bounds,
                list = list,
                shadowing = scope?.shadowing ?: false,
                font = font,
            )
            return
        }

        if (kind == "note") {
            drawNote(
                node = node,
                bounds = bounds,
                list = list,
                shadowing = scope?.shadowing ?: false,
                font = font,
            )
            return
        }

        // The generic shadow is at zIndex 3, one below the shape fills at 4, so the shape covers
        // it where they overlap.
        if (scope?.shadowing == true) {
            list.add(
                DrawCommand.BoxElement(
                    rect = StyleParser.offsetRect(bounds, 4f, 4f),
                    color = shadowColor,
                    cornerRadius = 10f,
                    zIndex = 3,
                ),
            )
        }
        // The outline is chosen by node.shape, not by the deployment kind. Any shape not listed
        // here becomes a rounded rectangle.
        when (node.shape) {
            NodeShape.Folder ->
                drawPackage(
                    bounds = bounds,
                    fill = fill,
                    stroke = stroke,
                    strokePen = strokePen,
                    list = list,
                )
            NodeShape.Cylinder ->
                drawCylinder(
                    bounds = bounds,
                    fill = fill,
                    stroke = stroke,
                    strokePen = strokePen,
                    list = list,
                )
            NodeShape.Document -> {
                drawFold(
                    bounds = bounds,
                    fill = fill,
                    stroke = stroke,
                    strokePen = strokePen,
                    list = list,
                )
            }

            NodeShape.Cloud ->
                drawCloud(
                    bounds = bounds,
                    fill = fill,
                    stroke = stroke,
                    strokePen = strokePen,
                    list = list,
                )

            else -> {
                list.add(
                    DrawCommand.BoxElement(
                        rect = bounds,
                        color = fill,
                        cornerRadius = 10f,
                        zIndex = 4,
                    ),
                )
                list.add(
                    DrawCommand.BorderOp(
                        rect = bounds,
                        style = strokePen,
                        color = stroke,
                        cornerRadius = 10f,
                        zIndex = 5,
                    ),
                )
            }
        }
        // The label is centred on the box at zIndex 7, above every shape layer. It wraps 9 px
        // inside each side.
        list.add(
            DrawCommand.TextElement(
                text = labelTextOf(node),
                position =
                    Point(
                        (bounds.left + bounds.right) / 2f,
                        (bounds.top + bounds.bottom) / 2f,
                    ),
                font = font,
                color = textColor,
                maxWidth = bounds.size.width - 18f,
                align = TextAlign.CENTER,
                baseline = TextBaseline.MIDDLE,
                zIndex = 7,
            ),
        )
    }

    /**
     * Draws a stick figure with its label underneath. The head is a 22 px square outlined with a
     * corner radius equal to its half-width, which draws a circle. Example: bounds top 0 and
     * bottom 92 give a head from y 8 to 30, a torso from 30 to 60, arms at y 42, feet at y 64 and
     * the label's bottom at y 82. No fill colour is used.
     */
    private fun drawActor(
        node: Node,
        bounds: Rect,
        list: MutableList<DrawCommand>,
        shadowing: Boolean,
        font: Font,
    ) {
        val rawStroke = node.style.stroke
        val stroke =
            if (rawStroke != null) {
                Color(rawStroke.argb)
            } else {
                colors.nodeStroke
            }
        val rawTextColor = node.style.textColor
        val textColor =
            if (rawTextColor != null) {
                Color(rawTextColor.argb)
            } else {
                colors.nodeText
            }
        val strokePen =
            StrokeStyle(
                node.style.strokeWidth ?: 1.5f,
            )
        val centerX = (bounds.left + bounds.right) / 2f
        val headY = bounds.top + 8f
        val radius = 11f
        val head =
            Rect(
                centerX - radius,
                headY,
                centerX + radius,
                headY + radius * 2f,
            )
        // The shadow head and figure use the same pen as the real figure, drawn in the shadow
        // colour at zIndex 4, one below the figure at 5.
        if (shadowing) {
            list.add(
                DrawCommand.BorderOp(
                    rect = StyleParser.offsetRect(head, 4f, 4f),
                    style = strokePen,
                    color = shadowColor,
                    cornerRadius = radius,
                    zIndex = 4,
                ),
            )
            // Stick figure repeated with the shadow offset
            val shadowFigure =
                PathShape(
                    listOf(
                        PathSegment.MoveTo(StyleParser.offsetPoint(Point(centerX, bodyTopOf(head)), 4f, 4f)),
                        PathSegment.LineTo(
                            StyleParser.offsetPoint(Point(centerX, bodyTopOf(head) + 30f), 4f, 4f),
                        ),
                        PathSegment.MoveTo(
                            StyleParser.offsetPoint(Point(centerX - 16f, bodyTopOf(head) + 12f), 4f, 4f),
                        ),
                        PathSegment.LineTo(
                            StyleParser.offsetPoint(Point(centerX + 16f, bodyTopOf(head) + 12f), 4f, 4f),
                        ),
                        PathSegment.MoveTo(
                            StyleParser.offsetPoint(Point(centerX, bodyTopOf(head) + 30f), 4f, 4f),
                        ),
                        PathSegment.LineTo(
                            StyleParser.offsetPoint(Point(centerX - 14f, bounds.bottom - 28f), 4f, 4f),
                        ),
                        PathSegment.MoveTo(
                            StyleParser.offsetPoint(Point(centerX, bodyTopOf(head) + 30f), 4f, 4f),
                        ),
                        PathSegment.LineTo(
                            StyleParser.offsetPoint(Point(centerX + 14f, bounds.bottom - 28f), 4f, 4f),
                        ),
                    ),
                )
            list.add(DrawCommand.PathElement(shadowFigure, strokePen, shadowColor, zIndex = 4))
        }
        list.add(
            DrawCommand.BorderOp(
                rect = head,
                style = strokePen,
                color = stroke,
                cornerRadius = radius,
                zIndex = 5,
            ),
        )
        // The torso starts where the head ends, because bodyTopOf returns the head rectangle's
        // bottom edge.
        val bodyTop = bodyTopOf(head)
        // The feet are fixed 28 px above the box bottom, so a taller box stretches the legs rather
        // than moving the label.
        val legY = bounds.bottom - 28f
        val armY = bodyTop + 12f
        val figure =
            PathShape(
                listOf(
                    PathSegment.MoveTo(Point(centerX, bodyTop)),
                    PathSegment.LineTo(Point(centerX, bodyTop + 30f)),
                    PathSegment.MoveTo(Point(centerX - 16f, armY)),
                    PathSegment.LineTo(Point(centerX + 16f, armY)),
                    PathSegment.MoveTo(Point(centerX, bodyTop + 30f)),
                    PathSegment.LineTo(Point(centerX - 14f, legY)),
                    PathSegment.MoveTo(Point(centerX, bodyTop + 30f)),
                    PathSegment.LineTo(Point(centerX + 14f, legY)),
                ),
            )
        list.add(DrawCommand.PathElement(figure, strokePen, stroke, zIndex = 5))
        // The label is anchored by its bottom edge 10 px above the box bottom, under the feet, and
        // may be as wide as the box minus 12 px.
        list.add(
            DrawCommand.TextElement(
                text = labelTextOf(node),
                position = Point(centerX, bounds.bottom - 10f),
                font = font,
                color = textColor,
                maxWidth = bounds.size.width - 12f,
                align = TextAlign.CENTER,
                baseline = TextBaseline.BOTTOM,
                zIndex = 6,
            ),
        )
    }

    /**
     * Draws a folder: a rounded box with a small tab on its top-left edge. The tab is added after
     * the box outline at the same zIndex 5, and its own outline is at 6.
     */
    private fun drawPackage(
        bounds: Rect,
        fill: Color,
        stroke: Color,
        strokePen: StrokeStyle,
        list: MutableList<DrawCommand>,
    ) {
        list.add(
            DrawCommand.BoxElement(
                rect = bounds,
                color = fill,
                cornerRadius = 10f,
                zIndex = 4,
            ),
        )
        list.add(
            DrawCommand.BorderOp(
                rect = bounds,
                style = strokePen,
                color = stroke,
                cornerRadius = 10f,
                zIndex = 5,
            ),
        )
        // The tab sticks 8 px above the box, and its right edge is at least 46 px, otherwise about
        // a third of the box width, from the box's left: a 200 px box gives a tab ending 68 px in.
        val tab =
            Rect(
                bounds.left + 10f,
                bounds.top - 8f,
                bounds.left + maxOf(46f, bounds.size.width * 0.34f),
                bounds.top + 10f,
            )
        list.add(
            DrawCommand.BoxElement(
                rect = tab,
                color = fill,
                cornerRadius = 6f,
                zIndex = 5,
            ),
        )
        list.add(
            DrawCommand.BorderOp(
                rect = tab,
                style = StrokeStyle(1.2f),
                color = stroke,
                cornerRadius = 6f,
                zIndex = 6,
            ),
        )
    }

    /**
     * Draws a rounded rectangle with a dog-ear marker: an L-shaped line that runs from 14 px left
     * of the top-right corner down 14 px and across to the right edge. It is used for
     * Document-shaped nodes and for notes.
     */
    private fun drawFold(
        bounds: Rect,
        fill: Color,
        stroke: Color,
        strokePen: StrokeStyle,
        list: MutableList<DrawCommand>,
    ) {
        list.add(
            DrawCommand.BoxElement(
                rect = bounds,
                color = fill,
                cornerRadius = 8f,
                zIndex = 4,
            ),
        )
        list.add(
            DrawCommand.BorderOp(
                rect = bounds,
                style = strokePen,
                color = stroke,
                cornerRadius = 8f,
                zIndex = 5,
            ),
        )
        val fold = 14f
        val line =
            PathShape(
                listOf(
                    PathSegment.MoveTo(Point(bounds.right - fold, bounds.top)),
                    PathSegment.LineTo(
                        Point(bounds.right - fold, bounds.top + fold),
                    ),
                    PathSegment.LineTo(Point(bounds.right, bounds.top + fold)),
                ),
            )
        list.add(DrawCommand.PathElement(line, StrokeStyle(1.2f), stroke, zIndex = 6))
    }

    /**
     * Draws a database as a rounded box plus one curved line near the top that hints at a cylinder
     * lid. The line starts and ends 10 px below the top, 12 px in from each side, and bows upward
     * through control points on the top edge.
     */
    private fun drawCylinder(
        bounds: Rect,
        fill: Color,
        stroke: Color,
        strokePen: StrokeStyle,
        list: MutableList<DrawCommand>,
    ) {
        list.add(
            DrawCommand.BoxElement(
                rect = bounds,
                color = fill,
                cornerRadius = 10f,
                zIndex = 4,
            ),
        )
        list.add(
            DrawCommand.BorderOp(
                rect = bounds,
                style = strokePen,
                color = stroke,
                cornerRadius = 10f,
                zIndex = 5,
            ),
        )
        val line =
            PathShape(
                listOf(
                    PathSegment.MoveTo(Point(bounds.left + 12f, bounds.top + 10f)),
                    PathSegment.CubicTo(
                        Point(bounds.left + 30f, bounds.top),
                        Point(bounds.right - 30f, bounds.top),
                        Point(bounds.right - 12f, bounds.top + 10f),
                    ),
                ),
            )
        list.add(DrawCommand.PathElement(line, StrokeStyle(1f), stroke, zIndex = 6))
    }

    /**
     * Draws a cloud as one closed path of five cubic curves. The path starts and ends at 18% in
     * from the left and 18% up from the bottom. Every coordinate is a fraction of the box size, so
     * the shape scales with the box. Some control points lie up to 4% outside the bounds, so lobes
     * can bulge a little past the box.
     */
    private fun drawCloud(
        bounds: Rect,
        fill: Color,
        stroke: Color,
        strokePen: StrokeStyle,
        list: MutableList<DrawCommand>,
    ) {
        val x0 = bounds.left
        val y0 = bounds.top
        val x1 = bounds.right
        val y1 = bounds.bottom
        val width = bounds.size.width
        val height = bounds.size.height
        val path =
            PathShape(
                listOf(
                    PathSegment.MoveTo(Point(x0 + width * 0.18f, y1 - height * 0.18f)),
                    PathSegment.CubicTo(
                        Point(x0 - width * 0.02f, y1 - height * 0.26f),
                        Point(x0 + width * 0.02f, y0 + height * 0.38f),
                        Point(x0 + width * 0.20f, y0 + height * 0.38f),
                    ),
                    PathSegment.CubicTo(
                        Point(x0 + width * 0.20f, y0 + height * 0.08f),
                        Point(x0 + width * 0.42f, y0 + height * 0.02f),
                        Point(x0 + width * 0.54f, y0 + height * 0.20f),
                    ),
                    PathSegment.CubicTo(
                        Point(x0 + width * 0.64f, y0 - height * 0.02f),
                        Point(x1 - width * 0.10f, y0 + height * 0.06f),
                        Point(x1 - width * 0.12f, y0 + height * 0.32f),
                    ),
                    PathSegment.CubicTo(
                        Point(x1 + width * 0.02f, y0 + height * 0.36f),
                        Point(x1 + width * 0.02f, y1 - height * 0.12f),
                        Point(x1 - width * 0.12f, y1 - height * 0.12f),
                    ),
                    PathSegment.CubicTo(
                        Point(x1 - width * 0.18f, y1 + height * 0.04f),
                        Point(x0 + width * 0.34f, y1 + height * 0.04f),
                        Point(x0 + width * 0.18f, y1 - height * 0.18f),
                    ),
                    PathSegment.ClosePath,
                ),
            )
        // The closed path is added once with the fill at zIndex 4, then stroked at 5 so the
        // outline sits on top.
        list.add(DrawCommand.ArrowElement(path, fill, 4))
        list.add(DrawCommand.PathElement(path, strokePen, stroke, zIndex = 5))
    }

    /** Boxes the clusters around their laid-out members, then places the notes. */
    private fun layoutClusters(
        model: DiagramModel,
        layout: LaidOutDiagram,
    ): LaidOutDiagram {
        // Clusters are fitted around node boxes from the graph layout, before placeNotes moves any
        // note. A moved note therefore does not resize the cluster that contains it.
        val groupBoxes = LinkedHashMap<NodeId, Rect>()
        model.clusters.forEach { group ->
            layoutGroup(group, layout.nodeBoxes, groupBoxes, palette)
        }
        // The graph layout routes only the edges between nodes. Every model edge gets its own
        // layout here, one to a container ending on the container's box, so buildShapes can pair
        // edge layouts with model edges by index.
        val routes = layout.edgeLayouts.toMutableList()
        // When a cluster and a node share an id, the node's box wins, because the right-hand map
        // takes precedence in a Kotlin map plus.
        val boxes = groupBoxes + layout.nodeBoxes
        val edgeLayouts =
            model.edges.map { link ->
                val index = routes.indexOfFirst { it.from == link.from && it.to == link.to }
                if (index >= 0) routes.removeAt(index) else boxRoute(link, boxes)
            }
        return placeNotes(
            model,
            layout.copy(
                clusterBoxes = groupBoxes,
                edgeLayouts = edgeLayouts,
                bounds = boundsOf(layout.nodeBoxes.values + groupBoxes.values),
            ),
        )
    }

    /** A straight route between the borders of two boxes; no points when a box is missing. */
    private fun boxRoute(
        link: Edge,
        boxes: Map<NodeId, Rect>,
    ): EdgeLayout {
        val from = boxes[link.from]
        val to = boxes[link.to]
        // When either endpoint has no box, the layout gets no points, and drawLink draws nothing
        // for it.
        val points = if (from == null || to == null) emptyList() else listOf(clip(from, centreOf(to)), clip(to, centreOf(from)))
        return EdgeLayout(link.from, link.to, points, RouteKind.Polyline)
    }

    private fun centreOf(box: Rect): Point = Point((box.left + box.right) / 2f, (box.top + box.bottom) / 2f)

    /** Where the line from the box's centre towards [toward] leaves the box. */
    private fun clip(
        box: Rect,
        toward: Point,
    ): Point {
        val centre = centreOf(box)
        val dx = toward.x - centre.x
        val dy = toward.y - centre.y
        val scale =
            minOf(
                if (dx == 0f) 1f else box.size.width / 2f / kotlin.math.abs(dx),
                if (dy == 0f) 1f else box.size.height / 2f / kotlin.math.abs(dy),
                1f,
            )
        return Point(centre.x + dx * scale, centre.y + dy * scale)
    }

    /**
     * Moves each note that names a target next to that target's box. It also redraws the edge from
     * the note to its target as a short straight line between the sides that face each other.
     */
    private fun placeNotes(
        model: DiagramModel,
        layout: LaidOutDiagram,
    ): LaidOutDiagram {
        // Only notes with a target attribute move; free-standing notes keep their graph-layout
        // position.
        val noteNodes =
            model.nodes.filter {
                it.attributes["plantuml.deployment.kind"] == "note" &&
                    it.attributes.containsKey("plantuml.deployment.note.target")
            }
        if (noteNodes.isEmpty()) return layout

        // A copy is updated so the incoming layout stays unchanged. A note that targets another
        // note sees that note's new position if the target was processed earlier in node order.
        val nodeBoxes = LinkedHashMap(layout.nodeBoxes)
        val edgeLayouts = layout.edgeLayouts.toMutableList()
        noteNodes.forEach { note ->
            val targetRaw = note.attributes["plantuml.deployment.note.target"] ?: return@forEach
            val targetId = NodeId(targetRaw)
            // A missing placement becomes an empty string, which notePlacement and noteRoute treat
            // as "right".
            val placement = note.attributes["plantuml.deployment.note.placement"].orEmpty()
            val target = nodeBoxes[targetId] ?: return@forEach
            val currentNote = nodeBoxes[note.id] ?: return@forEach
            val placedNote =
                notePlacement(
                    size = currentNote.size,
                    target = target,
                    placement = placement,
                )
            nodeBoxes[note.id] = placedNote
            // Only the first edge from this note to its target is rerouted. Its index in
            // model.edges is also its index in edgeLayouts, because of the pairing set up in
            // layoutClusters.
            val linkIndex =
                model.edges.indexOfFirst { link ->
                    link.from == note.id && link.to == targetId
                }
            if (linkIndex >= 0) {
                val generated =
                    EdgeLayout(
                        note.id,
                        targetId,
                        noteRoute(placedNote, target, placement),
                        RouteKind.Polyline,
                    )
                if (linkIndex < edgeLayouts.size) edgeLayouts[linkIndex] = generated else edgeLayouts.add(generated)
            }
        }
        return layout.copy(
            nodeBoxes = nodeBoxes,
            edgeLayouts = edgeLayouts,
            bounds = boundsOf(nodeBoxes.values + layout.clusterBoxes.values),
        )
    }

    /**
     * Puts the note 18 px from the target on the chosen side, centred along that side. Unknown
     * values place it on the right. Example: target (100,100)-(200,160) and an 80×40 note give a
     * top-left of (218,110).
     */
    private fun notePlacement(
        size: Size,
        target: Rect,
        placement: String,
    ): Rect {
        val gap = 18f
        return when (placement.lowercase(Locale.ROOT)) {
            "left" ->
                Rect(
                    Point(
                        target.left - size.width - gap,
                        target.top + (target.size.height - size.height) / 2f,
                    ),
                    size,
                )
            "bottom" ->
                Rect(
                    Point(
                        target.left + (target.size.width - size.width) / 2f,
                        target.bottom + gap,
                    ),
                    size,
                )
            "top" ->
                Rect(
                    Point(
                        target.left + (target.size.width - size.width) / 2f,
                        target.top - size.height - gap,
                    ),
                    size,
                )
            else ->
                Rect(
                    Point(
                        target.right + gap,
                        target.top + (target.size.height - size.height) / 2f,
                    ),
                    size,
                )
        }
    }

    /**
     * Connects the midpoints of the sides that face each other, matching notePlacement. A note
     * placed on the right runs from the note's left midpoint to the target's right midpoint.
     */
    private fun noteRoute(
        note: Rect,
        target: Rect,
        placement: String,
    ): List<Point> =
        when (placement.lowercase(Locale.ROOT)) {
            "left" ->
                listOf(
                    Point(note.right, (note.top + note.bottom) / 2f),
                    Point(target.left, (target.top + target.bottom) / 2f),
                )
            "bottom" ->
                listOf(
                    Point((note.left + note.right) / 2f, note.top),
                    Point((target.left + target.right) / 2f, target.bottom),
                )
            "top" ->
                listOf(
                    Point((note.left + note.right) / 2f, note.bottom),
                    Point((target.left + target.right) / 2f, target.top),
                )
            else ->
                listOf(
                    Point(note.left, (note.top + note.bottom) / 2f),
                    Point(target.right, (target.top + target.bottom) / 2f),
                )
        }

    /**
     * Draws one edge as a path, then its arrowheads, then an optional label. Routes with fewer
     * than two points draw nothing, and this also avoids the index reads further down.
     */
    private fun drawLink(
        link: Edge,
        edgeLayout: EdgeLayout,
        list: MutableList<DrawCommand>,
    ) {
        val points = edgeLayout.points
        if (points.size < 2) return
        val path = mutableListOf<PathSegment>()
        path += PathSegment.MoveTo(points[0])
        when (edgeLayout.kind) {
            // After the start point, points are taken three at a time as cubic control points. Any
            // one or two points left over are replaced by one straight line to the last point. Six
            // points, for example, give a cubic over points 1 to 3 and then a line to point 5.
            RouteKind.Spline -> {
                var index = 1
                while (index + 2 < points.size) {
                    path +=
                        PathSegment.CubicTo(
                            points[index],
                            points[index + 1],
                            points[index + 2],
                        )
                    index += 3
                }
                if (index < points.size) {
                    path += PathSegment.LineTo(points.last())
                }
            }
            else -> {
                for (index in 1 until points.size) {
                    path += PathSegment.LineTo(points[index])
                }
            }
        }
        // restyle has already put the palette's edge or note colour into link.style.stroke, so the
        // fallback is used only when neither the source nor the palette set one.
        val rawColor = link.style.stroke
        val color =
            if (rawColor != null) {
                Color(rawColor.argb)
            } else {
                colors.edge
            }
        list.add(
            DrawCommand.PathElement(
                path = PathShape(path),
                style =
                    StrokeStyle(
                        link.style.width ?: 1.5f,
                        link.style.dash,
                    ),
                color = color,
                zIndex = 2,
            ),
        )
        // Arrowheads use only the first two or last two points. The head direction follows the
        // final segment, not the curve's tangent.
        val beforeLast = points[points.size - 2]
        val last = points.last()
        val second = points[1]
        val first = points[0]
        when (link.arrow) {
            ArrowKind.NONE -> Unit
            ArrowKind.START -> {
                list.add(
                    arrowHead(
                        tail = second,
                        head = first,
                        color = color,
                    ),
                )
            }
            ArrowKind.END -> {
                list.add(
                    arrowHead(
                        tail = beforeLast,
                        head = last,
                        color = color,
                    ),
                )
            }
            ArrowKind.BOTH -> {
                list.add(
                    arrowHead(
                        tail = beforeLast,
                        head = last,
                        color = color,
                    ),
                )
                list.add(
                    arrowHead(
                        tail = second,
                        head = first,
                        color = color,
                    ),
                )
            }
        }
        // Only plain text labels are drawn on edges; any other label type is treated as empty.
        val label = (link.label as? NodeLabel.TextLabel)?.text().orEmpty()
        if (label.isEmpty()) return
        // The label sits at the middle of the route's middle segment, 4 px above it.
        val mid =
            Point(
                (points[(points.size - 1) / 2].x + points[points.size / 2].x) / 2f,
                (points[(points.size - 1) / 2].y + points[points.size / 2].y) / 2f,
            )
        list.add(
            DrawCommand.TextElement(
                text = label,
                position = Point(mid.x, mid.y - 4f),
                font = edgeLabelFont,
                color = colors.edgeLabelText,
                align = TextAlign.CENTER,
                baseline = TextBaseline.BOTTOM,
                zIndex = 5,
            ),
        )
    }

    /**
     * Draws a note as a dog-eared box with its text anchored at the top-left, unlike the centred
     * labels of other nodes. The default stroke is 1.25 instead of the 1.5 used for nodes.
     */
    private fun drawNote(
        node: Node,
        bounds: Rect,
        list: MutableList<DrawCommand>,
        shadowing: Boolean,
        font: Font,
    ) {
        val rawFill = node.style.fill
        val fill =
            if (rawFill != null) {
                Color(rawFill.argb)
            } else {
                colors.noteFill
            }
        val rawStroke = node.style.stroke
        val stroke =
            if (rawStroke != null) {
                Color(rawStroke.argb)
            } else {
                colors.noteStroke
            }
        val rawTextColor = node.style.textColor
        val textColor =
            if (rawTextColor != null) {
                Color(rawTextColor.argb)
            } else {
                colors.noteText
            }
        // The shadow is at zIndex 3, under drawFold's fill at 4.
        if (shadowing) {
            list.add(
                DrawCommand.BoxElement(
                    rect = StyleParser.offsetRect(bounds, 4f, 4f),
                    color = shadowColor,
                    cornerRadius = 8f,
                    zIndex = 3,
                ),
            )
        }
        drawFold(
            bounds = bounds,
            fill = fill,
            stroke = stroke,
            strokePen = StrokeStyle(node.style.strokeWidth ?: 1.25f),
            list = list,
        )
        list.add(
            DrawCommand.TextElement(
                text = labelTextOf(node),
                position = Point(bounds.left + 12f, bounds.top + 10f),
                font = font,
                color = textColor,
                maxWidth = bounds.size.width - 24f,
                align = TextAlign.START,
                baseline = TextBaseline.TOP,
                zIndex = 7,
            ),
        )
    }

    /**
     * Returns the bottom of the given rectangle. drawActor passes the head rectangle, so this is
     * where the torso begins.
     */
    private fun bodyTopOf(bounds: Rect): Float = bounds.bottom

    /**
     * Builds an open chevron at the head end. It steps 8 px back along the unit direction, then 4
     * px to each side along the perpendicular. Example: tail (0,0) and head (10,0) give a base at
     * (2,0) and wing points (2,4) and (2,-4).
     */
    private fun arrowHead(
        tail: Point,
        head: Point,
        color: Color,
    ): DrawCommand {
        val dx = head.x - tail.x
        val dy = head.y - tail.y
        val len = kotlin.math.sqrt(dx * dx + dy * dy)
        // This threshold stops the division below from running on coincident points.
        if (len > 0.0001f) {
            val ux = dx / len
            val uy = dy / len
            val arrowSize = 8f
            val baseX = head.x - ux * arrowSize
            val baseY = head.y - uy * arrowSize
            val px = -uy
            val py = ux
            val arrowA =
                Point(
                    baseX + px * arrowSize * 0.5f,
                    baseY + py * arrowSize * 0.5f,
                )
            val arrowB =
                Point(
                    baseX - px * arrowSize * 0.5f,
                    baseY - py * arrowSize * 0.5f,
                )
            return DrawCommand.PathElement(
                path =
                    PathShape(
                        listOf(
                            PathSegment.MoveTo(arrowA),
                            PathSegment.LineTo(head),
                            PathSegment.LineTo(arrowB),
                        ),
                    ),
                style = StrokeStyle(1.5f),
                color = color,
                zIndex = 4,
            )
        }
        // Zero-length segment: no direction for a head, draw a degenerate path instead.
        return DrawCommand.PathElement(
            path =
                PathShape(
                    listOf(
                        PathSegment.MoveTo(head),
                        PathSegment.LineTo(head),
                    ),
                ),
            style = StrokeStyle(1f),
            color = color,
            zIndex = 4,
        )
    }

    /**
     * Every label variant falls back to the node id when its text is empty, so a node is never
     * drawn without a label.
     */
    private fun labelTextOf(node: Node): String =
        when (val text = node.label) {
            is NodeLabel.TextLabel ->
                text.text().takeIf {
                    it.isNotEmpty()
                } ?: node.id.value
            is NodeLabel.PieTitleNone ->
                text.text().takeIf {
                    it.isNotEmpty()
                } ?: node.id.value
            is NodeLabel.PieTitleRef ->
                text.text().takeIf {
                    it.isNotEmpty()
                } ?: node.id.value
        }

    /** Splits a cluster label of the form "kind\ntitle"; anything else is treated as a node. */
    private fun splitTitle(cluster: Cluster): Pair<String, String> {
        // Example: "frame\nBackend" gives ("frame", "Backend"). "Backend" gives ("node",
        // "Backend"). A non-text label gives ("node", the cluster id). The kind keeps its original
        // case, and callers lowercase it themselves.
        val raw = (cluster.label as? NodeLabel.TextLabel)?.text()
        if (raw != null) {
            val parts = raw.split('\n', limit = 2)
            if (parts.size == 2) {
                return parts[0] to parts[1]
            }
            return "node" to raw
        }
        return "node" to cluster.id.value
    }

    /**
     * With no scope, both overrides are null. The font size goes to StyleParser as text, or null
     * when unset.
     */
    private fun fontFor(
        scope: ScopePalette?,
        base: Font,
    ): Font {
        val fontName = scope?.fontName
        val fontSize = scope?.fontSize
        return StyleParser.withFontSize(base, fontName, fontSize?.toString())
    }

    /**
     * Scope values win over the node's own style field by field, so a source-level kind style
     * overrides a per-element colour. Nodes whose kind is not one of the kinds in buildPalette, or
     * that have no kind, are returned unchanged.
     */
    private fun restyle(
        model: DiagramModel,
        deploymentPalette: DeploymentPalette,
    ): DiagramModel {
        val nodes =
            model.nodes.map { node ->
                val kind = node.attributes["plantuml.deployment.kind"]
                // The kind is not lowercased here, so only exact lowercase kind attributes pick up
                // a scope.
                val scope = deploymentPalette.scopes[kind] ?: return@map node
                node.copy(
                    style =
                        node.style.copy(
                            fill = scope.fill ?: node.style.fill,
                            stroke = scope.stroke ?: node.style.stroke,
                            strokeWidth = scope.lineThickness ?: node.style.strokeWidth,
                            textColor = scope.text ?: node.style.textColor,
                        ),
                )
            }
        val links =
            model.edges.map { link ->
                link.copy(
                    style =
                        link.style.copy(
                            stroke =
                                if (link.from.value.contains("__note_")) {
                                    deploymentPalette.scopes["note"]?.stroke ?: link.style.stroke
                                } else {
                                    deploymentPalette.edgeColor ?: link.style.stroke
                                },
                        ),
                )
            }
        val clusters = model.clusters.map { group -> restyleGroup(group, deploymentPalette) }
        return model.copy(nodes = nodes, edges = links, clusters = clusters)
    }

    /**
     * Applies the cluster's kind scope recursively to it and all of its nested clusters.
     */
    private fun restyleGroup(
        cluster: Cluster,
        deploymentPalette: DeploymentPalette,
    ): Cluster {
        val kind = splitTitle(cluster).first.lowercase(Locale.ROOT)
        val scope = deploymentPalette.scopes[kind]
        // The cluster style is rebuilt from the three fields below, so any other NodeStyle field
        // is reset to its default.
        return cluster.copy(
            style =
                NodeStyle(
                    fill = scope?.fill ?: cluster.style.fill,
                    stroke = scope?.stroke ?: cluster.style.stroke,
                    strokeWidth = scope?.lineThickness ?: cluster.style.strokeWidth,
                ),
            children = cluster.children.map { child -> restyleGroup(child, deploymentPalette) },
        )
    }

    /**
     * Builds a ScopePalette for each of the ten listed kinds, even when no style key for that kind
     * is present. As a result, scopes[kind] is never null for these kinds, though all of its
     * fields may be. Colour keys follow "plantuml.deployment.style.<kind>.<field>". Font, line and
     * shadow keys come from StyleResolver.
     */
    private fun buildPalette(model: DiagramModel): DeploymentPalette {
        val source = model.config.attributes

        val scopes =
            listOf(
                "actor",
                "artifact",
                "database",
                "storage",
                "queue",
                "note",
                "package",
                "frame",
                "cloud",
                "node",
            ).associateWith { scope ->
                ScopePalette(
                    fill = source.colorFrom("plantuml.deployment.style.$scope.fill"),
                    stroke = source.colorFrom("plantuml.deployment.style.$scope.stroke"),
                    text = source.colorFrom("plantuml.deployment.style.$scope.text"),
                    fontSize = source.floatFrom(StyleResolver.fontSizeKey(scope, "deployment")),
                    fontName = source.stringFrom(StyleResolver.fontNameKey(scope, "deployment")),
                    lineThickness = source.floatFrom(StyleResolver.lineThicknessKey(scope, "deployment")),
                    shadowing = source.boolFrom(StyleResolver.shadowingKey(scope, "deployment")),
                )
            }

        return DeploymentPalette(
            scopes = scopes,
            edgeColor = source.colorFrom("plantuml.deployment.style.edge.color"),
        )
    }

    /**
     * Per-kind styles keyed by lowercase kind name, plus an optional colour for ordinary edges.
     */
    private data class DeploymentPalette(
        val scopes: Map<String, ScopePalette>,
        val edgeColor: Rgb?,
    )

    /**
     * Each field is null when the source did not set it. Callers then keep the element's existing
     * value or the renderer default.
     */
    private data class ScopePalette(
        val fill: Rgb?,
        val stroke: Rgb?,
        val text: Rgb?,
        val fontSize: Float?,
        val fontName: String?,
        val lineThickness: Float?,
        val shadowing: Boolean?,
    )
}

/**
 * Null when the key is absent; otherwise the value is parsed by StyleParser and its argb is
 * wrapped in an Rgb.
 */
private fun Map<String, String>.colorFrom(key: String): Rgb? =
    this[key]
        ?.let(StyleParser::parseColor)
        ?.let { Rgb(it.argb) }

/**
 * The raw value may be null and is passed straight through to the parser.
 */
private fun Map<String, String>.floatFrom(key: String): Float? = StyleParser.parseFloat(this[key])

/**
 * Passes the raw value, or null when the key is absent, to StyleParser.parseBoolean.
 */
private fun Map<String, String>.boolFrom(key: String): Boolean? = StyleParser.parseBoolean(this[key])

/**
 * Passes the raw value, or null when the key is absent, to StyleParser.parseText; the result sets
 * the font name in fontFor.
 */
private fun Map<String, String>.stringFrom(key: String): String? = StyleParser.parseText(this[key])
