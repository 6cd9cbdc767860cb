/*
 * Turns a parsed object diagram into positioned draw commands. createLayout takes the model from
 * skinParams and builds or reuses a per-kind style palette from the model's config attributes. It
 * folds those colours into node, edge and cluster styles, then passes the model to a DiagramEngine
 * built from a GraphPipelineProfile. The profile's callbacks do the work: nodeSizer measures each
 * card, postLayout moves notes beside their targets and wraps clusters in frames, and
 * buildElements emits boxes, borders, text, paths and arrowheads. Those callbacks read the mutable
 * palette field, so it must be set before engine.render runs; reset clears it together with the
 * cached style map.
 */
package diagram.render

import app.api.DiagramSnapshot
import app.api.RenderedSubPipelineState
import config.RenderConfig
import app.engine.DiagramEngine
import app.engine.GraphPipelineProfile
import app.graph.render.NodeSizer
import app.palette.PaletteFactory
import batch.BatchResult
import app.skin.SkinParams
import app.textcache.DrawEntity
import draw.Color
import draw.DrawCommand
import draw.DrawCommand.BorderOp
import draw.DrawCommand.PathElement
import draw.DrawCommand.BoxElement
import draw.DrawCommand.TextElement
import draw.Font
import draw.PathShape
import draw.PathSegment
import draw.Point
import draw.Rect
import draw.Size
import draw.StrokeStyle
import draw.TextAlign
import draw.TextBaseline
import ir.ArrowKind
import ir.Cluster
import ir.DiagramModel
import ir.Edge
import ir.Node
import ir.NodeId
import ir.NodeLabel
import ir.NodeStyle
import ir.Rgb
import ir.SourceLanguage
import layout.EdgeLayout
import layout.LaidOutDiagram
import layout.RouteKind
import text.TextMeasurer
import kotlin.math.max

/**
 * Layout and drawing for object diagrams (`object`, `map`, `json`, notes and `package` / `namespace` frames).
 *
 * Objects are rendered as rounded card boxes and packages as dashed labeled frames.
 */
