/*
 * Turns a mind-map tree into draw entities: treeBuilder collects the input into a snapshot, the
 * LayoutEngine pipeline passes it to treeLayout for positions and then to render for drawing.
 * Per-node styling comes from "plantuml.mindmap.*" entries in the tree's metadata attributes,
 * parsed into a StyleCache that is rebuilt only when that attribute map changes. Both the layout's
 * font lookup and the drawing code read this cache, so labels are measured and drawn with the same
 * font. Drawing walks the tree twice: first for connector edges, then for node boxes and labels.
 */
package diagram.render

import app.api.DiagramSnapshot
import app.api.RenderedSubPipelineState
import app.diagram.keys.DiagramRegistry
import app.palette.PaletteFactory
import app.textcache.DrawEntity
import batch.BatchResult
import config.RenderConfig
import draw.Color
import draw.DrawCommand
import draw.Font
import ir.NodeId
import ir.NodeLabel
import ir.TreeIR
import ir.TreeNode
import text.TextMeasurer
import layout.LaidOutDiagram
import treelayout.TreeConfig
import treelayout.TreeLayout
import diagram.parser.TreeBuilder

/**
 * Renders a laid-out mind-map into a list of draw commands.
 *
 * Style attributes from the tree metadata are parsed once per attribute map and
 * cached. Coordinates are computed by [TreeLayout]; this class is responsible
 * for colors, strokes and labels.
 */
