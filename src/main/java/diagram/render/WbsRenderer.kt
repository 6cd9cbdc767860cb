/*
 * Renders a tree diagram: TreeBuilder supplies snapshots and diagnostics, TreeLayout places the
 * nodes, and render turns the laid-out tree into draw entities through a builder. LayoutEngine
 * wires these steps together, and createLayout only forwards to it. Per-node styling comes from
 * string attributes in the tree's metadata, which are parsed into a StyleCache that is rebuilt
 * only when that metadata changes. The layout's font lambda and render both read that cache, so
 * labels are measured in the font they are later drawn with. render adds every elbow connector to
 * the builder first, then every node box and label.
 */
package diagram.render

import app.api.DiagramSnapshot
import app.palette.PaletteFactory
import app.textcache.DrawEntity
import diagram.parser.TreeBuilder
import app.diagram.keys.DiagramRegistry.DiagramBuilder
import draw.Color
import draw.Font
import ir.NodeId
import ir.NodeLabel
import ir.TreeIR
import ir.TreeNode
import layout.LaidOutDiagram
import config.RenderConfig
import text.TextMeasurer
import treelayout.TreeConfig
import treelayout.TreeLayout

/** Work Breakdown Structure renderer: builds a rooted tree of elbow-connected nodes (placement via tree layout). */
class WbsRenderer(
    private val textMeasurer: TextMeasurer,
    config: RenderConfig,
) : StructElementFactory {
    /**
     * Maps the config's text-button palette onto the root and child fills and strokes, the text
     * colour and the edge colour; each is used only when a node has no style override.
     */
    private val palette = with(PaletteFactory.buildTextButton(config)) {
        NodePalette(
            defaultNodeFill = nodeFill,
            defaultNodeStroke = nodeStroke,
            rootFill = rootFill,
            rootStroke = rootStroke,
            textColor = nodeText,
            edgeColor = edge
        )
    }
    /**
     * Root boxes get rounder corners and a thicker border than child boxes; childStrokeWidth is
     * also the default connector width in addConnectors.
     */
    private val chrome = NodeChrome(
        rootCornerRadius = 10f,
        childCornerRadius = 4f,
        rootStrokeWidth = 2f,
        childStrokeWidth = 1.5f,
    )
    private val treeBuilder = TreeBuilder("plantuml.wbs")
    /**
     * Passed to addRectElements for every node, which receives it along with the node's shadowing
     * flag.
     */
    private val shadowColor = StyleParser.withTintAlpha(config.theme.shadowColor)
    private val textOnDark = config.theme.textOnDark
    /**
     * Metadata from which styleCache was last built; it starts empty, so a tree with empty
     * metadata keeps StyleCache.empty() and is never parsed.
     */
    private var attributes: Map<String, String> = emptyMap()
    private var styleCache = StyleCache.empty()
    // Each label is measured in the font addNodes draws it with.
    private val treeLayout = TreeLayout(textMeasurer, TreeConfig.WBS, fontOf = { tree, node ->
        val styles = styleCacheFor(tree)
        StyleParser.withFontStyle(
            if (node.id == tree.root.id) defaultFont.copy(weight = 600) else defaultFont,
            styles.styleFontNames[node.id],
            styles.styleFontSizes[node.id],
            styles.styleFontStyles[node.id]
        )
    })
    /**
     * Property initialisers run top to bottom, so treeBuilder and treeLayout must be declared
     * above this line for their method references to bind.
     */
    private val pipeline = LayoutEngine(
        snapshot = treeBuilder::snapshot,
        diagnostics = treeBuilder::diagnosticsSnapshot,
        layout = treeLayout::layout,
        renderEntities = ::render
    )

    /**
     * Delegates to treeBuilder unchanged.
     */
    override fun createTextBlock(text: String) = treeBuilder.createTextBlock(text)

    override fun createBooleanBlock(isFinal: Boolean) = treeBuilder.createBooleanBlock(isFinal)

    /**
     * Forwards seq and isFinal to the pipeline, which takes the snapshot, lays it out and calls
     * render.
     */
    override fun createLayout(snapshot: DiagramSnapshot, seq: Long, isFinal: Boolean) = pipeline.render(snapshot, seq, isFinal)

    /**
     * Defers to the interface's default reset.
     */
    override fun reset() = super.reset()

    /**
     * Base font for both the layout's fontOf lambda and addNodes; the root alone uses it at weight
     * 600.
     */
    private val defaultFont = Font(family = "sans-serif", size = 12f)
    /**
     * Passed to addTextLine as the same spacing value for every node.
     */
    private val subLabelGap = 2f

    /**
     * Connectors and nodes are each walked from the root, connectors first, using a single
     * StyleCache lookup for both passes.
     */
    private fun render(tree: TreeIR, laidOut: LaidOutDiagram): List<DrawEntity> {
        val builder = PlantUmlExporter.builder(tree, laidOut)
        val styles = styleCacheFor(tree)
        addConnectors(tree.root, laidOut, builder, this, styles.styleLineColors, styles.styleLineThickness)
        addNodes(tree.root, laidOut, builder, this, styles, true)
        return builder.build()
    }

    /**
     * Splits on "||" and drops empty pieces, so a missing attribute yields an empty set and
     * "a||b||" yields the ids a and b.
     */
    private fun readBoxlessSet(tree: TreeIR): Set<NodeId> =
        tree.metadata.attributes["plantuml.wbs.boxless"].orEmpty().split("||")
            .filter { it.isNotEmpty() }.map { NodeId(it) }.toSet()

    // Parsed styles are rebuilt only when the diagram metadata changes.
    private fun styleCacheFor(tree: TreeIR): StyleCache {
        val metadata = tree.metadata.attributes
        // Compared by map equality, so a new but equal metadata map reuses the cached styles.
        if (attributes != metadata) {
            // toMap() stores a copy, so the next comparison is made against the values seen now
            // even if the source map changes later.
            attributes = metadata.toMap()
            val boxless = readBoxlessSet(tree)
            // Each key is parsed on its own; a missing key becomes an empty string, giving that
            // style no entries.
            val inlineColors = StyleParser.parseColors(metadata["plantuml.wbs.inlineColor"].orEmpty())
            val styleColors = StyleParser.parseColors(metadata["plantuml.wbs.styleColor"].orEmpty())
            val styleLineColors = StyleParser.parseColors(metadata["plantuml.wbs.styleLineColor"].orEmpty())
            val styleFontColors = StyleParser.parseColors(metadata["plantuml.wbs.styleFontColor"].orEmpty())
            val styleFontNames = StyleParser.splitEntries(metadata["plantuml.wbs.styleFontName"].orEmpty())
            val styleFontSizes = StyleParser.splitEntries(metadata["plantuml.wbs.styleFontSize"].orEmpty())
            val styleFontStyles = StyleParser.splitEntries(metadata["plantuml.wbs.styleFontStyle"].orEmpty())
            val styleLineThickness = StyleParser.parseFloats(metadata["plantuml.wbs.styleLineThickness"].orEmpty())
            val styleRoundCorners = StyleParser.parseFloats(metadata["plantuml.wbs.styleRoundCorner"].orEmpty())
            val styleShadowing = StyleParser.parseBooleans(metadata["plantuml.wbs.styleShadowing"].orEmpty())
            val stereotypes = StyleParser.splitEntries(metadata["plantuml.wbs.stereotype"].orEmpty())
            val leadingVisuals = StyleParser.parseIcons(metadata["plantuml.wbs.leadingVisual"].orEmpty())
            styleCache = StyleCache(
                boxless,
                inlineColors,
                styleColors,
                styleLineColors,
                styleFontColors,
                styleFontNames,
                styleFontSizes,
                styleFontStyles,
                styleLineThickness,
                styleRoundCorners,
                styleShadowing,
                stereotypes,
                leadingVisuals
            )
        }
        // Unchanged metadata returns the previously built cache without reparsing.
        return styleCache
    }

    /**
     * Every map is keyed by node id; a missing entry means that node takes the palette or chrome
     * default.
     */
    private data class StyleCache(
        val boxless: Set<NodeId>,
        val inlineColors: Map<NodeId, Color>,
        val styleColors: Map<NodeId, Color>,
        val styleLineColors: Map<NodeId, Color>,
        val styleFontColors: Map<NodeId, Color>,
        val styleFontNames: Map<NodeId, String>,
        val styleFontSizes: Map<NodeId, String>,
        val styleFontStyles: Map<NodeId, String>,
        val styleLineThickness: Map<NodeId, Float>,
        val styleRoundCorners: Map<NodeId, Float>,
        val styleShadowing: Map<NodeId, Boolean>,
        val stereotypes: Map<NodeId, String>,
        val leadingVisuals: Map<NodeId, LeadingVisualSpec>
    ) {
        companion object {
            /**
             * The initial cache, used until metadata with content has been seen.
             */
            fun empty() = StyleCache(
                emptySet(),
                emptyMap(),
                emptyMap(),
                emptyMap(),
                emptyMap(),
                emptyMap(),
                emptyMap(),
                emptyMap(),
                emptyMap(),
                emptyMap(),
                emptyMap(),
                emptyMap(),
                emptyMap()
            )
        }
    }

    /**
     * Depth-first walk that draws an elbow line from each parent box to each child box, styled by
     * the child's line colour and thickness.
     */
    private fun addConnectors(
        node: TreeNode,
        laidOut: LaidOutDiagram,
        builder: DiagramBuilder,
        renderer: WbsRenderer,
        lineColors: Map<NodeId, Color>,
        thickness: Map<NodeId, Float>
    ) {
        // A parent without a laid-out box returns before recursing, so none of its descendants get
        // connectors.
        val from = laidOut.nodeBoxes[node.id] ?: return
        node.children.forEach { child ->
            val to = laidOut.nodeBoxes[child.id] ?: return@forEach
            val color = lineColors[child.id]
                ?: renderer.palette.edgeColor
            // Falls back to the child stroke width even for lines that leave the root.
            val width = thickness[child.id]
                ?: renderer.chrome.childStrokeWidth
            StyleParser.addElbowConnector(builder, from, to, color, width)
            addConnectors(child, laidOut, builder, renderer, lineColors, thickness)
        }
    }

    /**
     * Pre-order walk that resolves each node's colours and fonts, draws its box and label, then
     * recurses into its children.
     */
    private fun addNodes(
        node: TreeNode,
        laidOut: LaidOutDiagram,
        builder: DiagramBuilder,
        renderer: WbsRenderer,
        styles: StyleCache,
        isRoot: Boolean
    ) {
        // A node without a box is skipped together with all of its descendants.
        val rect = laidOut.nodeBoxes[node.id] ?: return
        val nodeId = node.id
        val boxless = nodeId in styles.boxless
        val inline = styles.inlineColors[nodeId]
        val styled = styles.styleColors[nodeId]
        val explicitLine = styles.styleLineColors[nodeId]
        val explicitFont = styles.styleFontColors[nodeId]
        val explicitFontName = styles.styleFontNames[nodeId]
        val explicitFontSize = styles.styleFontSizes[nodeId]
        val explicitFontStyle = styles.styleFontStyles[nodeId]
        val lineThickness = styles.styleLineThickness[nodeId]
        val cornerRadius = styles.styleRoundCorners[nodeId]
        // Only an explicit true enables a shadow; a missing entry or false draws none.
        val drawShadow = styles.styleShadowing[nodeId] == true
        val stereotype = styles.stereotypes[nodeId]
        val leadingVisual = styles.leadingVisuals[nodeId]
        // Fill priority is inline colour, then style colour, then the root or child palette fill.
        val fillColor = inline
            ?: styled
            ?: if (isRoot) {
                renderer.palette.rootFill
            } else {
                renderer.palette.defaultNodeFill
            }
        // Without an explicit line colour, the stroke is the fill source darkened by 0.18; e.g. an
        // inline fill with no styleLineColor gets an inline-derived stroke, while a plain node
        // uses the palette stroke.
        val strokeColor = explicitLine
            ?: inline?.let { StyleParser.darkenColor(it, 0.18f) }
            ?: styled?.let { StyleParser.darkenColor(it, 0.18f) }
            ?: if (isRoot) {
                renderer.palette.rootStroke
            } else {
                renderer.palette.defaultNodeStroke
            }

        // Boxless nodes take the fill source darkened by 0.45 as their text colour, instead of
        // checking how dark the fill is.
        val textColor = if (boxless) {
            explicitFont
                ?: inline?.let { StyleParser.darkenColor(it, 0.45f) }
                ?: styled?.let { StyleParser.darkenColor(it, 0.45f) }
                ?: renderer.palette.textColor
        } else {
            // A boxed node's text switches to textOnDark on a dark fill; an explicit font colour
            // always wins.
            explicitFont
                ?: if (StyleParser.isDarkColor(fillColor)) {
                    renderer.textOnDark
                } else {
                    renderer.palette.textColor
                }
        }

        // Null corner radius and thickness overrides are passed through unchanged, together with
        // the boxless flag.
        StyleParser.addRectElements(
            builder,
            rect,
            isRoot,
            boxless,
            fillColor,
            strokeColor,
            renderer.chrome,
            renderer.shadowColor,
            cornerRadius,
            lineThickness,
            drawShadow
        )

        // Labels that are not text labels are drawn as an empty string.
        val rawLabel = (node.label as? NodeLabel.TextLabel)?.text.orEmpty()
        // Must match the font computed in the treeLayout fontOf lambda, or the drawn text will not
        // fit the measured box.
        val baseFont = if (isRoot) {
            renderer.defaultFont.copy(weight = 600)
        } else {
            renderer.defaultFont
        }
        StyleParser.addTextLine(
            builder,
            renderer.textMeasurer,
            rect,
            rawLabel,
            stereotype,
            leadingVisual,
            StyleParser.withFontStyle(
                baseFont,
                explicitFontName,
                explicitFontSize,
                explicitFontStyle
            ),
            textColor,
            renderer.subLabelGap
        )

        // Children are always drawn with isRoot false, so only the first call uses root colours
        // and weight.
        node.children.forEach { child ->
            addNodes(child, laidOut, builder, renderer, styles, false)
        }
    }
}