internal class ObjectDiagramLayout(
  private val textMeasurer: TextMeasurer,
  config: RenderConfig,
) : StructElementFactory {
  private val skinParams = SkinParams()
  private val defaults = PaletteFactory.buildComponentColors(config)
  /**
   * Fill for the shadow boxes that sit 4 units down and right of shadowed frames and cards.
   */
  private val shadowColor: Color = StyleParser.withTintAlpha(config.theme.shadowColor)
  private val edgeLabelColor: Color = defaults.edgeLabelText
  /**
   * Snapshot of the config attributes that the current palette was built from; paletteOf compares
   * against it so an unchanged style map does not trigger a rebuild.
   */
  private var objectStyles: Map<String, String> = emptyMap()
  /**
   * The sizer's fontProvider, sizeOverride and the renderEntities lambda read this field when they
   * run, not when they are created. Its empty scopes leave every font and colour at its default
   * until createLayout assigns a real palette.
   */
  private var palette: ObjectPalette = ObjectPalette(emptyMap(), null)
  private val titleFont: Font = Font("sans-serif", 13f, 600)
  private val memberFont: Font = Font("monospace", 11f)
  private val noteFont: Font = Font("sans-serif", 11f)
  /**
   * Card sizes come from measureNode through sizeOverride. The label and font providers give the
   * sizer the same title and kind-scoped font: noteFont for notes and titleFont for everything
   * else, each adjusted by that kind's font settings.
   */
  private val nodeSizer = NodeSizer(
    textMeasurer = textMeasurer,
    defaultSize = Size(176f, 92f),
    maxLabelWidth = 220f,
    minWidth = 124f,
    minHeight = 56f,
    labelProvider = ::titleOf,
    fontProvider = { node ->
      val kind = node.attributes["plantuml.object.kind"]
      fontFor(palette.scopes[kind], if (kind == "note") noteFont else titleFont)
    },
    sizeOverride = { node -> measureNode(node, palette) },
  )
  /**
   * postLayout rebuilds clusterBoxes from scratch and recomputes bounds over both node and frame
   * rectangles. This keeps frames that stick out past their nodes, such as package headers, inside
   * the diagram bounds.
   */
  private val pipelineProfile = GraphPipelineProfile(
    language = SourceLanguage.PlantUml,
    defaultNodeSize = Size(176f, 92f),
    sizer = nodeSizer,
    postLayout = { model, laidOut ->
      // Notes are anchored first, so a frame encloses the notes that sit in it.
      val anchored = withNoteAnchors(model, laidOut)
      val packageBoxes = linkedMapOf<NodeId, Rect>()
      model.clusters.forEach { layoutPackage(it, anchored.nodeBoxes, packageBoxes, palette) }
      anchored.copy(
        clusterBoxes = packageBoxes,
        bounds = boundsOf(anchored.nodeBoxes.values + packageBoxes.values),
      )
    },
  )
  /**
   * The lambda passes the palette field as it stands at render time, which is the palette that
   * createLayout has just assigned.
   */
  private val engine: DiagramEngine = pipelineProfile.createPipeline(
    textMeasurer = textMeasurer,
    renderEntities = { model, laidOut -> buildElements(model, laidOut, palette) },
  )

  override fun createTextBlock(text: String): BatchResult = skinParams.textBlock(text)

  override fun createBooleanBlock(isFinal: Boolean): BatchResult = skinParams.booleanBlock(isFinal)

  /**
   * Order matters here: the palette is stored before the model is restyled and rendered, because
   * the sizing and drawing callbacks read the field during engine.render. applyPalette returns a
   * copied model, so the model from skinParams keeps its parsed styles.
   */
  override fun createLayout(
    snapshot: DiagramSnapshot,
    seq: Long,
    isFinal: Boolean,
  ): RenderedSubPipelineState {
    val parsedModel = skinParams.model()
    val scopedPalette = paletteOf(parsedModel)
    palette = scopedPalette
    val model = applyPalette(parsedModel, scopedPalette)
    return engine.render(snapshot, seq, isFinal, model, skinParams.diagnostics())
  }

  override fun reset() {
    // Both are cleared, so the next render rebuilds the palette from the styles.
    objectStyles = emptyMap()
    palette = ObjectPalette(emptyMap(), null)
    engine.release()
  }

  /**
   * Scopes are keyed by object kind or package header word: object, map, json, note, package and
   * namespace. edgeColor applies to every edge that does not start at a note. A null value means
   * the property is unset, so the node, cluster or theme value stays in place.
   */
  private data class ObjectPalette(
    val scopes: Map<String, ScopePalette>,
    val edgeColor: Rgb?,
  )

  /**
   * One kind's overrides. Colours feed the node and cluster styles, font name and size feed
   * fontFor, lineThickness becomes the stroke width, and shadowing adds the offset shadow box.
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

  companion object {
    /**
     * Produces null when the key is absent or parseColor yields null; otherwise the parsed
     * colour's ARGB is carried into an ir Rgb.
     */
    private fun colorFrom(styles: Map<String, String>, key: String): Rgb? =
      styles[key]?.let { StyleParser.parseColor(it) }?.let { Rgb(it.argb) }

    private fun floatFrom(styles: Map<String, String>, key: String): Float? = StyleParser.parseFloat(styles[key])

    private fun stringFrom(styles: Map<String, String>, key: String): String? = StyleParser.parseText(styles[key])

    private fun boolFrom(styles: Map<String, String>, key: String): Boolean? = StyleParser.parseBoolean(styles[key])
  }

  /**
   * Width is the larger of title width plus 28 and member width plus 28, with a floor of 124, or
   * 120 for notes. Height is title height plus 22, plus member height plus 18 when members exist,
   * with a floor of 56, or 50 for notes. Example: a 100x16 title with 150x40 members gives width
   * max(128, 178, 124) = 178 and height 16+22+40+18 = 96. A 60x16 title with no members gives
   * width 124 and height 38, which is raised to 56.
   */
  private fun measureNode(node: Node, palette: ObjectPalette): Size {
    val title = titleOf(node)
    val members = membersOf(node)
    val kind = node.attributes["plantuml.object.kind"]
    val isNote = kind == "note"
    val scope = palette.scopes[kind]
    val titleSize = textMeasurer.measure(
      title,
      fontFor(scope, if (isNote) noteFont else titleFont),
      maxWidth = 220f,
    )
    val scopedMemberFont = fontFor(scope, memberFont)
    val memberSize = if (members.isEmpty()) null else textMeasurer.measure(members.joinToString("\n"), scopedMemberFont, maxWidth = 220f)
    val width = max(titleSize.width + 28f, max((memberSize?.width ?: 0f) + 28f, if (isNote) 120f else 124f))
    val height = titleSize.height + 22f + (if (memberSize != null) memberSize.height + 18f else 0f)
    return Size(width, height.coerceAtLeast(if (isNote) 50f else 56f))
  }

  /**
   * Frames are computed bottom-up. Each child cluster is framed first and its rectangle joins the
   * parent's contents, so nested frames come out inside their parents and are stored in output
   * before them. A cluster with no boxed nodes and no non-empty sub-frames returns null and gets
   * no entry. Margins are 20 on the left and right, 18 at the bottom, and the title height plus 24
   * at the top. Example: contents spanning (100,50)-(300,150) with a 16-high title give the frame
   * (80,10)-(320,168).
   */
  private fun layoutPackage(
    cluster: Cluster,
    baseBoxes: Map<NodeId, Rect>,
    output: LinkedHashMap<NodeId, Rect>,
    palette: ObjectPalette,
  ): Rect? {
    val children = mutableListOf<Rect>()
    cluster.nodeIds.mapNotNullTo(children) { baseBoxes[it] }
    cluster.children.forEach { child ->
      layoutPackage(child, baseBoxes, output, palette)?.let(children::add)
    }
    if (children.isEmpty()) return null
    val header = splitPackageName(cluster)
    val title = header.second.ifBlank { cluster.id.value }
    val titleSize = textMeasurer.measure(
      title,
      fontFor(palette.scopes[header.first.lowercase()], titleFont),
      maxWidth = 220f,
    )
    val left = children.minOf(Rect::left) - 20f
    val top = children.minOf(Rect::top) - (titleSize.height + 24f)
    val right = children.maxOf(Rect::right) + 20f
    val bottom = children.maxOf(Rect::bottom) + 18f
    val rect = Rect(left, top, right, bottom)
    output[cluster.id] = rect
    return rect
  }

  /**
   * An empty input gives a fixed 400x240 canvas. Otherwise the left and top edges are clamped to
   * at most 0, so the origin is always included, and a margin of 20 is added on the right and
   * bottom. Example: rects spanning x -30..500 and y 10..300 give bounds (-30,0)-(520,320).
   */
  private fun boundsOf(rects: Collection<Rect>): Rect {
    if (rects.isEmpty()) return Rect(0f, 0f, 400f, 240f)
    val left = rects.minOf(Rect::left).coerceAtMost(0f)
    val top = rects.minOf(Rect::top).coerceAtMost(0f)
    val right = rects.maxOf(Rect::right) + 20f
    val bottom = rects.maxOf(Rect::bottom) + 20f
    return Rect(left, top, right, bottom)
  }

  /**
   * Frames are emitted first, then cards, then links. Edges are paired with routes by position:
   * edgeLayouts[i] is drawn with model.edges[i], and routes beyond the edge count are dropped.
   * Nodes without a laid-out box are not drawn.
   */
  private fun buildElements(
    model: DiagramModel,
    layout: LaidOutDiagram,
    palette: ObjectPalette,
  ): List<DrawEntity> {
    val builder = PlantUmlExporter.builder(model, layout)
    model.clusters.forEach { cluster ->
      addPackageElements(cluster, layout.clusterBoxes, builder, palette)
    }
    model.nodes.forEach { node ->
      val rect = layout.nodeBoxes[node.id] ?: return@forEach
      addObjectElements(node, rect, builder, palette)
    }
    layout.edgeLayouts.forEachIndexed { index, route ->
      val edge = model.edges.getOrNull(index) ?: return@forEachIndexed
      addLinkElements(edge, route, builder)
    }
    return builder.build()
  }

  /**
   * Fill and stroke come from the cluster style, which applyPaletteToPackage has already merged
   * with the scope; the theme package colours are the fallback. The scope text colour is read only
   * here, and the label uses the stroke colour when that is unset. Layers are 0 for the shadow and
   * fill, 1 for the dashed border and 2 for the label. The label is the header word uppercased
   * plus two spaces plus the name, so "namespace\ncore" becomes "NAMESPACE  core". Child frames
   * are emitted after their parent.
   */
  private fun addPackageElements(
    cluster: Cluster,
    groupBoxes: Map<NodeId, Rect>,
    builder: MutableList<DrawCommand>,
    palette: ObjectPalette,
  ) {
    val rect = groupBoxes[cluster.id] ?: return
    val fill = cluster.style.fill?.let { Color(it.argb) } ?: defaults.packageFill
    val stroke = cluster.style.stroke?.let { Color(it.argb) } ?: defaults.packageStroke
    val header = splitPackageName(cluster)
    val scopeKey = header.first.lowercase()
    val scope = palette.scopes[scopeKey]
    val text = scope?.text?.let { Color(it.argb) } ?: stroke
    if (scope?.shadowing == true) {
      builder += BoxElement(
        rect = StyleParser.offsetRect(rect, 4f, 4f),
        color = shadowColor,
        cornerRadius = 12f,
        zIndex = 0,
      )
    }
    builder += BoxElement(rect, fill, cornerRadius = 12f, zIndex = 0)
    builder += BorderOp(rect, StrokeStyle(cluster.style.strokeWidth ?: 1.5f, dash = listOf(7f, 5f)), stroke, cornerRadius = 12f, zIndex = 1)
    val title = header.second.ifBlank { cluster.id.value }
    val label = scopeKey.uppercase() + "  " + title
    builder += TextElement(
      text = label,
      position = Point(rect.left + 12f, rect.top + 8f),
      font = fontFor(scope, titleFont),
      color = text,
      maxWidth = rect.size.width - 24f,
      align = TextAlign.START,
      baseline = TextBaseline.TOP,
      zIndex = 2,
    )
    cluster.children.forEach { child -> addPackageElements(child, groupBoxes, builder, palette) }
  }

  /**
   * Colours come from the node style, which applyPalette has already merged with the kind's scope,
   * with theme defaults for notes or other cards as fallback. The divider sits 18 below the
   * title's measured height, which leaves 9 under the title because the title starts at top+9.
   * Member lines start 8 below the divider. Example: a 16-high title puts the divider at top+34
   * and the first member at top+42. Notes get neither a divider nor member lines.
   */
  private fun addObjectElements(
    node: Node,
    rect: Rect,
    builder: MutableList<DrawCommand>,
    palette: ObjectPalette,
  ) {
    val kind = node.attributes["plantuml.object.kind"]
    val isNote = kind == "note"
    val fill = node.style.fill?.let { Color(it.argb) } ?: if (isNote) defaults.noteFill else defaults.nodeFill
    val stroke = node.style.stroke?.let { Color(it.argb) } ?: if (isNote) defaults.noteStroke else defaults.nodeStroke
    val textColor = node.style.textColor?.let { Color(it.argb) } ?: if (isNote) defaults.noteText else defaults.nodeText
    val members = membersOf(node)
    val title = titleOf(node)
    val scope = palette.scopes[kind]
    val scopedTitleFont = fontFor(scope, if (isNote) noteFont else titleFont)
    val scopedMemberFont = fontFor(scope, memberFont)
    val titleSize = textMeasurer.measure(title, scopedTitleFont, maxWidth = rect.size.width - 20f)
    // The title is measured at the card's width minus 20, the same wrap width the title text
    // element is drawn with.
    val dividerY = rect.top + titleSize.height + 18f

    if (scope?.shadowing == true) {
      builder += BoxElement(
        rect = StyleParser.offsetRect(rect, 4f, 4f),
        color = shadowColor,
        cornerRadius = 8f,
        zIndex = 1,
      )
    }
    builder += BoxElement(rect, fill, cornerRadius = 8f, zIndex = 2)
    builder += BorderOp(rect, StrokeStyle(node.style.strokeWidth ?: 1.5f), stroke, cornerRadius = 8f, zIndex = 3)
    builder += TextElement(
      text = title,
      position = Point((rect.left + rect.right) / 2f, rect.top + 9f),
      font = scopedTitleFont,
      color = textColor,
      maxWidth = rect.size.width - 20f,
      align = TextAlign.CENTER,
      baseline = TextBaseline.TOP,
      zIndex = 4,
    )
    if (members.isNotEmpty() && !isNote) {
      builder += PathElement(
        path = PathShape(
          listOf(
            PathSegment.MoveTo(Point(rect.left, dividerY)),
            PathSegment.LineTo(Point(rect.right, dividerY)),
          ),
        ),
        style = StrokeStyle(1f),
        color = stroke,
        zIndex = 4,
      )
      var cursorY = dividerY + 8f
      members.forEach { member ->
        builder += TextElement(
          text = member,
          position = Point(rect.left + 10f, cursorY),
          font = scopedMemberFont,
          color = textColor,
          maxWidth = rect.size.width - 20f,
          align = TextAlign.START,
          baseline = TextBaseline.TOP,
          zIndex = 4,
        )
        // Each line advances by its own wrapped height plus 2, so a long member that wraps pushes
        // the lines after it down.
        cursorY += textMeasurer.measure(member, scopedMemberFont, maxWidth = rect.size.width - 20f).height + 2f
      }
    }
  }

  /**
   * A route with fewer than two points produces nothing, so such a link also gets no arrowhead and
   * no label. The colour comes from the edge style that applyPalette set, with the theme edge
   * colour as fallback.
   */
  private fun addLinkElements(edge: Edge, route: EdgeLayout, builder: MutableList<DrawCommand>) {
    val points = route.points
    if (points.size < 2) return
    val segments = ArrayList<PathSegment>()
    segments += PathSegment.MoveTo(points.first())
    // Spline points after the first are read in groups of three: two control points and an end
    // point. Example: with 7 points, the groups are 1-3 and 4-6, and then i is 7, so no extra line
    // is added.
    if (route.kind == RouteKind.Spline) {
      var i = 1
      while (i + 2 < points.size) {
        segments += PathSegment.CubicTo(points[i], points[i + 1], points[i + 2])
        i += 3
      }
      // Leftover points that cannot fill a full cubic group are skipped, and a straight line is
      // drawn to the final point so the path still ends at the target. With 6 points, point 4 is
      // skipped and a line runs to point 5.
      if (i < points.size) segments += PathSegment.LineTo(points.last())
    } else {
      for (i in 1 until points.size) segments += PathSegment.LineTo(points[i])
    }
    val color = edge.style.stroke?.let { Color(it.argb) } ?: defaults.edgeColor
    builder += PathElement(
      path = PathShape(segments),
      style = StrokeStyle(edge.style.width ?: 1.5f, edge.style.dash),
      color = color,
      zIndex = 1,
    )
    // Heads take their direction from the neighbouring point. On a spline made of whole cubic
    // groups, that neighbour is a control point, so the head follows the curve's tangent at that
    // end.
    when (edge.arrow) {
      ArrowKind.END -> builder += arrowHead(points[points.size - 2], points.last(), color)
      ArrowKind.START -> builder += arrowHead(points[1], points[0], color)
      ArrowKind.BOTH -> {
        builder += arrowHead(points[points.size - 2], points.last(), color)
        builder += arrowHead(points[1], points[0], color)
      }
      ArrowKind.NONE -> Unit
    }
    // Only plain text labels are drawn; any other label kind gives an empty string and no text.
    val label = (edge.label as? NodeLabel.TextLabel)?.text.orEmpty()
    if (label.isNotEmpty()) {
      // The label sits 4 above the middle of the route's middle segment, so a two-point link's
      // label is off both ends and off the line.
      val mid = Point(
        (points[(points.size - 1) / 2].x + points[points.size / 2].x) / 2f,
        (points[(points.size - 1) / 2].y + points[points.size / 2].y) / 2f,
      )
      builder += TextElement(
        text = label,
        position = Point(mid.x, mid.y - 4f),
        font = noteFont,
        color = edgeLabelColor,
        align = TextAlign.CENTER,
        baseline = TextBaseline.BOTTOM,
        zIndex = 3,
      )
    }
  }

  /**
   * Builds an open chevron rather than a filled triangle. The tip is at to, the base point is 8
   * units back along the unit direction, and the two wings sit 4 units either side of it on the
   * perpendicular. Example: from (0,0) to (10,0) gives a base of (2,0) and wings at (2,4) and
   * (2,-4).
   */
  private fun arrowHead(from: Point, to: Point, color: Color): DrawCommand {
    val dx = to.x - from.x
    val dy = to.y - from.y
    val len = kotlin.math.sqrt(dx * dx + dy * dy).takeIf { it > 0.0001f }
    if (len == null) {
      // Degenerate segment: draw a zero-length stroke at the tip instead of a head.
      return PathElement(
        path = PathShape(listOf(PathSegment.MoveTo(to), PathSegment.LineTo(to))),
        style = StrokeStyle(1f),
        color = color,
        zIndex = 2,
      )
    }
    val ux = dx / len
    val uy = dy / len
    val size = 8f
    val backX = to.x - ux * size
    val backY = to.y - uy * size
    val perpX = -uy
    val perpY = ux
    val left = Point(backX + perpX * size * 0.5f, backY + perpY * size * 0.5f)
    val right = Point(backX - perpX * size * 0.5f, backY - perpY * size * 0.5f)
    return PathElement(
      path = PathShape(
        listOf(
          PathSegment.MoveTo(left),
          PathSegment.LineTo(to),
          PathSegment.LineTo(right),
        ),
      ),
      style = StrokeStyle(1.5f),
      color = color,
      zIndex = 2,
    )
  }

  /**
   * An empty label text falls back to the node id, so every card has a title to measure and draw.
   */
  private fun titleOf(node: Node): String = node.label.text().ifEmpty { node.id.value }

  /**
   * Members are stored as one newline-separated attribute. Each line is trimmed and blank lines
   * are dropped, so "a = 1\n\n  b = 2 " becomes ["a = 1", "b = 2"]. A missing attribute gives an
   * empty list.
   */
  private fun membersOf(node: Node): List<String> =
    node.attributes["plantuml.object.members"]
      ?.split('\n')
      ?.map { it.trim() }
      ?.filter { it.isNotEmpty() }
      .orEmpty()

  /**
   * Returns the header word and the frame name. "namespace\nsvc.core" gives ("namespace",
   * "svc.core"), and the name may itself keep later newlines because the split stops at the first
   * one. A single-line label becomes ("package", label), and a non-text label becomes ("package",
   * id).
   */
  private fun splitPackageName(cluster: Cluster): Pair<String, String> {
    val label = (cluster.label as? NodeLabel.TextLabel)?.text ?: return "package" to cluster.id.value
    val parts = label.split('\n', limit = 2)
    return if (parts.size == 2) parts[0] to parts[1] else "package" to label
  }

  /**
   * Map equality compares contents, so identical attributes from a new parse reuse the cached
   * palette. The stored copy is a separate map, which keeps the comparison stable if the source
   * map changes later. After reset the cache is empty, so any non-empty style map forces a
   * rebuild.
   */
  private fun paletteOf(model: DiagramModel): ObjectPalette {
    val source = model.config.attributes
    if (objectStyles != source) {
      objectStyles = source.toMap()
      palette = buildPalette(objectStyles)
    }
    return palette
  }

  /**
   * Scope values take precedence over each node's own style, and unset scope fields keep the node
   * value. Nodes with no kind, or a kind without a scope, are returned unchanged. Every edge is
   * copied with a resolved stroke, even when the palette sets nothing.
   */
  private fun applyPalette(
    model: DiagramModel,
    palette: ObjectPalette,
  ): DiagramModel {
    val nodes = model.nodes.map { node ->
      val kind = node.attributes["plantuml.object.kind"]
      val local = palette.scopes[kind] ?: return@map node
      val themed = node.style
      node.copy(
        style = themed.copy(
          fill = local.fill ?: themed.fill,
          stroke = local.stroke ?: themed.stroke,
          strokeWidth = local.lineThickness ?: themed.strokeWidth,
          textColor = local.text ?: themed.textColor,
        ),
      )
    }
    val edges = model.edges.map { edge ->
      val fallback = edge.style
      // Note connectors take the note stroke color, all other edges the edge color.
      val color = if (edge.from.value.contains("__note_")) {
        palette.scopes["note"]?.stroke ?: fallback.stroke
      } else {
        palette.edgeColor ?: fallback.stroke
      }
      edge.copy(style = fallback.copy(stroke = color))
    }
    val clusters = model.clusters.map { cluster -> applyPaletteToPackage(cluster, palette) }
    return model.copy(nodes = nodes, edges = edges, clusters = clusters)
  }

  /**
   * Builds a fresh NodeStyle instead of copying the cluster's style. Only fill, stroke and stroke
   * width carry over, merged with the scope, and any other style fields take NodeStyle's defaults.
   * The recursion restyles every nested cluster the same way.
   */
  private fun applyPaletteToPackage(cluster: Cluster, palette: ObjectPalette): Cluster {
    val header = splitPackageName(cluster)
    val scope = palette.scopes[header.first.lowercase()]
    val style = NodeStyle(
      fill = scope?.fill ?: cluster.style.fill,
      stroke = scope?.stroke ?: cluster.style.stroke,
      strokeWidth = scope?.lineThickness ?: cluster.style.strokeWidth,
    )
    return cluster.copy(
      children = cluster.children.map { applyPaletteToPackage(it, palette) },
      style = style,
    )
  }

  /**
   * All six scopes read the same set of properties. Colours come from
   * "plantuml.object.style.<kind>.fill|stroke|text", and font size, font name, line thickness and
   * shadowing come from the SkinParams key builders for that kind. A key that is absent leaves its
   * field null.
   */
  private fun buildPalette(styles: Map<String, String>): ObjectPalette = ObjectPalette(
    scopes = mapOf(
      "object" to ScopePalette(
        fill = colorFrom(styles, "plantuml.object.style.object.fill"),
        stroke = colorFrom(styles, "plantuml.object.style.object.stroke"),
        text = colorFrom(styles, "plantuml.object.style.object.text"),
        fontSize = floatFrom(styles, SkinParams.fontSizeKey("object")),
        fontName = stringFrom(styles, SkinParams.fontNameKey("object")),
        lineThickness = floatFrom(styles, SkinParams.lineThicknessKey("object")),
        shadowing = boolFrom(styles, SkinParams.shadowingKey("object")),
      ),
      "map" to ScopePalette(
        fill = colorFrom(styles, "plantuml.object.style.map.fill"),
        stroke = colorFrom(styles, "plantuml.object.style.map.stroke"),
        text = colorFrom(styles, "plantuml.object.style.map.text"),
        fontSize = floatFrom(styles, SkinParams.fontSizeKey("map")),
        fontName = stringFrom(styles, SkinParams.fontNameKey("map")),
        lineThickness = floatFrom(styles, SkinParams.lineThicknessKey("map")),
        shadowing = boolFrom(styles, SkinParams.shadowingKey("map")),
      ),
      "json" to ScopePalette(
        fill = colorFrom(styles, "plantuml.object.style.json.fill"),
        stroke = colorFrom(styles, "plantuml.object.style.json.stroke"),
        text = colorFrom(styles, "plantuml.object.style.json.text"),
        fontSize = floatFrom(styles, SkinParams.fontSizeKey("json")),
        fontName = stringFrom(styles, SkinParams.fontNameKey("json")),
        lineThickness = floatFrom(styles, SkinParams.lineThicknessKey("json")),
        shadowing = boolFrom(styles, SkinParams.shadowingKey("json")),
      ),
      "note" to ScopePalette(
        fill = colorFrom(styles, "plantuml.object.style.note.fill"),
        stroke = colorFrom(styles, "plantuml.object.style.note.stroke"),
        text = colorFrom(styles, "plantuml.object.style.note.text"),
        fontSize = floatFrom(styles, SkinParams.fontSizeKey("note")),
        fontName = stringFrom(styles, SkinParams.fontNameKey("note")),
        lineThickness = floatFrom(styles, SkinParams.lineThicknessKey("note")),
        shadowing = boolFrom(styles, SkinParams.shadowingKey("note")),
      ),
      "package" to ScopePalette(
        fill = colorFrom(styles, "plantuml.object.style.package.fill"),
        stroke = colorFrom(styles, "plantuml.object.style.package.stroke"),
        text = colorFrom(styles, "plantuml.object.style.package.text"),
        fontSize = floatFrom(styles, SkinParams.fontSizeKey("package")),
        fontName = stringFrom(styles, SkinParams.fontNameKey("package")),
        lineThickness = floatFrom(styles, SkinParams.lineThicknessKey("package")),
        shadowing = boolFrom(styles, SkinParams.shadowingKey("package")),
      ),
      "namespace" to ScopePalette(
        fill = colorFrom(styles, "plantuml.object.style.namespace.fill"),
        stroke = colorFrom(styles, "plantuml.object.style.namespace.stroke"),
        text = colorFrom(styles, "plantuml.object.style.namespace.text"),
        fontSize = floatFrom(styles, SkinParams.fontSizeKey("namespace")),
        fontName = stringFrom(styles, SkinParams.fontNameKey("namespace")),
        lineThickness = floatFrom(styles, SkinParams.lineThicknessKey("namespace")),
        shadowing = boolFrom(styles, SkinParams.shadowingKey("namespace")),
      ),
    ),
    edgeColor = colorFrom(styles, "plantuml.object.style.edge.color"),
  )

  /**
   * The scope's font size is passed as text. With no scope, both the name and the size passed on
   * are null.
   */
  private fun fontFor(scope: ScopePalette?, base: Font): Font =
    StyleParser.withFontSize(base, scope?.fontName, scope?.fontSize?.toString())

  // Moves every note next to its target and re-routes the connector between them.
  private fun withNoteAnchors(
    model: DiagramModel,
    laidOut: LaidOutDiagram,
  ): LaidOutDiagram {
    // Notes without a target attribute, or whose own box or target box is missing, stay where the
    // layout put them.
    val noteNodes = model.nodes.filter { it.attributes["plantuml.object.kind"] == "note" }
    if (noteNodes.isEmpty()) return laidOut
    val updatedBoxes = laidOut.nodeBoxes.toMutableMap()
    val updatedRoutes = laidOut.edgeLayouts.toMutableList()
    noteNodes.forEach { note ->
      val target = note.attributes["plantuml.object.note.target"]?.let { NodeId(it) } ?: return@forEach
      val placement = note.attributes["plantuml.object.note.placement"].orEmpty()
      val targetBox = updatedBoxes[target] ?: return@forEach
      val noteBox = updatedBoxes[note.id] ?: return@forEach
      val anchoredBox = placeNote(noteBox.size, targetBox, placement)
      updatedBoxes[note.id] = anchoredBox
      // Only the first edge from the note to its target is rerouted as a straight two-point
      // polyline. The route is stored at the same index as the edge, because buildElements pairs
      // routes with edges by position. When the layout produced fewer routes, the new route is
      // appended.
      val routeIndex = model.edges.indexOfFirst { edge -> edge.from == note.id && edge.to == target }
      if (routeIndex >= 0) {
        val points = connectorPoints(anchoredBox, targetBox, placement)
        val route = EdgeLayout(
          from = note.id,
          to = target,
          points = points,
          kind = RouteKind.Polyline,
        )
        if (routeIndex < updatedRoutes.size) updatedRoutes[routeIndex] = route else updatedRoutes += route
      }
    }
    // Bounds are recomputed with the layout's cluster boxes; postLayout then replaces both the
    // frames and the bounds.
    val updatedBounds = boundsOf(updatedBoxes.values + laidOut.clusterBoxes.values)
    return laidOut.copy(
      nodeBoxes = updatedBoxes,
      edgeLayouts = updatedRoutes,
      bounds = updatedBounds,
    )
  }

  /**
   * The note keeps its measured size and sits 18 units off the chosen side of its target, centred
   * on the other axis. The placement is case-insensitive, and any value other than left, top or
   * bottom, including an empty one, puts the note on the right. Example: a target at (100,100)
   * sized 100x60 with an 80x40 note placed left gives an origin of (2,110).
   */
  private fun placeNote(noteSize: Size, targetRect: Rect, placement: String): Rect {
    val gap = 18f
    return when (placement.lowercase()) {
      "left" -> Rect(
        origin = Point(
          targetRect.left - noteSize.width - gap,
          targetRect.top + (targetRect.size.height - noteSize.height) / 2f,
        ),
        size = noteSize,
      )
      "top" -> Rect(
        origin = Point(
          targetRect.left + (targetRect.size.width - noteSize.width) / 2f,
          targetRect.top - noteSize.height - gap,
        ),
        size = noteSize,
      )
      "bottom" -> Rect(
        origin = Point(
          targetRect.left + (targetRect.size.width - noteSize.width) / 2f,
          targetRect.bottom + gap,
        ),
        size = noteSize,
      )
      else -> Rect(
        origin = Point(
          targetRect.right + gap,
          targetRect.top + (targetRect.size.height - noteSize.height) / 2f,
        ),
        size = noteSize,
      )
    }
  }

  /**
   * Joins the midpoints of the two facing sides. It uses the same placement rule as placeNote, so
   * the default case runs from the note's left edge to the target's right edge.
   */
  private fun connectorPoints(noteRect: Rect, targetRect: Rect, placement: String): List<Point> = when (placement.lowercase()) {
    "left" -> listOf(
      Point(noteRect.right, (noteRect.top + noteRect.bottom) / 2f),
      Point(targetRect.left, (targetRect.top + targetRect.bottom) / 2f),
    )
    "top" -> listOf(
      Point((noteRect.left + noteRect.right) / 2f, noteRect.bottom),
      Point((targetRect.left + targetRect.right) / 2f, targetRect.top),
    )
    "bottom" -> listOf(
      Point((noteRect.left + noteRect.right) / 2f, noteRect.top),
      Point((targetRect.left + targetRect.right) / 2f, targetRect.bottom),
    )
    else -> listOf(
      Point(noteRect.left, (noteRect.top + noteRect.bottom) / 2f),
      Point(targetRect.right, (targetRect.top + targetRect.bottom) / 2f),
    )
  }
}