class MindmapRenderer(
  private val textMeasurer: TextMeasurer,
  config: RenderConfig,
) : StructElementFactory {

  /**
   * One colour shared by the drop-shadow box drawn in addNode and the rectangle helper in
   * addRectElements.
   */
  private val shadowColor = StyleParser.withTintAlpha(config.theme.shadowColor)
  /**
   * Fallback colours, built once from the config, for any node whose metadata gives no colour of
   * its own.
   */
  private val palette = PaletteFactory.buildOutlinedButton(config).let { colors ->
    NodePalette(
      colors.nodeFill,
      colors.nodeStroke,
      colors.rootFill,
      colors.rootStroke,
      colors.nodeText,
      colors.edge,
    )
  }
  /**
   * Root and child nodes differ in stroke width and corner radius; a per-node round-corner value
   * overrides the radius.
   */
  private val chrome = NodeChrome(
    rootStrokeWidth = 2f,
    childStrokeWidth = 1.5f,
    rootCornerRadius = 2f,
    childCornerRadius = 1.5f,
  )

  /** Captures the mind-map source into a tree snapshot. */
  private val treeBuilder = TreeBuilder()
  /**
   * Label colour used on boxed nodes whose fill StyleParser.isDarkColor reports as dark.
   */
  private val textOnDark = config.theme.textOnDark
  /**
   * The attribute map the current styleCache was built from, compared by value in
   * styleCache(tree).
   */
  private var attributes: Map<String, String> = emptyMap()
  /**
   * A tree whose attributes are empty equals the initial emptyMap, so it uses this empty cache
   * without any parsing.
   */
  private var styleCache = StyleCache.createEmpty()
  /** Measures each label in the font [addNode] draws it with. */
  private val treeLayout = TreeLayout(textMeasurer, TreeConfig.MINDMAP, fontOf = { tree, node ->
    val styles = styleCache(tree)
    applyFontStyle(
      if (node.id == tree.root.id) defaultFont.copy(weight = 600) else defaultFont,
      styles.styleFontNames[node.id],
      styles.styleFontSizes[node.id],
      styles.styleFontStyles[node.id],
    )
  })

  /** Connects the tree snapshot, layout and rendering steps. */
  private val pipeline = LayoutEngine(
    snapshot = treeBuilder::snapshot,
    diagnostics = treeBuilder::diagnosticsSnapshot,
    layout = treeLayout::layout,
    renderEntities = ::render,
  )
  /**
   * The fontOf lambda above reads this only when it is invoked, after construction has run this
   * initializer.
   */
  private val defaultFont = Font("sans-serif", 12f)
  /**
   * Passed to addTextLine as the spacing between a label and its sub-label.
   */
  private val subLabelGap = 2f

  /**
   * Forwards input to treeBuilder, whose snapshot the pipeline reads on the next createLayout.
   */
  override fun createTextBlock(text: String): BatchResult = treeBuilder.createTextBlock(text)

  override fun createBooleanBlock(isFinal: Boolean): BatchResult = treeBuilder.createBooleanBlock(isFinal)

  /**
   * Delegates to the pipeline; seq stamps the layout's revision and isFinal selects the final
   * (non-incremental) pass.
   */
  override fun createLayout(
    snapshot: DiagramSnapshot,
    seq: Long,
    isFinal: Boolean,
  ): RenderedSubPipelineState = pipeline.render(snapshot, seq, isFinal)

  /**
   * Builder order is paint order, so all edges are added before any node and the boxes cover the
   * connector ends.
   */
  private fun render(tree: TreeIR, laidOut: LaidOutDiagram): List<DrawEntity> {
    val builder = PlantUmlExporter.builder(tree, laidOut)
    val styles = styleCache(tree)
    val boxless = styles.boxless
    addChildEdges(
      laidOut,
      builder,
      styles.styleLineColors,
      styles.styleLineThickness,
      tree.root,
    )
    addNode(
      laidOut,
      boxless,
      styles.inlineColors,
      styles.styleColors,
      styles.styleLineColors,
      styles.styleFontColors,
      styles.styleRoundCorners,
      styles.styleShadowing,
      builder,
      styles.styleLineThickness,
      styles.stereotypes,
      styles.leadingVisuals,
      styles.styleFontNames,
      styles.styleFontSizes,
      styles.styleFontStyles,
      tree.root,
      true,
    )
    return builder.build()
  }

  /**
   * Depth-first: a child without a box is skipped along with its subtree, and a missing parent box
   * stops the whole branch.
   */
  private fun addChildEdges(
    laidOut: LaidOutDiagram,
    builder: DiagramRegistry.DiagramBuilder,
    styleLineColors: Map<NodeId, Color>,
    styleLineThickness: Map<NodeId, Float>,
    node: TreeNode,
  ) {
    val parentRect = laidOut.nodeBoxes[node.id] ?: return
    for (child in node.children) {
      val childRect = laidOut.nodeBoxes[child.id] ?: continue
      // Edge style is keyed by the child's id, so each connector takes the styling of the node it
      // leads to; thickness falls back to 1.5.
      val edgeColor = styleLineColors[child.id] ?: palette.edgeColor
      val thickness = styleLineThickness[child.id]
      StyleParser.addElbowConnector(builder, parentRect, childRect, edgeColor, thickness ?: 1.5f)
      addChildEdges(laidOut, builder, styleLineColors, styleLineThickness, child)
    }
  }

  @Suppress("LongParameterList")
  private fun addNode(
    laidOut: LaidOutDiagram,
    boxless: Set<NodeId>,
    inlineColors: Map<NodeId, Color>,
    styleColors: Map<NodeId, Color>,
    styleLineColors: Map<NodeId, Color>,
    styleFontColors: Map<NodeId, Color>,
    styleRoundCorners: Map<NodeId, Float>,
    styleShadowing: Map<NodeId, Boolean>,
    builder: DiagramRegistry.DiagramBuilder,
    styleLineThickness: Map<NodeId, Float>,
    stereotypes: Map<NodeId, String>,
    leadingVisuals: Map<NodeId, LeadingVisualSpec>,
    styleFontNames: Map<NodeId, String>,
    styleFontSizes: Map<NodeId, Float>,
    styleFontStyles: Map<NodeId, String>,
    node: TreeNode,
    isRoot: Boolean,
  ) {
    // A node without a laid-out box is not drawn, nor are any of its descendants.
    val rect = laidOut.nodeBoxes[node.id] ?: return
    val isBoxless = boxless.contains(node.id)
    val inlineColor = inlineColors[node.id]
    val styleColor = styleColors[node.id]
    val lineColor = styleLineColors[node.id]
    val fontColor = styleFontColors[node.id]
    val cornerRadius = styleRoundCorners[node.id]
    val shadowing = styleShadowing[node.id] == true
    // Fill precedence: inline colour, then style colour, then the root or default palette fill.
    val fillColor = inlineColor
      ?: styleColor
      ?: if (isRoot) palette.rootFill else palette.defaultNodeFill
    // Without an explicit line colour, the border is the node's own fill colour darkened by 0.18,
    // so a node styled only with a fill still gets a matching outline.
    val borderColor = lineColor
      ?: (inlineColor ?: styleColor)?.let { StyleParser.darkenColor(it, 0.18f) }
      ?: if (isRoot) palette.rootStroke else palette.defaultNodeStroke
    // The shadow is a shadow-coloured copy of the box shifted 4 units right and down, appended
    // before the box so the box covers it; boxless nodes get none.
    if (shadowing && !isBoxless) {
      builder.add(
        DrawCommand.BoxElement(
          StyleParser.offsetRect(rect, 4f, 4f),
          shadowColor,
          cornerRadius ?: if (isRoot) chrome.rootCornerRadius else chrome.childCornerRadius,
          0,
        ),
      )
    }
    // The cornerRadius and thickness given here may be null; addRectElements receives them as they
    // are.
    StyleParser.addRectElements(
      builder,
      rect,
      isRoot,
      isBoxless,
      fillColor,
      borderColor,
      chrome,
      shadowColor,
      cornerRadius,
      styleLineThickness[node.id],
    )
    // Labels that are not text labels draw an empty string.
    val labelText = (node.label as? NodeLabel.TextLabel)?.text ?: ""
    val stereotype = stereotypes[node.id]
    val leadingVisual = leadingVisuals[node.id]
    // Built the same way as in treeLayout's fontOf, so the drawn label matches the size measured
    // for its box.
    val font = applyFontStyle(
      if (isRoot) defaultFont.copy(weight = 600) else defaultFont,
      styleFontNames[node.id],
      styleFontSizes[node.id],
      styleFontStyles[node.id],
    )
    // Boxless labels have no fill behind them, so they take a darker (0.45) shade of the node's
    // colour; boxed labels pick a colour that contrasts with the fill.
    val textColor = if (isBoxless) {
      fontColor
        ?: (inlineColor ?: styleColor)?.let { StyleParser.darkenColor(it, 0.45f) }
        ?: palette.textColor
    } else {
      fontColor ?: if (StyleParser.isDarkColor(fillColor)) textOnDark else palette.textColor
    }
    StyleParser.addTextLine(builder, textMeasurer, rect, labelText, stereotype, leadingVisual, font, textColor, subLabelGap)
    // Children are drawn after their parent and never as root.
    for (child in node.children) {
      addNode(
        laidOut,
        boxless,
        inlineColors,
        styleColors,
        styleLineColors,
        styleFontColors,
        styleRoundCorners,
        styleShadowing,
        builder,
        styleLineThickness,
        stereotypes,
        leadingVisuals,
        styleFontNames,
        styleFontSizes,
        styleFontStyles,
        child,
        false,
      )
    }
  }

  /** Reads the "||"-separated ids of nodes drawn without a box. */
  private fun readBoxlessSet(tree: TreeIR): Set<NodeId> {
    // A missing attribute gives "", whose split yields one empty entry that the filter drops, so
    // the set is empty; "a||b" gives {a, b}, and "a||||b" gives the same.
    val raw = tree.metadata.attributes["plantuml.mindmap.boxless"] ?: ""
    return raw.split("||")
      .filter { it.isNotEmpty() }
      .map { NodeId(it) }
      .toSet()
  }

  private fun styleCache(tree: TreeIR): StyleCache {
    val attrs = tree.metadata.attributes
    // Compared by content, so a new but equal attribute map reuses the cache; toMap stores a
    // separate copy for later comparisons.
    if (attributes != attrs) {
      attributes = attrs.toMap()
      val boxless = readBoxlessSet(tree)
      // Every absent attribute is parsed as "", so each map in the cache is present even when it
      // is empty.
      val inlineColors = StyleParser.parseColors(attrs["plantuml.mindmap.inlineColor"] ?: "")
      val styleColors = StyleParser.parseColors(attrs["plantuml.mindmap.styleColor"] ?: "")
      val styleLineColors = StyleParser.parseColors(attrs["plantuml.mindmap.styleLineColor"] ?: "")
      val styleFontColors = StyleParser.parseColors(attrs["plantuml.mindmap.styleFontColor"] ?: "")
      val styleFontNames = StyleParser.splitEntries(attrs["plantuml.mindmap.styleFontName"] ?: "")
      val styleFontSizes = StyleParser.parseFloats(attrs["plantuml.mindmap.styleFontSize"] ?: "")
      val styleFontStyles = StyleParser.splitEntries(attrs["plantuml.mindmap.styleFontStyle"] ?: "")
      val styleLineThickness = StyleParser.parseFloats(attrs["plantuml.mindmap.styleLineThickness"] ?: "")
      val styleRoundCorners = StyleParser.parseFloats(attrs["plantuml.mindmap.styleRoundCorner"] ?: "")
      val styleShadowing = StyleParser.parseBooleans(attrs["plantuml.mindmap.styleShadowing"] ?: "")
      val stereotypes = StyleParser.splitEntries(attrs["plantuml.mindmap.stereotype"] ?: "")
      val leadingVisuals = StyleParser.parseIcons(attrs["plantuml.mindmap.leadingVisual"] ?: "")
      styleCache = StyleCache(
        boxless = boxless,
        inlineColors = inlineColors,
        styleColors = styleColors,
        styleLineColors = styleLineColors,
        styleFontColors = styleFontColors,
        styleFontNames = styleFontNames,
        styleFontSizes = styleFontSizes,
        styleFontStyles = styleFontStyles,
        styleLineThickness = styleLineThickness,
        styleRoundCorners = styleRoundCorners,
        styleShadowing = styleShadowing,
        stereotypes = stereotypes,
        leadingVisuals = leadingVisuals,
      )
    }
    return styleCache
  }

  /**
   * Parsed per-node styling keyed by node id; a node with no entry in a map uses the renderer's
   * defaults.
   */
  private data class StyleCache(
    val boxless: Set<NodeId>,
    val inlineColors: Map<NodeId, Color>,
    val styleColors: Map<NodeId, Color>,
    val styleLineColors: Map<NodeId, Color>,
    val styleFontColors: Map<NodeId, Color>,
    val styleFontNames: Map<NodeId, String>,
    val styleFontSizes: Map<NodeId, Float>,
    val styleFontStyles: Map<NodeId, String>,
    val styleLineThickness: Map<NodeId, Float>,
    val styleRoundCorners: Map<NodeId, Float>,
    val styleShadowing: Map<NodeId, Boolean>,
    val stereotypes: Map<NodeId, String>,
    val leadingVisuals: Map<NodeId, LeadingVisualSpec>,
  ) {
    /**
     * Used until the first tree with non-empty attributes arrives.
     */
    companion object {
      /** Empty cache used before attributes are known. */
      fun createEmpty(): StyleCache = StyleCache(
        boxless = emptySet(),
        inlineColors = emptyMap(),
        styleColors = emptyMap(),
        styleLineColors = emptyMap(),
        styleFontColors = emptyMap(),
        styleFontNames = emptyMap(),
        styleFontSizes = emptyMap(),
        styleFontStyles = emptyMap(),
        styleLineThickness = emptyMap(),
        styleRoundCorners = emptyMap(),
        styleShadowing = emptyMap(),
        stereotypes = emptyMap(),
        leadingVisuals = emptyMap(),
      )
    }
  }

  /**
   * Matching is a case-insensitive substring test, so "Bold Italic" sets both; e.g. a root font
   * (12, weight 600) with style "BOLD" and size 14 becomes 14 at weight 700.
   */
  private fun applyFontStyle(
    font: Font,
    styleFontName: String?,
    styleFontSize: Float?,
    styleFontStyle: String?,
  ): Font {
    val styleTokens = styleFontStyle.orEmpty().lowercase()
    val isBold = styleTokens.contains("bold")
    val isItalic = styleTokens.contains("italic")
    // Italic can only be added, never removed, and the family falls back to the base family when
    // StyleParser.parseText returns null.
    return font.copy(
      family = StyleParser.parseText(styleFontName) ?: font.family,
      size = styleFontSize ?: font.size,
      weight = if (isBold) 700 else font.weight,
      italic = isItalic || font.italic,
    )
  }

  override fun reset() {
    super.reset()
  }
}
