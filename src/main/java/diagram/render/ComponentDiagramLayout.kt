/*
 * Turns a styled component diagram into laid-out boxes, routed edges and draw commands.
 * createLayout reads the diagram from styleResolver, builds a per-kind palette from config
 * attributes, applies it to nodes, edges and clusters, and counts ports per host before handing
 * the model to layoutRunner. The pipeline sizes nodes through nodeSizer and measureAndRecordSize,
 * lays out the graph that normalizePorts returns, then runs postLayout: separateOverlaps,
 * placePorts, attachNotes, layoutPackages, routeAllEdges. The render callback places edge labels
 * and emits drawables. palette, portCounts and nodeSizes are shared mutable fields that
 * createLayout sets and reset clears.
 */
package diagram.render

import app.api.DiagramSnapshot
import app.api.RenderedSubPipelineState
import batch.BatchResult
import config.RenderConfig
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
import ir.Cluster
import ir.DiagramModel
import ir.Edge
import ir.Node
import ir.NodeId
import ir.NodeLabel
import ir.NodeShape
import ir.NodeStyle
import ir.PortDirection
import ir.Rgb
import ir.SourceLanguage
import parsing.StyleResolver
import app.engine.DiagramEngine
import app.engine.GraphPipelineProfile
import layout.EdgeLayout
import layout.LaidOutDiagram
import layout.RouteKind
import app.textcache.DrawEntity
import options.LayoutOptions
import app.graph.render.NodeSizer
import app.palette.ComponentColors
import app.palette.PaletteFactory
import text.TextMeasurer
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Attribute keys read from each node's attribute map. The KIND_* and PORT_DIR_* strings below are
 * the values compared against them, and every kind test in this class is an exact, case-sensitive
 * string match.
 */
private const val KIND = "plantuml.component.kind"
private const val PORT_HOST = "plantuml.component.portHost"
private const val PORT_DIR = "plantuml.component.portDir"
private const val PARENT = "plantuml.component.parent"
private const val NOTE_TARGET = "plantuml.component.note.target"
private const val NOTE_PLACEMENT = "plantuml.component.note.placement"
private const val PORT_DIR_IN = "in"
private const val PORT_DIR_OUT = "out"
private const val KIND_PORT = "port"
private const val KIND_NOTE = "note"
private const val KIND_INTERFACE = "interface"
private const val KIND_COMPONENT = "component"
private const val KIND_QUEUE = "queue"
private const val KIND_DATABASE = "database"
private const val KIND_PACKAGE = "package"

/**
 * One instance keeps palette, port counts and recorded sizes between calls, so createLayout for
 * one diagram overwrites what the previous call left. textMeasurer does all text sizing, and
 * config supplies the base colours and the shadow colour.
 */
class ComponentDiagramLayout(
    private val textMeasurer: TextMeasurer,
    private val config: RenderConfig,
) : StructElementFactory {

    /**
     * Passes the text straight to the shared styleResolver and returns its result; no sizing or
     * layout happens until createLayout.
     */
    override fun createTextBlock(text: String): BatchResult {
        return styleResolver.parse(text)
    }

    /**
     * Forwards the finality flag to styleResolver.finish and returns its result unchanged.
     */
    override fun createBooleanBlock(isFinal: Boolean): BatchResult {
        return styleResolver.finish(isFinal)
    }

    /**
     * seq and isFinal pass through to layoutRunner.render; isFinal also reaches layoutOptions in
     * layoutProfile, where it switches edges between orthogonal and spline routing.
     */
    override fun createLayout(
        snapshot: DiagramSnapshot,
        seq: Long,
        isFinal: Boolean,
    ): RenderedSubPipelineState {
        // The model comes from whatever styleResolver has received through createTextBlock and
        // createBooleanBlock so far.
        val diagram = styleResolver.diagram()
        // The palette is stored in the field before rendering because fontForNode,
        // measureAndRecordSize, postLayout and the draw callback all read the field rather than a
        // parameter; a stale palette would size and colour nodes from the previous diagram.
        val resolvedPalette = buildPalette(diagram)
        palette = resolvedPalette

        // Scope colours are baked into the node, edge and cluster styles here, so drawing later
        // only has to read each element's own style.
        val styled = applyPalette(diagram, resolvedPalette)
        // These counts are keyed by host id and feed measureNodeSize, so a host with ports is
        // measured larger before layout runs. They must be set before layoutRunner.render.
        portCounts = styled.nodes
            .filter { it.attributes[KIND] == KIND_PORT }
            .mapNotNull { port ->
                port.attributes[PORT_HOST]
                    ?.let { host -> NodeId(host) }
            }
            .groupingBy { it }
            .eachCount()

        // The styled model goes in, not the normalized one; the pipeline itself calls
        // normalizePorts through layoutModel for the graph layout step.
        return layoutRunner.render(
            snapshot,
            seq,
            isFinal,
            styled,
            styleResolver.diagnosticsSnapshot(),
        )
    }

    // Folds ports into their host nodes and drops attached notes so the graph layout only sees real nodes.
    internal fun normalizePorts(diagram: DiagramModel): DiagramModel {
        // Collected first so their hosts can be looked up while edges are rewritten.
        val ports = diagram.nodes.filter { it.attributes[KIND] == KIND_PORT }

        // A port without a PORT_HOST attribute gets no entry here and is also absent from keptIds,
        // so every edge touching it is dropped below. If two ports share an id, toMap keeps the
        // last host.
        val portToHost = ports
            .mapNotNull { port ->
                port.attributes[PORT_HOST]?.let { host ->
                    port.id to NodeId(host)
                }
            }
            .toMap()

        // A note keeps its place in the graph only when it has no NOTE_TARGET; targeted notes are
        // placed later by attachNotes, next to their target.
        val keptIds = diagram.nodes
            .filter { !isPortOrNote(it) }
            .map { it.id }
            .toSet()

        // edges collects the rewritten edges; seen records directed endpoint pairs, so A to B and
        // B to A both survive while a second A to B does not.
        val edges = ArrayList<Edge>()
        val seen = HashSet<Pair<NodeId, NodeId>>()

        // Edges are visited in their original order, so the first edge for each endpoint pair is
        // the one that is kept.
        diagram.edges.forEach { edge ->
            val fromKnown =
                keptIds.contains(edge.from) ||
                    portToHost.containsKey(edge.from)

            val toKnown =
                keptIds.contains(edge.to) ||
                    portToHost.containsKey(edge.to)

            // Drops any edge touching a targeted note or an id that is neither a kept node nor a
            // known port.
            if (!fromKnown || !toKnown) {
                return@forEach
            }

            // Port endpoints are replaced by their host. Example: with p1 hosted on A, the edge p1
            // to B becomes A to B.
            val from = portToHost[edge.from] ?: edge.from
            val to = portToHost[edge.to] ?: edge.to

            if (from != to && seen.add(from to to)) {
                // Reached only for a new pair of distinct endpoints, so an edge between a host and
                // its own port, which folds to A to A, is skipped, and ports p1 and p2 on A both
                // linking to B yield one A to B edge. The label is cleared in this layout copy.
                edges.add(
                    edge.copy(
                        from = from,
                        to = to,
                        label = null,
                    ),
                )
            }
        }

        // Original node order is kept, which fixes the order the layout engine receives nodes in.
        val keptNodes = diagram.nodes.filter { keptIds.contains(it.id) }

        // Clusters and config are carried over unchanged, so a cluster may still list a port or
        // note id; layoutPackageNode skips ids that have no box.
        return diagram.copy(
            nodes = keptNodes,
            edges = edges,
        )
    }

    /**
     * Shared by normalizePorts and separateOverlaps so both agree on which nodes take part in the
     * graph layout proper.
     */
    private fun isPortOrNote(node: Node): Boolean =
        node.attributes[KIND] == KIND_PORT || isNoteWithTarget(node)

    /**
     * A note without a target does not match and is treated as an ordinary node.
     */
    private fun isNoteWithTarget(node: Node): Boolean =
        node.attributes[KIND] == KIND_NOTE &&
            node.attributes[NOTE_TARGET] != null

    /**
     * Returns the size the layout engine reserves for a node, by kind. Example: a component label
     * measuring 80 by 16 gives 132 by 56 without ports (80+36 lifted to 132, 16+28 lifted to 56)
     * and 172 by 88 with ports (80+64 lifted to 172, 16+58 lifted to 88).
     */
    private fun measureNodeSize(
        node: Node,
        currentPalette: ComponentPalette,
        counts: Map<NodeId, Int>,
    ): Size {
        val label = labelText(node)

        // A node with no kind attribute finds no scope and falls into the else branch below.
        val kind = node.attributes[KIND]

        // Scopes are keyed by the raw kind string, so a kind with no entry in buildPalette gets a
        // null scope.
        val scope = currentPalette.scopes[kind]

        // The scope may replace the name and size of the base font through resolveFont.
        val labelFont = resolveFont(scope, titleFont)
        // This uses titleFont, not smallLabelFont, to match the font that drawComponent uses for
        // note text (labelFont).
        val noteTextFont = resolveFont(scope, titleFont)
        // Only ports use this smaller font when measured.
        val portFont = resolveFont(scope, smallLabelFont)

        return when (kind) {
            // Notes pass a limit of 180 to the measurer and are padded 30 by 24. Example: a 100 by
            // 30 measurement gives 130 by 54; a 60 by 12 one is lifted to the 120 by 54 floor.
            KIND_NOTE -> {
                val measured = textMeasurer.measure(label, noteTextFont, 180f)
                Size(
                    (measured.width + 30f).coerceAtLeast(120f),
                    (measured.height + 24f).coerceAtLeast(54f),
                )
            }

            // Ports and interfaces share padding of 20 and a 24 by 24 floor. Example: a port label
            // of 30 by 12 gives 50 by 32; an empty-looking label still gets at least 24 by 24.
            KIND_PORT,
            KIND_INTERFACE,
            -> {
                // The limit of 120 is the same maxWidth drawComponent gives these labels.
                val measured = textMeasurer.measure(
                    label,
                    if (kind == KIND_PORT) portFont else labelFont,
                    120f,
                )

                Size(
                    (measured.width + 20f).coerceAtLeast(24f),
                    (measured.height + 20f).coerceAtLeast(24f),
                )
            }

            else -> {
                // Other kinds are measured without a width limit.
                val measured = textMeasurer.measure(label, labelFont)
                // counts is the portCounts map built in createLayout, so a host is measured with
                // port padding only when it was counted there before layout ran.
                val hasPorts = (counts[node.id] ?: 0) > 0

                Size(
                    (measured.width + (if (hasPorts) 64f else 36f))
                        .coerceAtLeast(if (hasPorts) 172f else 132f),
                    (measured.height + (if (hasPorts) 58f else 28f))
                        .coerceAtLeast(if (hasPorts) 88f else 56f),
                )
            }
        }
    }

    /**
     * Computes a box for every cluster that encloses anything, stores them in clusterBoxes and
     * recomputes bounds from node and cluster boxes together. The revision argument is copied onto
     * the result.
     */
    private fun layoutPackages(
        diagram: DiagramModel,
        laidOut: LaidOutDiagram,
        currentPalette: ComponentPalette,
        revision: Long,
    ): LaidOutDiagram {
        // Filled in post-order: layoutPackageNode stores a child's box before its parent's, so
        // iteration order lists inner packages first.
        val clusterBoxes = LinkedHashMap<NodeId, Rect>()

        // Only top-level clusters are visited here; nested ones are reached through the recursion
        // in layoutPackageNode.
        diagram.clusters.forEach { cluster ->
            layoutPackageNode(
                cluster,
                laidOut.nodeBoxes,
                clusterBoxes,
                currentPalette,
            )
        }

        return laidOut.copy(
            clusterBoxes = clusterBoxes,
            bounds = boundsOf(laidOut.nodeBoxes.values + clusterBoxes.values),
            revision = revision,
        )
    }

    /**
     * Returns the cluster's box, or null when nothing inside it has a box. Child boxes join the
     * contents, so a parent package always encloses its nested packages.
     */
    private fun layoutPackageNode(
        cluster: Cluster,
        nodeBoxes: Map<NodeId, Rect>,
        clusterBoxes: LinkedHashMap<NodeId, Rect>,
        currentPalette: ComponentPalette,
    ): Rect? {
        // Member ids without a laid-out box, such as ports folded away before layout, are skipped
        // rather than failing.
        val contents = cluster.nodeIds
            .mapNotNull { id -> nodeBoxes[id] }
            .toMutableList()

        // A cluster whose id is the owner id plus "__cluster" also encloses its owner node's box,
        // so the package frame covers that node too.
        ownerIdOf(cluster.id.value)?.let { ownerId ->
            nodeBoxes[ownerId]?.let { contents.add(it) }
        }

        // Children are laid out first because their boxes are needed to size this one.
        val childBoxes = cluster.children.mapNotNull { child ->
            layoutPackageNode(child, nodeBoxes, clusterBoxes, currentPalette)
        }

        contents.addAll(childBoxes)

        // An empty cluster gets no entry in clusterBoxes, and drawPackage then draws nothing for
        // it.
        if (contents.isEmpty()) {
            return null
        }

        // Splits the label into kind and title; see packageNameParts.
        val parts = packageNameParts(cluster)
        val kind = parts.first
        val label = composeLabel(kind, parts.second, cluster.id.value)

        val scopes = currentPalette.scopes
        // The scope is looked up with the kind lowercased, and fontForScope is the same call
        // drawPackage uses, so the header measured here matches the drawn tab.
        val font = fontForScope(scopes[kind.lowercase()])
        val measured = textMeasurer.measure(label, font)

        // Header room above the contents. Example: a label of 60 by 14 gives a header 42 high and
        // 104 wide.
        val headerHeight = measured.height + 28f
        val headerWidth = measured.width + 44f

        // The box extends 20 to the left of the contents and a full header height above them.
        val left = contents.minOf { it.left } - 20f
        val top = contents.minOf { it.top } - headerHeight

        // Example: contents from (100, 200) to (300, 260) with the 60 by 14 label give left 80,
        // top 158, right max(320, 184) = 320 and bottom 278; the header width only matters when
        // the contents are narrow.
        val box = Rect(
            left,
            top,
            (contents.maxOf { it.right } + 20f).coerceAtLeast(left + headerWidth),
            contents.maxOf { it.bottom } + 18f,
        )

        // Stored after the children, which gives clusterBoxes its inner-first order.
        clusterBoxes[cluster.id] = box

        return box
    }

    /**
     * Builds the package title shown in the tab. Example: kind "package", blank title and fallback
     * "core" give "PACKAGE core".
     */
    private fun composeLabel(
        kind: String,
        title: String,
        fallback: String,
    ): String {
        return "${kind.uppercase()} ${title.ifBlank { fallback }}"
    }

    // Package titles use the subtitle font, shrunk unless the scope sets its own size.
    private fun fontForScope(scope: ScopePalette?): Font {
        // Starts from the subtitle font with the scope's name and size applied.
        val resolved = resolveFont(scope, subtitleFont)

        // An explicit size in the scope is used as given.
        if (scope?.fontSize != null) {
            return resolved
        }

        // Otherwise the size is scaled to 86 percent with a floor of 9. Example: a resolved size
        // of 12 becomes 10.32, and 10 would become 8.6 and be held at 9.
        return resolved.copy(
            size = (resolved.size * 0.86f).coerceAtLeast(9f),
        )
    }

    /**
     * Maps a cluster id of the form owner plus "__cluster" back to the owner's node id. Example:
     * "api__cluster" gives "api"; any other id gives null.
     */
    private fun ownerIdOf(clusterId: String): NodeId? {
        val suffixed = clusterId.takeIf { it.endsWith("__cluster") }

        if (suffixed != null) {
            val ownerId = suffixed.removeSuffix("__cluster")
            return NodeId(ownerId)
        }

        return null
    }

    // Pushes overlapping siblings to the right until nothing moves or eight passes are done.
    private fun separateOverlaps(
        diagram: DiagramModel,
        laidOut: LaidOutDiagram,
    ): LaidOutDiagram {
        // Horizontal gap enforced between overlapping siblings.
        val gap = 76f

        // Working copy of node boxes; the input layout is not changed.
        val boxes = LinkedHashMap(laidOut.nodeBoxes)

        // Ports and targeted notes are left out because placePorts and attachNotes position them
        // afterwards.
        val regular = diagram.nodes
            .filter { !isPortOrNote(it) }

        val ids = regular
            .map { it.id }
            .toSet()

        // A node without PARENT maps to the empty string, so all top-level nodes form one sibling
        // group.
        val parents = regular.associate { node ->
            node.id to (node.attributes[PARENT] ?: "")
        }

        // Counts passes so the loop stops after eight even if boxes keep moving.
        var pass = 0

        do {
            var moved = false

            pass++

            val ordered = ids.mapNotNull { id ->
                boxes[id]?.let { box ->
                    id to box
                }
            }.sortedWith(
                compareBy<Pair<NodeId, Rect>> { it.second.left }
                    .thenBy { it.second.top },
            )

            // Pairs are compared in left-then-top order using the positions captured at the start
            // of the pass, so a box moved in this pass is seen at its new place only in the next
            // pass; that is why the loop repeats.
            for (first in ordered.indices) {
                val (firstId, firstBox) = ordered[first]

                for (second in first + 1 until ordered.size) {
                    val (secondId, secondBox) = ordered[second]

                    // Only siblings under the same parent whose vertical spans overlap are pushed;
                    // boxes that sit above one another are left alone.
                    if (
                        parents[firstId] == parents[secondId] &&
                        overlapsY(firstBox, secondBox)
                    ) {
                        // Example: first box right at 200 gives minLeft 276, so a second box
                        // starting at 250 is shifted right by 26.
                        val minLeft = firstBox.right + gap

                        // Written as a negation, so a NaN left edge also counts as too close and
                        // gets shifted.
                        if (!(secondBox.left >= minLeft)) {
                            boxes[secondId] =
                                shiftBox(
                                    secondBox,
                                    minLeft - secondBox.left,
                                    0f,
                                )

                            // Any shift forces another pass, up to the cap of eight.
                            moved = true
                        }
                    }
                }
            }
        } while (moved && pass < 8)

        // Bounds are recomputed from the moved node boxes and the cluster boxes already in the
        // layout.
        return laidOut.copy(
            nodeBoxes = boxes,
            bounds = boundsOf(boxes.values + laidOut.clusterBoxes.values),
        )
    }

    /**
     * Returns the drawing bounds for a set of boxes. Left and top are pulled to at most 0 so the
     * origin is always inside, and 20 is added on the right and bottom. Example: boxes from (30,
     * 40) to (500, 300) give (0, 0, 520, 320). An empty set gives a fixed 400 by 240 area.
     */
    private fun boundsOf(boxes: Collection<Rect>): Rect {
        if (boxes.isEmpty()) {
            return Rect(0f, 0f, 400f, 240f)
        }

        val left = boxes.minOf { it.left }.coerceAtMost(0f)
        val top = boxes.minOf { it.top }.coerceAtMost(0f)
        val right = boxes.maxOf { it.right }
        val bottom = boxes.maxOf { it.bottom }

        return Rect(
            left,
            top,
            right + 20f,
            bottom + 20f,
        )
    }

    /**
     * Emits draw commands in a fixed order: background, packages, nodes, then edges with their
     * arrowheads and labels. Layering within that list is carried by the explicit zIndex values.
     */
    private fun buildDrawables(
        diagram: DiagramModel,
        laidOut: LaidOutDiagram,
        currentPalette: ComponentPalette,
        labelBoxes: Map<Int, Rect>,
    ): List<DrawEntity> {
        val commands = PlantUmlExporter.builder(
            diagram,
            laidOut,
        )

        // The background covers the full bounds at zIndex 0.
        val root = laidOut.bounds

        commands.add(
            DrawCommand.BoxElement(
                rect = Rect(
                    Point(
                        root.left,
                        root.top,
                    ),
                    Size(
                        root.size.width,
                        root.size.height,
                    ),
                ),
                color = colors.background,
                zIndex = 0,
            ),
        )

        // Only top-level clusters are passed; drawPackage recurses into children itself.
        diagram.clusters.forEach { cluster ->
            drawPackage(
                cluster,
                laidOut.clusterBoxes,
                commands,
                currentPalette,
                colors,
            )
        }

        // Every node is drawn, including ports and notes; drawComponent returns early for a node
        // with no box.
        diagram.nodes.forEach { node ->
            drawComponent(
                node,
                diagram,
                laidOut,
                commands,
                currentPalette,
                colors,
            )
        }

        // Edge layouts and diagram edges are paired by index, and labelBoxes uses the same index.
        // A layout with no matching edge is skipped.
        laidOut.edgeLayouts.forEachIndexed { index, edgeLayout ->
            diagram.edges.getOrNull(index)?.let { edge ->
                drawEdge(
                    edge,
                    edgeLayout,
                    labelBoxes[index],
                    commands,
                    colors,
                )
            }
        }

        return commands.build()
    }

    /**
     * Draws one package frame with a dashed border and a title tab, then its children.
     */
    private fun drawPackage(
        cluster: Cluster,
        clusterBoxes: Map<NodeId, Rect>,
        commands: MutableList<DrawCommand>,
        currentPalette: ComponentPalette,
        colors: ComponentColors,
    ) {
        // No box means layoutPackageNode found nothing inside, which also means no child has a
        // box, so skipping the recursion below loses nothing.
        val box = clusterBoxes[cluster.id] ?: return

        // The cluster style already carries any scope colours from applyPaletteToPackage; missing
        // values fall back to the theme colours.
        val fill = cluster.style.fill?.let { Color(it.argb) } ?: colors.packageFill
        val stroke = cluster.style.stroke?.let { Color(it.argb) } ?: colors.packageStroke

        // Dash pattern of 7 on, 5 off; the width defaults to 1.5 when the style sets none.
        val dashed = StrokeStyle(
            cluster.style.strokeWidth ?: 1.5f,
            listOf(
                7f,
                5f,
            ),
        )

        // Shadows use shadowColor, the theme's shadow colour at alpha 0x38, in a box shifted by 4.
        val scope = currentPalette.scopes[packageNameParts(cluster).first.lowercase()]

        // Drawn first so the shifted shadow sits under the fill.
        if (scope?.shadowing == true) {
            commands += DrawCommand.BoxElement(
                StyleParser.offsetRect(box, 4f, 4f),
                shadowColor,
                14f,
                0,
            )
        }

        // Fill at zIndex 0 and border at 1, both with corner radius 14.
        commands += DrawCommand.BoxElement(
            box,
            fill,
            14f,
            0,
        )

        commands += DrawCommand.BorderOp(
            box,
            dashed,
            stroke,
            14f,
            1,
        )

        // Split again here for the kind and title used in the tab text.
        val parts = packageNameParts(cluster)
        val kind = parts.first

        val titleScope = currentPalette.scopes[kind.lowercase()]
        // The scope's text colour wins over the theme's package text colour.
        val textColor = titleScope?.text?.let { Color(it.argb) } ?: colors.packageText

        val label = composeLabel(
            kind,
            parts.second,
            cluster.id.value,
        )

        // Same font as layoutPackageNode measured with, so the tab fits the header space reserved
        // for it.
        val font = fontForScope(scope)

        val measured = textMeasurer.measure(label, font)

        // Tab width is the label plus 22, capped at the box width minus 24, with a floor of 40.
        // Example: a 60 wide label in a 300 wide box gives 82; in a 50 wide box the cap of 26 is
        // lifted to 40.
        val tabWidth = (measured.width + 22f)
            .coerceAtMost(box.size.width - 24f)
            .coerceAtLeast(40f)

        // Example: a label 14 high gives a tab 24 high; anything shorter than 12 is lifted to 22.
        val tabHeight = (measured.height + 10f).coerceAtLeast(22f)

        // The tab is inset 12 from the left edge and 8 from the top.
        val tab = Rect(
            box.left + 12f,
            box.top + 8f,
            box.left + 12f + tabWidth,
            box.top + 8f + tabHeight,
        )

        // Tab fill, tab border and title text use zIndex 2, 3 and 4, above the package fill and
        // border.
        commands += DrawCommand.BoxElement(
            tab,
            colors.packageTitleFill,
            12f,
            2,
        )

        commands += DrawCommand.BorderOp(
            tab,
            StrokeStyle(1f),
            stroke,
            12f,
            3,
        )

        // Text starts 10 inside the tab and is centred vertically on it.
        commands += DrawCommand.TextElement(
            text = label,
            position = Point(
                tab.left + 10f,
                (tab.top + tab.bottom) / 2f,
            ),
            font = font,
            color = textColor,
            maxWidth = measured.width + 2f,
            align = TextAlign.START,
            baseline = TextBaseline.MIDDLE,
            zIndex = 4,
        )

        // Children are drawn after their parent, so their commands follow in the list.
        cluster.children.forEach { child ->
            drawPackage(
                child,
                clusterBoxes,
                commands,
                currentPalette,
                colors,
            )
        }
    }

    /**
     * Draws one node according to its kind: a folded-corner note, a round port or interface with
     * an outside label, or a rounded box with optional kind marks.
     */
    private fun drawComponent(
        node: Node,
        diagram: DiagramModel,
        laidOut: LaidOutDiagram,
        commands: MutableList<DrawCommand>,
        currentPalette: ComponentPalette,
        colors: ComponentColors,
    ) {
        // A node without a box is silently skipped.
        val box = laidOut.nodeBoxes[node.id] ?: return

        // Notes default to the note colours; every other kind uses the node colours.
        val defaultFill =
            if (node.attributes[KIND] == KIND_NOTE) {
                colors.noteFill
            } else {
                colors.nodeFill
            }

        val defaultStroke =
            if (node.attributes[KIND] == KIND_NOTE) {
                colors.noteStroke
            } else {
                colors.nodeStroke
            }

        val defaultText =
            if (node.attributes[KIND] == KIND_NOTE) {
                colors.noteText
            } else {
                colors.nodeText
            }

        // Style values, already merged with scope values by applyPalette, take precedence over the
        // defaults.
        val fill = node.style.fill?.let { Color(it.argb) } ?: defaultFill
        val stroke = node.style.stroke?.let { Color(it.argb) } ?: defaultStroke
        val textColor = node.style.textColor?.let { Color(it.argb) } ?: defaultText

        // The outline width defaults to 1.5 when neither the node nor its scope sets one.
        val outline = StrokeStyle(node.style.strokeWidth ?: 1.5f)

        val label = labelText(node)

        val kind = node.attributes[KIND]

        val scope = currentPalette.scopes[kind]

        // Fonts are resolved per kind so drawing matches what measureNodeSize measured.
        val labelFont = resolveFont(scope, titleFont)
        val smallFont = resolveFont(scope, smallLabelFont)

        when (kind) {
            // The note body is drawn by drawNoteBox; only the text is added here.
            KIND_NOTE -> {
                drawNoteBox(
                    box,
                    fill,
                    stroke,
                    outline,
                    commands,
                    scope?.shadowing == true,
                )

                // Text is inset 12 and 10 from the top left with a top baseline, and wraps to the
                // box width less 24.
                commands += DrawCommand.TextElement(
                    text = label,
                    position = Point(
                        box.left + 12f,
                        box.top + 10f,
                    ),
                    font = labelFont,
                    color = textColor,
                    maxWidth = box.size.width - 24f,
                    align = TextAlign.START,
                    baseline = TextBaseline.TOP,
                    zIndex = 7,
                )

                return
            }

            // Ports and interfaces are drawn as rounded boxes whose corner radius is half the
            // shorter side, so a square box becomes a circle.
            KIND_PORT,
            KIND_INTERFACE,
            -> {
                // Example: a 24 by 24 box gives radius 12.
                val radius = minOf(
                    box.size.width,
                    box.size.height,
                ) / 2f

                // Shadow, fill and border use zIndex 3, 4 and 5, below the label at 6.
                if (scope?.shadowing == true) {
                    commands += DrawCommand.BoxElement(
                        StyleParser.offsetRect(box, 4f, 4f),
                        shadowColor,
                        radius,
                        3,
                    )
                }

                commands += DrawCommand.BoxElement(
                    box,
                    fill,
                    radius,
                    4,
                )

                commands += DrawCommand.BorderOp(
                    box,
                    outline,
                    stroke,
                    radius,
                    5,
                )

                // The label sits outside the port, on the host side found by placedPortSide. If
                // there is no host it sits below the box.
                val anchor = portAnchor(node, box, laidOut)
                // Alignment and baseline come from the side of the host the port was placed on, so
                // the text grows away from the host.
                val align = portAlignment(node, laidOut)
                val baseline = portBaseline(node, laidOut)

                // maxWidth 120 matches the limit used when the port or interface was measured.
                commands += DrawCommand.TextElement(
                    text = label,
                    position = anchor,
                    font = if (kind == KIND_PORT) smallFont else labelFont,
                    color = textColor,
                    maxWidth = 120f,
                    align = align,
                    baseline = baseline,
                    zIndex = 6,
                )

                // Interfaces also get an "I" mark in the box centre in the stroke colour.
                if (kind == KIND_INTERFACE) {
                    commands += DrawCommand.TextElement(
                        text = "I",
                        position = Point(
                            (box.left + box.right) / 2f,
                            (box.top + box.bottom) / 2f,
                        ),
                        font = smallFont,
                        color = stroke,
                        align = TextAlign.CENTER,
                        baseline = TextBaseline.MIDDLE,
                        zIndex = 6,
                    )
                }

                return
            }

            else -> {
                // Radius 10 for circle-shaped nodes and 8 for the rest.
                val radius =
                    if (node.shape == NodeShape.ShapeCircle) {
                        10f
                    } else {
                        8f
                    }

                if (scope?.shadowing == true) {
                    commands += DrawCommand.BoxElement(
                        StyleParser.offsetRect(box, 4f, 4f),
                        shadowColor,
                        radius,
                        3,
                    )
                }

                commands += DrawCommand.BoxElement(
                    box,
                    fill,
                    radius,
                    4,
                )

                commands += DrawCommand.BorderOp(
                    box,
                    outline,
                    stroke,
                    radius,
                    5,
                )

                // Components get a small 14 by 14 mark inset 8 from the top right corner.
                if (kind == KIND_COMPONENT) {
                    val icon = Rect(
                        box.right - 22f,
                        box.top + 8f,
                        box.right - 8f,
                        box.top + 22f,
                    )

                    commands += DrawCommand.BorderOp(
                        icon,
                        StrokeStyle(1f),
                        stroke,
                        2f,
                        6,
                    )

                    // Two short horizontal lines inside the mark, 5 and 9 below its top and inset
                    // 3 on each side.
                    commands += DrawCommand.PathElement(
                        PathShape(
                            listOf(
                                PathSegment.MoveTo(
                                    Point(
                                        icon.left + 3f,
                                        icon.top + 5f,
                                    ),
                                ),
                                PathSegment.LineTo(
                                    Point(
                                        icon.right - 3f,
                                        icon.top + 5f,
                                    ),
                                ),
                                PathSegment.MoveTo(
                                    Point(
                                        icon.left + 3f,
                                        icon.top + 9f,
                                    ),
                                ),
                                PathSegment.LineTo(
                                    Point(
                                        icon.right - 3f,
                                        icon.top + 9f,
                                    ),
                                ),
                            ),
                        ),
                        StrokeStyle(1f),
                        stroke,
                        6,
                    )
                }

                // Same test as the portCounts built in createLayout, but limited to components.
                val hasPorts =
                    kind == KIND_COMPONENT &&
                        diagram.nodes.any { other ->
                            other.attributes[KIND] == KIND_PORT &&
                                other.attributes[PORT_HOST] == node.id.value
                        }

                // Hosts with ports were measured 58 taller rather than 28, and their label sits 28
                // below the top instead of at the vertical centre.
                val labelY =
                    if (hasPorts) {
                        box.top + 28f
                    } else {
                        (box.top + box.bottom) / 2f
                    }

                // The label is centred horizontally and wraps to the box width less 20.
                commands += DrawCommand.TextElement(
                    text = label,
                    position = Point(
                        (box.left + box.right) / 2f,
                        labelY,
                    ),
                    font = labelFont,
                    color = textColor,
                    maxWidth = box.size.width - 20f,
                    align = TextAlign.CENTER,
                    baseline = TextBaseline.MIDDLE,
                    zIndex = 7,
                )

                // Queues get a "Q" mark at the top left corner, above the label layer.
                if (kind == KIND_QUEUE) {
                    commands += DrawCommand.TextElement(
                        text = "Q",
                        position = Point(
                            box.left + 12f,
                            box.top + 10f,
                        ),
                        font = smallFont,
                        color = stroke,
                        align = TextAlign.START,
                        baseline = TextBaseline.TOP,
                        zIndex = 8,
                    )
                }
            }
        }
    }

    // Places ports on the sides of their host boxes and reroutes the edges that touch them.
    private fun placePorts(
        diagram: DiagramModel,
        laidOut: LaidOutDiagram,
    ): LaidOutDiagram {
        // Collects every port node; a diagram without ports returns the layout untouched.
        val ports = diagram.nodes.filter { it.attributes[KIND] == KIND_PORT }

        if (ports.isEmpty()) {
            return laidOut
        }

        // Working copies; the input layout is not changed.
        val boxes = LinkedHashMap(laidOut.nodeBoxes)

        val edgeLayouts = laidOut.edgeLayouts.toMutableList()

        // LinkedHashMap keeps hosts in the order their first port appears.
        val portsByHost = LinkedHashMap<NodeId, MutableList<Node>>()

        // A port whose host attribute is missing, or whose host has no box, is left at whatever
        // box it already has.
        ports.forEach { port ->
            val host = port.attributes[PORT_HOST] ?: return@forEach
            val hostId = NodeId(host)

            if (boxes.containsKey(hostId)) {
                portsByHost.getOrPut(hostId) { ArrayList() }.add(port)
            }
        }

        // Ports on each host are spread along the side chosen by portSide.
        portsByHost.forEach { (hostId, hostPorts) ->
            val hostBox = boxes[hostId] ?: return@forEach

            // Groups one host's ports by side so each side's ports are spaced independently.
            val bySide = hostPorts.groupBy { port ->
                portSide(port, diagram)
            }

            // Within one side every port gets the same side offset from portOrderOffset, so only
            // its edge count orders it, and stable sorting keeps declaration order on ties.
            bySide.forEach { (side, sidePorts) ->
                val sorted = sidePorts.sortedWith(
                    compareBy { port ->
                        portOrderOffset(port, diagram, side)
                    },
                )

                // Size falls back from the laid-out box to the size recorded during measuring,
                // then to 24 by 24.
                sorted.forEachIndexed { index, port ->
                    val size =
                        boxes[port.id]?.size
                            ?: nodeSizes[port.id]
                            ?: Size(24f, 24f)

                    // Each port is centred on the host edge at an even spacing; see portPoint.
                    boxes[port.id] =
                        portBox(
                            hostBox,
                            size,
                            side,
                            index,
                            sorted.size,
                        )
                }
            }
        }

        // Every edge touching a port gets a fresh route to the port's new position. The index
        // matches diagram.edges; an index past the end of the list is appended instead.
        diagram.edges.forEachIndexed { index, edge ->
            val edgeLayout = portEdgeLayout(edge, diagram, boxes) ?: return@forEachIndexed

            if (index < edgeLayouts.size) {
                edgeLayouts[index] = edgeLayout
            } else {
                edgeLayouts += edgeLayout
            }
        }

        // Bounds are recomputed because ports now stick out past their hosts.
        return laidOut.copy(
            nodeBoxes = boxes,
            edgeLayouts = edgeLayouts,
            bounds = boundsOf(boxes.values + laidOut.clusterBoxes.values),
        )
    }

    /**
     * Places each targeted note beside its target and replaces the layout of its note-to-target
     * edge with a straight two-point link.
     */
    private fun attachNotes(
        diagram: DiagramModel,
        laidOut: LaidOutDiagram,
    ): LaidOutDiagram {
        // All notes are collected, but those without a target are skipped in the loop and keep
        // their laid-out box.
        val notes = diagram.nodes.filter { it.attributes[KIND] == KIND_NOTE }

        if (notes.isEmpty()) {
            return laidOut
        }

        val boxes = LinkedHashMap(laidOut.nodeBoxes)
        val edgeLayouts = laidOut.edgeLayouts.toMutableList()

        notes.forEach { note ->
            val target = note.attributes[NOTE_TARGET] ?: return@forEach
            val targetId = NodeId(target)
            // An empty placement falls through to the right-hand placement in placeNoteBox and
            // edgeAnchors.
            val placement = note.attributes[NOTE_PLACEMENT] ?: ""

            // A note whose target has no box stays where it is.
            val targetBox =
                boxes[targetId]
                    ?: return@forEach

            // Targeted notes usually have no box from layout, since normalizePorts left them out,
            // so the box is built at the origin from the recorded size, or 120 by 54.
            val noteBox =
                boxes[note.id]
                    ?: Rect(
                        Point(0f, 0f),
                        nodeSizes[note.id] ?: Size(120f, 54f),
                    )

            // Boxes near the note that it should not cover; see collectSiblings.
            val siblings = collectSiblings(
                diagram,
                note.id,
                targetId,
                boxes,
            )

            val placed =
                placeNoteBox(
                    noteBox.size,
                    targetBox,
                    placement,
                    siblings,
                )

            // Written back at once, so a later note in the loop sees this one as an obstacle.
            boxes[note.id] = placed

            // Only the first edge running from this note to its target is rerouted; an edge in the
            // other direction is not matched.
            val edgeIndex = diagram.edges.indexOfFirst { edge ->
                edge.from == note.id &&
                    edge.to == targetId
            }

            if (edgeIndex >= 0) {
                // A polyline of the two anchor points from edgeAnchors.
                val edgeLayout = EdgeLayout(
                    note.id,
                    targetId,
                    edgeAnchors(
                        placed,
                        targetBox,
                        placement,
                    ),
                    RouteKind.Polyline,
                )

                // Same index as diagram.edges when in range; otherwise the layout is appended.
                if (edgeIndex < edgeLayouts.size) {
                    edgeLayouts[edgeIndex] = edgeLayout
                } else {
                    edgeLayouts += edgeLayout
                }
            }
        }

        return laidOut.copy(
            nodeBoxes = boxes,
            edgeLayouts = edgeLayouts,
            bounds = boundsOf(boxes.values + laidOut.clusterBoxes.values),
        )
    }

    private fun routeAllEdges(
        diagram: DiagramModel,
        laidOut: LaidOutDiagram,
    ): LaidOutDiagram {
        // An arrow may end on a package, whose box then stands in for a node box. No edge is
        // dropped: drawing pairs edge layouts with diagram.edges by index.
        val boxes = laidOut.clusterBoxes + laidOut.nodeBoxes
        val edgeLayouts = diagram.edges.map { edge ->
            edgeLayoutFor(edge, diagram, boxes) ?: EdgeLayout(edge.from, edge.to, emptyList(), RouteKind.Polyline)
        }

        // Bounds cover node and cluster boxes only; route points are not included.
        return laidOut.copy(
            edgeLayouts = edgeLayouts,
            bounds = boundsOf(laidOut.nodeBoxes.values + laidOut.clusterBoxes.values),
        )
    }

    /**
     * Routes one edge: note sources get a straight anchor-to-anchor link, edges touching a port
     * use portEdgeLayout, and the rest get a clipped orthogonal path. Returns null when either end
     * has no box.
     */
    private fun edgeLayoutFor(
        edge: Edge,
        diagram: DiagramModel,
        boxes: Map<NodeId, Rect>,
    ): EdgeLayout? {
        // May be null when the source is a package rather than a node; the note and port branches
        // then do not apply.
        val fromNode =
            diagram.nodes.firstOrNull { node ->
                node.id == edge.from
            }

        // boxes includes cluster boxes, so an edge whose end is a package id still finds a box.
        val fromBox = boxes[edge.from] ?: return null
        val toBox = boxes[edge.to] ?: return null

        // The note branch depends only on the source kind.
        if (fromNode?.attributes?.get(KIND) == KIND_NOTE) {
            // Uses the note's own placement so the link leaves from the side facing its target.
            val placement = fromNode.attributes[NOTE_PLACEMENT] ?: ""

            return EdgeLayout(
                edge.from,
                edge.to,
                edgeAnchors(fromBox, toBox, placement),
                RouteKind.Polyline,
            )
        }

        // Returns null unless a node at one end is a port.
        val portLayout = portEdgeLayout(edge, diagram, boxes)

        if (portLayout != null) {
            return portLayout
        }

        // Each end is clipped to its box along the line between the two centres. Example: boxes
        // centred at (50, 25) and (250, 25), each 100 wide, give endpoints (100, 25) and (200,
        // 25).
        val start = clipToBoundary(fromBox, centerOf(toBox))
        val end = clipToBoundary(toBox, centerOf(fromBox))

        return EdgeLayout(
            edge.from,
            edge.to,
            orthogonalPath(start, end),
            RouteKind.Polyline,
        )
    }

    // Picks a free spot for each edge label, falling back to the least crowded candidate.
    private fun layoutEdgeLabels(
        diagram: DiagramModel,
        laidOut: LaidOutDiagram,
    ): Map<Int, Rect> {
        // Node boxes are grown by 8 sideways and 6 vertically so labels keep clear of their
        // outlines.
        val obstacles = ArrayList<Rect>()

        obstacles.addAll(
            laidOut.nodeBoxes.values.map { box ->
                expand(box, 8f, 6f)
            },
        )

        // Port labels sit outside the port boxes, so their estimated text boxes are obstacles too.
        obstacles.addAll(portBoxes(diagram, laidOut))

        // Keyed by edge index, the index drawEdge uses to look labels up.
        val placed = LinkedHashMap<Int, Rect>()

        diagram.edges.forEachIndexed { index, edge ->
            val label = edge.label

            // Edges without a text label, or with only whitespace, get no entry here.
            if (label !is NodeLabel.TextLabel || label.text.isBlank()) {
                return@forEachIndexed
            }

            // An edge with no layout at its index gets no label box.
            val edgeLayout =
                laidOut.edgeLayouts.getOrNull(index)
                    ?: return@forEachIndexed

            // Candidates come in order of preference, nearest offset first, with the default spot
            // last.
            val candidates = edgeLabelCandidates(
                label.text,
                edgeLayout,
            )

            // The first candidate touching no obstacle wins; otherwise the one overlapping the
            // fewest, and minByOrNull keeps the earliest on a tie.
            val chosen =
                candidates.firstOrNull { candidate ->
                    obstacles.none { obstacle ->
                        overlaps(
                            obstacle,
                            candidate,
                        )
                    }
                } ?: candidates.minByOrNull { candidate ->
                    obstacles.count { obstacle ->
                        overlaps(obstacle, candidate)
                    }
                } ?: edgeLabelBoxPair(label.text, edgeLayout).second

            // Edges are processed in order, so an earlier label gets first choice of space.
            placed[index] = chosen

            // Each placed label becomes an obstacle grown by 8 by 4, keeping later labels away
            // from it.
            obstacles += expand(
                chosen,
                8f,
                4f,
            )
        }

        return placed
    }

    /**
     * Returns the boxes of nodes that share a parent with the note or with its target, excluding
     * the note, the target and all ports. Another note in the same group counts as a sibling.
     */
    private fun collectSiblings(
        diagram: DiagramModel,
        noteId: NodeId,
        targetId: NodeId,
        boxes: Map<NodeId, Rect>,
    ): List<Rect> {
        val note =
            diagram.nodes.firstOrNull { node ->
                node.id == noteId
            }

        // Null when the note has no PARENT; nodes without PARENT then compare equal to it and are
        // included.
        val noteParent = note?.attributes?.get(PARENT)

        val target =
            diagram.nodes.firstOrNull { node ->
                node.id == targetId
            }

        val targetParent = target?.attributes?.get(PARENT)

        return diagram.nodes
            .filter { node ->
                val isNote = node.id == noteId
                val isTarget = node.id == targetId
                val isPort = node.attributes[KIND] == KIND_PORT
                // A node qualifies when its parent matches either side's parent, so a note in one
                // package placed next to a target in another avoids both groups.
                val sameParent =
                    node.attributes[PARENT] == noteParent || node.attributes[PARENT] == targetParent

                !isNote && !isTarget && !isPort && sameParent
            }
            .mapNotNull { node ->
                boxes[node.id]
            }
    }

    /**
     * Places a note of the given size 18 away from the target on the placement side, centred along
     * that side, then moves it clear of obstacles. Example: target (100, 100, 240, 160) with a 120
     * by 54 note on the right gives left 258 and top 103.
     */
    private fun placeNoteBox(
        size: Size,
        target: Rect,
        placement: String,
        obstacles: List<Rect>,
    ): Rect {
        val gap = 18f

        // Placement is matched case-insensitively; any value other than bottom, top or left places
        // the note on the right.
        val initial =
            when (placement.lowercase()) {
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

                "left" ->
                    Rect(
                        Point(
                            target.left - size.width - gap,
                            target.top + (target.size.height - size.height) / 2f,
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

        // Only the overlap test and one move happen there; the result is not checked again.
        return nudgeBox(
            initial,
            placement,
            obstacles,
            gap,
        )
    }

    // Moves the box past the obstacles it overlaps, away from the target on the placement side.
    private fun nudgeBox(
        box: Rect,
        placement: String,
        obstacles: List<Rect>,
        gap: Float,
    ): Rect {
        // A box that overlaps nothing is returned unchanged.
        if (obstacles.none { overlaps(box, it) }) {
            return box
        }

        return when (placement.lowercase()) {
            "bottom" -> {
                // Below: among obstacles sharing horizontal span and reaching below the box top,
                // the lowest bottom is found and the box moves to 18 under it. Example: an
                // obstacle bottom at 300 puts the box top at 318.
                val edge =
                    obstacles
                        .filter { overlapsX(box, it) && it.bottom > box.top }
                        .maxOfOrNull { it.bottom }

                Rect(
                    Point(
                        box.left,
                        edge?.let { it + gap } ?: box.top,
                    ),
                    box.size,
                )
            }

            "top" -> {
                // Above: the highest top among matching obstacles is found and the box is moved so
                // its bottom sits 18 above it.
                val edge =
                    obstacles
                        .filter { overlapsX(box, it) && it.top < box.bottom }
                        .minOfOrNull { it.top }

                Rect(
                    Point(
                        box.left,
                        edge?.let { it - box.size.height - gap } ?: box.top,
                    ),
                    box.size,
                )
            }

            "left" -> {
                // Left: the leftmost left edge among vertically overlapping obstacles is found and
                // the box is moved so its right edge sits 18 to the left of it.
                val edge =
                    obstacles
                        .filter { overlapsY(box, it) && it.left < box.right }
                        .minOfOrNull { it.left }

                Rect(
                    Point(
                        edge?.let { it - box.size.width - gap } ?: box.left,
                        box.top,
                    ),
                    box.size,
                )
            }

            else -> {
                // Right, the default: the box moves to 18 past the rightmost right edge among
                // vertically overlapping obstacles.
                val edge =
                    obstacles
                        .filter { overlapsY(box, it) && it.right > box.left }
                        .maxOfOrNull { it.right }

                Rect(
                    Point(
                        edge?.let { it + gap } ?: box.left,
                        box.top,
                    ),
                    box.size,
                )
            }
        }
    }

    /**
     * Returns two points joining the note side that faces the target to the target side facing the
     * note. Example: for a bottom note, the link runs from the note's top centre to the target's
     * bottom centre.
     */
    private fun edgeAnchors(
        note: Rect,
        target: Rect,
        placement: String,
    ): List<Point> {
        return when (placement.lowercase()) {
            "bottom" ->
                listOf(
                    Point(
                        (note.left + note.right) / 2f,
                        note.top,
                    ),
                    Point(
                        (target.left + target.right) / 2f,
                        target.bottom,
                    ),
                )

            "top" ->
                listOf(
                    Point(
                        (note.left + note.right) / 2f,
                        note.bottom,
                    ),
                    Point(
                        (target.left + target.right) / 2f,
                        target.top,
                    ),
                )

            "left" ->
                listOf(
                    Point(
                        note.right,
                        (note.top + note.bottom) / 2f,
                    ),
                    Point(
                        target.left,
                        (target.top + target.bottom) / 2f,
                    ),
                )

            else ->
                listOf(
                    Point(
                        note.left,
                        (note.top + note.bottom) / 2f,
                    ),
                    Point(
                        target.right,
                        (target.top + target.bottom) / 2f,
                    ),
                )
        }
    }

    /**
     * Returns a box of the given size centred on the port's point along the host edge, so half of
     * it lies outside the host.
     */
    private fun portBox(
        hostRect: Rect,
        size: Size,
        side: Side,
        index: Int,
        total: Int,
    ): Rect {
        val center = portPoint(
            hostRect,
            side,
            index,
            total,
        )

        return Rect(
            Point(
                center.x - size.width / 2f,
                center.y - size.height / 2f,
            ),
            size,
        )
    }

    /**
     * Spaces ports evenly along a host side without touching the corners. Example: two ports on
     * the left of a host with top 100 and height 90 get fractions 1/3 and 2/3, giving y 130 and
     * 160 at the host's left edge.
     */
    private fun portPoint(
        hostRect: Rect,
        side: Side,
        index: Int,
        total: Int,
    ): Point {
        // total + 1 gaps, so fractions never reach 0 or 1.
        val fraction = (index + 1f) / (total + 1f)

        return when (side) {
            Side.Left ->
                Point(
                    hostRect.left,
                    hostRect.top + hostRect.size.height * fraction,
                )

            Side.Right ->
                Point(
                    hostRect.right,
                    hostRect.top + hostRect.size.height * fraction,
                )

            Side.Top ->
                Point(
                    hostRect.left + hostRect.size.width * fraction,
                    hostRect.top,
                )

            Side.Bottom ->
                Point(
                    hostRect.left + hostRect.size.width * fraction,
                    hostRect.bottom,
                )
        }
    }

    /**
     * Picks the host side for a port: a declared in or out direction wins; otherwise the port's
     * edge counts decide, and ties, including a port with no edges, go to the input side.
     */
    private fun portSide(
        port: Node,
        diagram: DiagramModel,
    ): Side {
        val declared = port.attributes[PORT_DIR]

        // With no configured direction, left-to-right is assumed.
        val direction =
            diagram.config.direction
                ?: PortDirection.LeftToRight

        if (declared == PORT_DIR_IN) {
            return sideForIn(direction)
        }

        if (declared == PORT_DIR_OUT) {
            return sideForOut(direction)
        }

        // Counts edges into and out of this port across the whole diagram.
        val incoming =
            diagram.edges.count { edge ->
                edge.to == port.id
            }

        val outgoing =
            diagram.edges.count { edge ->
                edge.from == port.id
            }

        return when {
            outgoing > incoming -> sideForOut(direction)
            incoming > outgoing -> sideForIn(direction)
            else -> sideForIn(direction)
        }
    }

    /**
     * Input side faces where flow comes from. Example: left-to-right gives Left, top-to-bottom
     * gives Top; Unspecified behaves as left-to-right.
     */
    private fun sideForIn(direction: PortDirection): Side =
        when (direction) {
            PortDirection.LeftToRight -> Side.Left
            PortDirection.RightToLeft -> Side.Right
            PortDirection.TopToBottom -> Side.Top
            PortDirection.BottomToTop -> Side.Bottom
            PortDirection.Unspecified -> Side.Left
        }

    /**
     * Output side is the opposite edge. Example: left-to-right gives Right; Unspecified also gives
     * Right.
     */
    private fun sideForOut(direction: PortDirection): Side =
        when (direction) {
            PortDirection.LeftToRight -> Side.Right
            PortDirection.RightToLeft -> Side.Left
            PortDirection.TopToBottom -> Side.Bottom
            PortDirection.BottomToTop -> Side.Top
            PortDirection.Unspecified -> Side.Right
        }

    // Sort key for ports on one side: right and bottom sides after left and top, then by edge count.
    private fun portOrderOffset(
        port: Node,
        diagram: DiagramModel,
        side: Side,
    ): Int {
        // Edges touching the port at either end.
        val edgeCount =
            diagram.edges.count { edge ->
                edge.from == port.id ||
                    edge.to == port.id
            }

        val sideOffset =
            when (side) {
                Side.Left,
                Side.Top,
                -> 0

                Side.Right,
                Side.Bottom,
                -> 1000
            }

        // Example: a port with 3 edges on the right side gets 1003, one with 1 edge gets 1001, so
        // the latter comes first on that side.
        return sideOffset + edgeCount
    }

    /**
     * Routes an edge that has a port at either end: port ends use the port centre, other ends are
     * clipped toward the opposite box. Returns null when either end is not a node, has no box, or
     * neither end is a port.
     */
    private fun portEdgeLayout(
        edge: Edge,
        diagram: DiagramModel,
        boxes: Map<NodeId, Rect>,
    ): EdgeLayout? {
        // Only node ids are searched, so an edge to a package never takes this route.
        val fromNode =
            diagram.nodes.firstOrNull { node ->
                node.id == edge.from
            } ?: return null

        val toNode =
            diagram.nodes.firstOrNull { node ->
                node.id == edge.to
            } ?: return null

        val fromBox = boxes[edge.from] ?: return null
        val toBox = boxes[edge.to] ?: return null

        val fromIsPort = fromNode.attributes[KIND] == KIND_PORT
        val toIsPort = toNode.attributes[KIND] == KIND_PORT

        if (!fromIsPort && !toIsPort) {
            return null
        }

        // The centre of a port box lies on the host edge, so the line meets the host exactly
        // there.
        val start =
            if (fromIsPort) {
                centerOf(fromBox)
            } else {
                clipToBoundary(
                    fromBox,
                    centerOf(toBox),
                )
            }

        val end =
            if (toIsPort) {
                centerOf(toBox)
            } else {
                clipToBoundary(
                    toBox,
                    centerOf(fromBox),
                )
            }

        return EdgeLayout(
            edge.from,
            edge.to,
            orthogonalPath(
                start,
                end,
            ),
            RouteKind.Polyline,
        )
    }

    /**
     * Returns the text drawn and measured for a node; an empty label falls back to the node id.
     * Also used by nodeSizer as its labelProvider.
     */
    internal fun labelText(node: Node): String =
        when (val label = node.label) {
            is NodeLabel.TextLabel -> label.text().ifEmpty { node.id.value }

            is NodeLabel.PieTitleRef ->
                label.text().ifEmpty { node.id.value }

            is NodeLabel.PieTitleNone ->
                label.text().ifEmpty { node.id.value }
        }

    /**
     * Splits a cluster label into kind and title at the first newline. Example:
     * "component\nBackend" gives kind "component" and title "Backend"; a single-line label gives
     * kind "package"; a non-text label gives "package" and the cluster id.
     */
    private fun packageNameParts(cluster: Cluster): Pair<String, String> {
        val label = cluster.label

        return when (label) {
            is NodeLabel.TextLabel -> {
                val text = label.text
                // limit 2 keeps any further newlines inside the title.
                val parts = text.split('\n', limit = 2)

                if (parts.size == 2) {
                    parts[0] to parts[1]
                } else {
                    KIND_PACKAGE to text
                }
            }

            else -> KIND_PACKAGE to cluster.id.value
        }
    }

    /**
     * Builds one ScopePalette for each of eleven element kinds from the diagram's config
     * attributes. Colours are read from fixed keys per kind, and fonts, line widths and shadowing
     * from keys produced by StyleResolver; any key not set gives null, meaning the element keeps
     * its own value.
     */
    private fun buildPalette(diagram: DiagramModel): ComponentPalette {
        // Every value in the palette comes from this one attribute map.
        val map = diagram.config.attributes

        val scopes = mapOf(
            KIND_COMPONENT
                to ScopePalette(
                fill = colorFromStyle(map, "plantuml.component.style.component.fill"),
                stroke = colorFromStyle(map, "plantuml.component.style.component.stroke"),
                text = colorFromStyle(map, "plantuml.component.style.component.text"),
                fontSize = floatFromStyle(map, StyleResolver.fontSizeKey(KIND_COMPONENT)),
                fontName = stringFromStyle(map, StyleResolver.fontNameKey(KIND_COMPONENT)),
                lineThickness = floatFromStyle(map, StyleResolver.lineThicknessKey(KIND_COMPONENT)),
                shadowing = boolFromStyle(map, StyleResolver.shadowingKey(KIND_COMPONENT)),
            ),

            KIND_INTERFACE
                to ScopePalette(
                fill = colorFromStyle(map, "plantuml.component.style.interface.fill"),
                stroke = colorFromStyle(map, "plantuml.component.style.interface.stroke"),
                text = colorFromStyle(map, "plantuml.component.style.interface.text"),
                fontSize = floatFromStyle(map, StyleResolver.fontSizeKey(KIND_INTERFACE)),
                fontName = stringFromStyle(map, StyleResolver.fontNameKey(KIND_INTERFACE)),
                lineThickness = floatFromStyle(map, StyleResolver.lineThicknessKey(KIND_INTERFACE)),
                shadowing = boolFromStyle(map, StyleResolver.shadowingKey(KIND_INTERFACE)),
            ),

            KIND_PORT
                to ScopePalette(
                fill = colorFromStyle(map, "plantuml.component.style.port.fill"),
                stroke = colorFromStyle(map, "plantuml.component.style.port.stroke"),
                text = colorFromStyle(map, "plantuml.component.style.port.text"),
                fontSize = floatFromStyle(map, StyleResolver.fontSizeKey(KIND_PORT)),
                fontName = stringFromStyle(map, StyleResolver.fontNameKey(KIND_PORT)),
                lineThickness = floatFromStyle(map, StyleResolver.lineThicknessKey(KIND_PORT)),
                shadowing = boolFromStyle(map, StyleResolver.shadowingKey(KIND_PORT)),
            ),

            KIND_DATABASE
                to ScopePalette(
                fill = colorFromStyle(map, "plantuml.component.style.database.fill"),
                stroke = colorFromStyle(map, "plantuml.component.style.database.stroke"),
                text = colorFromStyle(map, "plantuml.component.style.database.text"),
                fontSize = floatFromStyle(map, StyleResolver.fontSizeKey(KIND_DATABASE)),
                fontName = stringFromStyle(map, StyleResolver.fontNameKey(KIND_DATABASE)),
                lineThickness = floatFromStyle(map, StyleResolver.lineThicknessKey(KIND_DATABASE)),
                shadowing = boolFromStyle(map, StyleResolver.shadowingKey(KIND_DATABASE)),
            ),

            KIND_QUEUE
                to ScopePalette(
                fill = colorFromStyle(map, "plantuml.component.style.queue.fill"),
                stroke = colorFromStyle(map, "plantuml.component.style.queue.stroke"),
                text = colorFromStyle(map, "plantuml.component.style.queue.text"),
                fontSize = floatFromStyle(map, StyleResolver.fontSizeKey(KIND_QUEUE)),
                fontName = stringFromStyle(map, StyleResolver.fontNameKey(KIND_QUEUE)),
                lineThickness = floatFromStyle(map, StyleResolver.lineThicknessKey(KIND_QUEUE)),
                shadowing = boolFromStyle(map, StyleResolver.shadowingKey(KIND_QUEUE)),
            ),

            KIND_NOTE
                to ScopePalette(
                fill = colorFromStyle(map, "plantuml.component.style.note.fill"),
                stroke = colorFromStyle(map, "plantuml.component.style.note.stroke"),
                text = colorFromStyle(map, "plantuml.component.style.note.text"),
                fontSize = floatFromStyle(map, StyleResolver.fontSizeKey(KIND_NOTE)),
                fontName = stringFromStyle(map, StyleResolver.fontNameKey(KIND_NOTE)),
                lineThickness = floatFromStyle(map, StyleResolver.lineThicknessKey(KIND_NOTE)),
                shadowing = boolFromStyle(map, StyleResolver.shadowingKey(KIND_NOTE)),
            ),

            KIND_PACKAGE
                to ScopePalette(
                fill = colorFromStyle(map, "plantuml.component.style.package.fill"),
                stroke = colorFromStyle(map, "plantuml.component.style.package.stroke"),
                text = colorFromStyle(map, "plantuml.component.style.package.text"),
                fontSize = floatFromStyle(map, StyleResolver.fontSizeKey(KIND_PACKAGE)),
                fontName = stringFromStyle(map, StyleResolver.fontNameKey(KIND_PACKAGE)),
                lineThickness = floatFromStyle(map, StyleResolver.lineThicknessKey(KIND_PACKAGE)),
                shadowing = boolFromStyle(map, StyleResolver.shadowingKey(KIND_PACKAGE)),
            ),

            "rectangle"
                to ScopePalette(
                fill = colorFromStyle(map, "plantuml.component.style.rectangle.fill"),
                stroke = colorFromStyle(map, "plantuml.component.style.rectangle.stroke"),
                text = colorFromStyle(map, "plantuml.component.style.rectangle.text"),
                fontSize = floatFromStyle(map, StyleResolver.fontSizeKey("rectangle")),
                fontName = stringFromStyle(map, StyleResolver.fontNameKey("rectangle")),
                lineThickness = floatFromStyle(map, StyleResolver.lineThicknessKey("rectangle")),
                shadowing = boolFromStyle(map, StyleResolver.shadowingKey("rectangle")),
            ),

            "frame"
                to ScopePalette(
                fill = colorFromStyle(map, "plantuml.component.style.frame.fill"),
                stroke = colorFromStyle(map, "plantuml.component.style.frame.stroke"),
                text = colorFromStyle(map, "plantuml.component.style.frame.text"),
                fontSize = floatFromStyle(map, StyleResolver.fontSizeKey("frame")),
                fontName = stringFromStyle(map, StyleResolver.fontNameKey("frame")),
                lineThickness = floatFromStyle(map, StyleResolver.lineThicknessKey("frame")),
                shadowing = boolFromStyle(map, StyleResolver.shadowingKey("frame")),
            ),

            "cloud"
                to ScopePalette(
                fill = colorFromStyle(map, "plantuml.component.style.cloud.fill"),
                stroke = colorFromStyle(map, "plantuml.component.style.cloud.stroke"),
                text = colorFromStyle(map, "plantuml.component.style.cloud.text"),
                fontSize = floatFromStyle(map, StyleResolver.fontSizeKey("cloud")),
                fontName = stringFromStyle(map, StyleResolver.fontNameKey("cloud")),
                lineThickness = floatFromStyle(map, StyleResolver.lineThicknessKey("cloud")),
                shadowing = boolFromStyle(map, StyleResolver.shadowingKey("cloud")),
            ),

            "node"
                to ScopePalette(
                fill = colorFromStyle(map, "plantuml.component.style.node.fill"),
                stroke = colorFromStyle(map, "plantuml.component.style.node.stroke"),
                text = colorFromStyle(map, "plantuml.component.style.node.text"),
                fontSize = floatFromStyle(map, StyleResolver.fontSizeKey("node")),
                fontName = stringFromStyle(map, StyleResolver.fontNameKey("node")),
                lineThickness = floatFromStyle(map, StyleResolver.lineThicknessKey("node")),
                shadowing = boolFromStyle(map, StyleResolver.shadowingKey("node")),
            ),
        )

        // A single edge colour is read for all edges except note links; see applyPalette.
        return ComponentPalette(
            scopes = scopes,
            edgeColor = colorFromStyle(map, "plantuml.component.style.edge.color"),
        )
    }

    /**
     * The base font with the scope's font name and size applied; the size is passed as text.
     */
    private fun resolveFont(
        scope: ScopePalette?,
        base: Font,
    ): Font =
        StyleParser.withFontSize(
            base,
            scope?.fontName,
            scope?.fontSize?.toString(),
        )

    /**
     * Copies scope values into each node, edge and cluster style. A scope value overrides the
     * element's own style; only fields the scope leaves null keep the element's value.
     */
    private fun applyPalette(
        diagram: DiagramModel,
        currentPalette: ComponentPalette,
    ): DiagramModel {
        val nodes = diagram.nodes.map { node ->
            val kind = node.attributes[KIND]
            // Nodes whose kind has no scope, including nodes with no kind, are returned unchanged.
            val scope = currentPalette.scopes[kind]

            if (scope == null) {
                return@map node
            }

            val style = node.style

            node.copy(
                style = style.copy(
                    fill = scope.fill ?: node.style.fill,
                    stroke = scope.stroke ?: node.style.stroke,
                    strokeWidth = scope.lineThickness ?: node.style.strokeWidth,
                    textColor = scope.text ?: node.style.textColor,
                ),
            )
        }

        // An edge whose source id contains "__note_" takes the note scope's stroke; every other
        // edge takes the palette's edge colour, falling back to its own stroke in both cases.
        val edges = diagram.edges.map { edge ->
            val color =
                if (edge.from.value.contains("__note_")) {
                    val noteScope = currentPalette.scopes[KIND_NOTE]

                    if (noteScope != null) {
                        noteScope.stroke ?: edge.style.stroke
                    } else {
                        edge.style.stroke
                    }
                } else {
                    currentPalette.edgeColor ?: edge.style.stroke
                }

            edge.copy(
                style = edge.style.copy(stroke = color),
            )
        }

        // Clusters are styled recursively by the kind in their label.
        val clusters = diagram.clusters.map { cluster ->
            applyPaletteToPackage(cluster, currentPalette)
        }

        return diagram.copy(
            nodes = nodes,
            edges = edges,
            clusters = clusters,
        )
    }

    /**
     * Styles a cluster and all its descendants from the scope named by the lowercased kind in its
     * label. Example: a label beginning "Frame" uses the "frame" scope.
     */
    private fun applyPaletteToPackage(
        cluster: Cluster,
        currentPalette: ComponentPalette,
    ): Cluster {
        val kind = packageNameParts(cluster).first.lowercase()
        val scope = currentPalette.scopes[kind]
        val fill = scope?.fill ?: cluster.style.fill
        val stroke = scope?.stroke ?: cluster.style.stroke
        val lineThickness = scope?.lineThickness ?: cluster.style.strokeWidth

        val style = NodeStyle(
            fill,
            stroke,
            lineThickness,
        )

        // Every nested level is styled the same way.
        val children = cluster.children.map { child ->
            applyPaletteToPackage(child, currentPalette)
        }

        return cluster.copy(
            children = children,
            style = style,
        )
    }

    /**
     * These are approximate label boxes for ports, used as obstacles for edge labels. They are
     * measured in smallLabelFont and aligned the way drawComponent aligns them.
     */
    private fun portBoxes(
        diagram: DiagramModel,
        laidOut: LaidOutDiagram,
    ): List<Rect> {
        // Only ports with a laid-out box contribute.
        return diagram.nodes
            .filter { it.attributes[KIND] == KIND_PORT }
            .mapNotNull { port ->
                val box = laidOut.nodeBoxes[port.id] ?: return@mapNotNull null
                val label = labelText(port)

                val measured = textMeasurer.measure(label, smallLabelFont)

                // The text size padded by 8 horizontally and 4 vertically.
                val size = Size(
                    measured.width + 8f,
                    measured.height + 4f,
                )

                val anchor = portAnchor(port, box, laidOut)

                // The box is placed from the anchor the way the text is aligned: END puts it
                // entirely left of the anchor, CENTER centres it, START puts it to the right.
                // Example: a 40 by 16 box at anchor (100, 50) with END spans 60 to 100
                // horizontally and 42 to 58 vertically.
                when (portAlignment(port, laidOut)) {
                    TextAlign.END ->
                        Rect(
                            Point(
                                anchor.x - size.width,
                                anchor.y - size.height / 2f,
                            ),
                            size,
                        )

                    TextAlign.CENTER ->
                        Rect(
                            Point(
                                anchor.x - size.width / 2f,
                                anchor.y - size.height / 2f,
                            ),
                            size,
                        )

                    else ->
                        Rect(
                            Point(
                                anchor.x,
                                anchor.y - size.height / 2f,
                            ),
                            size,
                        )
                }
            }
    }

    /**
     * Returns a path of horizontal and vertical segments. Ends less than 1 apart on either axis
     * get a single straight segment; otherwise the path runs horizontal, vertical at the midpoint
     * x, then horizontal. Example: (0, 0) to (100, 50) gives (0, 0), (50, 0), (50, 50), (100, 50).
     */
    private fun orthogonalPath(
        start: Point,
        end: Point,
    ): List<Point> {
        if (
            abs(start.x - end.x) < 1f ||
            abs(start.y - end.y) < 1f
        ) {
            return listOf(
                start,
                end,
            )
        }

        val midX = (start.x + end.x) / 2f

        return listOf(
            start,
            Point(
                midX,
                start.y,
            ),
            Point(
                midX,
                end.y,
            ),
            end,
        )
    }

    /**
     * Centre of a box, used for routing and for working out port sides.
     */
    private fun centerOf(box: Rect): Point =
        Point(
            (box.left + box.right) / 2f,
            (box.top + box.bottom) / 2f,
        )

    /**
     * Strict comparisons, so boxes that only touch along an edge do not overlap.
     */
    private fun overlaps(
        first: Rect,
        second: Rect,
    ): Boolean =
        first.left < second.right &&
            first.right > second.left &&
            first.top < second.bottom &&
            first.bottom > second.top

    /**
     * Overlap of horizontal spans only.
     */
    private fun overlapsX(
        first: Rect,
        second: Rect,
    ): Boolean =
        first.left < second.right &&
            first.right > second.left

    /**
     * Overlap of vertical spans only.
     */
    private fun overlapsY(
        first: Rect,
        second: Rect,
    ): Boolean =
        first.top < second.bottom &&
            first.bottom > second.top

    /**
     * Returns the box moved by dx and dy, keeping its size.
     */
    private fun shiftBox(
        box: Rect,
        dx: Float,
        dy: Float,
    ): Rect =
        Rect(
            box.left + dx,
            box.top + dy,
            box.right + dx,
            box.bottom + dy,
        )

    /**
     * Returns the box grown by dx on each side and dy above and below.
     */
    private fun expand(
        source: Rect,
        dx: Float,
        dy: Float,
    ): Rect =
        Rect(
            source.left - dx,
            source.top - dy,
            source.right + dx,
            source.bottom + dy,
        )

    // Point where the line from the box center toward the given point leaves the box.
    private fun clipToBoundary(
        box: Rect,
        toward: Point,
    ): Point {
        // Works from the centre so the result lies on the box outline in the direction of toward.
        val center = centerOf(box)

        val dx = toward.x - center.x
        val dy = toward.y - center.y

        val halfWidth = box.size.width / 2f
        val halfHeight = box.size.height / 2f

        // A target at the exact centre returns the centre, avoiding division by zero.
        if (dx == 0f && dy == 0f) {
            return center
        }

        // The smaller scale is the one at which the line first reaches a side. Example: box (0, 0,
        // 100, 50) toward (250, 25) has dx 200 and dy 0, so the scale is 50/200 = 0.25 and the
        // result is (100, 25).
        val scale = minOf(
            if (dx == 0f) {
                Float.POSITIVE_INFINITY
            } else {
                halfWidth / abs(dx)
            },

            if (dy == 0f) {
                Float.POSITIVE_INFINITY
            } else {
                halfHeight / abs(dy)
            },
        )

        return Point(
            center.x + dx * scale,
            center.y + dy * scale,
        )
    }

    /**
     * Returns where a port's label starts: 8 outside the port on the side it sits on, or 12 below
     * the box when no side can be found.
     */
    private fun portAnchor(
        port: Node,
        box: Rect,
        laidOut: LaidOutDiagram,
    ): Point {
        val side =
            placedPortSide(
                port,
                laidOut,
            ) ?: return Point(
                (box.left + box.right) / 2f,
                box.bottom + 12f,
            )

        return when (side) {
            Side.Left ->
                Point(
                    box.left - 8f,
                    (box.top + box.bottom) / 2f,
                )

            Side.Right ->
                Point(
                    box.right + 8f,
                    (box.top + box.bottom) / 2f,
                )

            Side.Top ->
                Point(
                    (box.left + box.right) / 2f,
                    box.top - 8f,
                )

            Side.Bottom ->
                Point(
                    (box.left + box.right) / 2f,
                    box.bottom + 8f,
                )
        }
    }

    /**
     * Text on the left side ends at the anchor and text on the right side starts there; top,
     * bottom and unknown sides centre it.
     */
    private fun portAlignment(
        port: Node,
        laidOut: LaidOutDiagram,
    ): TextAlign {
        val side =
            placedPortSide(
                port,
                laidOut,
            )

        return when (side) {
            Side.Left -> TextAlign.END
            Side.Right -> TextAlign.START
            else -> TextAlign.CENTER
        }
    }

    /**
     * On the top side the text sits above the anchor, on the bottom side below it, and otherwise
     * it is centred vertically.
     */
    private fun portBaseline(
        port: Node,
        laidOut: LaidOutDiagram,
    ): TextBaseline {
        val side =
            placedPortSide(
                port,
                laidOut,
            )

        return when (side) {
            Side.Top -> TextBaseline.BOTTOM
            Side.Bottom -> TextBaseline.TOP
            else -> TextBaseline.MIDDLE
        }
    }

    // Side of the host box whose edge is nearest to the port's center.
    private fun placedPortSide(
        port: Node,
        laidOut: LaidOutDiagram,
    ): Side? {
        // Null when the port has no host attribute or either box is missing; callers then use
        // their default placement.
        val host = port.attributes[PORT_HOST] ?: return null
        val hostId = NodeId(host)

        val portBox = laidOut.nodeBoxes[port.id] ?: return null
        val hostBox = laidOut.nodeBoxes[hostId] ?: return null

        // portPoint centres ports exactly on a host edge, so the matching distance below is 0
        // after placePorts.
        val center = centerOf(portBox)

        val toLeft = abs(center.x - hostBox.left)
        val toRight = abs(center.x - hostBox.right)
        val toTop = abs(center.y - hostBox.top)
        val toBottom = abs(center.y - hostBox.bottom)

        val nearest = minOf(
            toLeft,
            toRight,
            toTop,
            toBottom,
        )

        // Ties are resolved in the order left, right, top, bottom.
        return when (nearest) {
            toLeft -> Side.Left
            toRight -> Side.Right
            toTop -> Side.Top
            else -> Side.Bottom
        }
    }

    /**
     * Draws an edge's path, arrowheads and label. Spline layouts are read as a start point
     * followed by groups of three control points; any other kind is drawn as straight segments.
     */
    private fun drawEdge(
        edge: Edge,
        edgeLayout: EdgeLayout,
        labelBox: Rect?,
        commands: MutableList<DrawCommand>,
        colors: ComponentColors,
    ) {
        val points = edgeLayout.points

        // A route with fewer than two points is not drawn at all, nor its arrowheads or label.
        if (points.size < 2) {
            return
        }

        val segments = ArrayList<PathSegment>(points.size)
        segments += PathSegment.MoveTo(points[0])

        if (edgeLayout.kind == RouteKind.Spline) {
            var index = 1

            // Example: 5 points give one cubic from points 1 to 3 and then a straight line to
            // point 4; 7 points give two cubics.
            while (index + 2 < points.size) {
                segments += PathSegment.CubicTo(
                    points[index],
                    points[index + 1],
                    points[index + 2],
                )

                index += 3
            }

            // Any points left over after the last full group are replaced by one line to the final
            // point.
            if (index < points.size) {
                segments += PathSegment.LineTo(points.last())
            }
        } else {
            for (index in 1 until points.size) {
                segments += PathSegment.LineTo(points[index])
            }
        }

        // The edge's own stroke, which applyPalette may have set, wins over the theme edge colour.
        val color = edge.style.stroke?.let { Color(it.argb) } ?: colors.edgeColor

        val stroke = StrokeStyle(
            edge.style.width ?: 1.5f,
            edge.style.dash,
        )

        // The path is drawn at zIndex 2, under nodes, arrowheads and labels.
        commands += DrawCommand.PathElement(
            PathShape(segments),
            stroke,
            color,
            2,
        )

        // Arrowheads point along the last or first segment; for splines these neighbours are
        // control points.
        val beforeEnd = points[points.size - 2]
        val end = points.last()
        val afterStart = points[1]
        val start = points[0]

        when (edge.arrow) {
            ArrowKind.NONE -> Unit

            ArrowKind.END -> {
                commands += arrowhead(beforeEnd, end, color)
            }

            ArrowKind.START -> {
                commands += arrowhead(afterStart, start, color)
            }

            ArrowKind.BOTH -> {
                commands += arrowhead(beforeEnd, end, color)
                commands += arrowhead(afterStart, start, color)
            }
        }

        val label = edge.label

        if (label is NodeLabel.TextLabel) {
            val text = label.text

            // An empty label draws nothing; a label of only spaces got no placed box in
            // layoutEdgeLabels and falls back to the default box here.
            if (text.isEmpty()) {
                return
            }

            // The default box comes from edgeLabelBoxPair when layoutEdgeLabels did not place one.
            val box = labelBox ?: edgeLabelBoxPair(text, edgeLayout).second

            commands += DrawCommand.TextElement(
                text = text,
                position = Point(
                    box.left + box.size.width / 2f,
                    box.top + box.size.height / 2f,
                ),
                font = bodyFont,
                color = colors.edgeLabelText,
                maxWidth = box.size.width,
                align = TextAlign.CENTER,
                baseline = TextBaseline.MIDDLE,
                zIndex = 5,
            )
        }
    }

    // Candidate label boxes on both sides of the longest segment, plus the default spot last.
    private fun edgeLabelCandidates(
        text: String,
        edgeLayout: EdgeLayout,
    ): List<Rect> {
        // size is the padded label size and fallback the default box, appended last below.
        val (size, fallback) =
            edgeLabelBoxPair(
                text,
                edgeLayout,
            )

        // The label is tied to the longest segment running with the edge's overall direction.
        val (segmentStart, segmentEnd) = longestSegment(edgeLayout)

        val horizontal =
            abs(segmentEnd.x - segmentStart.x) >=
                abs(segmentEnd.y - segmentStart.y)

        // Three distances from the segment and three positions along it, giving 18 candidates plus
        // the fallback.
        val offsets = listOf(
            14f,
            24f,
            36f,
        )

        val ratios = listOf(
            0.5f,
            0.42f,
            0.58f,
        )

        val candidates = ArrayList<Rect>()

        // Offsets form the outer loop, so every near candidate is tried before any farther one.
        offsets.forEach { offset ->
            ratios.forEach { ratio ->
                val anchor = Point(
                    segmentStart.x + (segmentEnd.x - segmentStart.x) * ratio,
                    segmentStart.y + (segmentEnd.y - segmentStart.y) * ratio,
                )

                // Along a horizontal segment, above comes before below; along a vertical one,
                // right comes before left.
                if (horizontal) {
                    candidates +=
                        Rect(
                            Point(
                                anchor.x - size.width / 2f,
                                anchor.y - size.height - offset,
                            ),
                            size,
                        )

                    candidates +=
                        Rect(
                            Point(
                                anchor.x - size.width / 2f,
                                anchor.y + offset,
                            ),
                            size,
                        )
                } else {
                    candidates +=
                        Rect(
                            Point(
                                anchor.x + offset,
                                anchor.y - size.height / 2f,
                            ),
                            size,
                        )

                    candidates +=
                        Rect(
                            Point(
                                anchor.x - size.width - offset,
                                anchor.y - size.height / 2f,
                            ),
                            size,
                        )
                }
            }
        }

        candidates += fallback

        return candidates
    }

    // Longest segment running in the edge's overall direction, or the longest one at all.
    private fun longestSegment(edgeLayout: EdgeLayout): Pair<Point, Point> {
        // Consecutive point pairs; a single point gives no segments.
        val segments = edgeLayout.points.zipWithNext()

        // A one-point layout returns that point as both ends.
        if (segments.isEmpty()) {
            return edgeLayout.points.first() to edgeLayout.points.first()
        }

        // The overall direction is taken from the first and last points.
        val horizontal =
            abs(edgeLayout.points.last().x - edgeLayout.points.first().x) >=
                abs(edgeLayout.points.last().y - edgeLayout.points.first().y)

        val aligned = segments.filter { (start, end) ->
            (abs(end.x - start.x) >= abs(end.y - start.y)) == horizontal
        }

        // Falls back to the longest segment of any direction when none runs with the overall one.
        return aligned.maxByOrNull { segment ->
            segLength(segment.first, segment.second)
        } ?: segments.maxBy { segment ->
            segLength(segment.first, segment.second)
        }
    }

    /**
     * Sum of x and y distance, which equals the true length for the axis-aligned segments of
     * orthogonal paths.
     */
    private fun segLength(
        start: Point,
        end: Point,
    ): Float =
        abs(end.x - start.x) + abs(end.y - start.y)

    /**
     * Returns the padded label size and a default box centred horizontally on the midpoint between
     * the first and last points, with its bottom 12 above it. Example: an 80 by 14 label between
     * (0, 0) and (200, 100) gives a 90 by 18 box at left 55 and top 20.
     */
    private fun edgeLabelBoxPair(
        text: String,
        edgeLayout: EdgeLayout,
    ): Pair<Size, Rect> {
        val measured = textMeasurer.measure(text, bodyFont)

        val size = Size(
            measured.width + 10f,
            measured.height + 4f,
        )

        val points = edgeLayout.points

        val first = points.first()
        val last = points.last()

        val middle = Point(
            (first.x + last.x) / 2f,
            (first.y + last.y) / 2f,
        )

        val box = Rect(
            Point(
                middle.x - size.width / 2f,
                middle.y - size.height - 12f,
            ),
            size,
        )

        return size to box
    }

    /**
     * Returns an open V pointing at head along the line from tail: the wings sit 8 back from the
     * tip and 4 either side of the line. Example: tail (0, 0) and head (100, 0) give wings (92, 4)
     * and (92, -4).
     */
    private fun arrowhead(
        tail: Point,
        head: Point,
        color: Color,
    ): DrawCommand {
        val dx = head.x - tail.x
        val dy = head.y - tail.y

        val length = sqrt(
            dx * dx + dy * dy,
        )

        // A zero-length or NaN direction gives a single-point path at head instead of dividing by
        // zero.
        if (!(length > 0.0001f)) {
            return DrawCommand.PathElement(
                PathShape(
                    listOf(
                        PathSegment.MoveTo(head),
                        PathSegment.LineTo(head),
                    ),
                ),
                StrokeStyle(1f),
                color,
                4,
            )
        }

        val unitX = dx / length
        val unitY = dy / length

        val headSize = 8f

        val baseX = head.x - unitX * headSize
        val baseY = head.y - unitY * headSize

        val normalX = -unitY
        val normalY = unitX

        val leftWing = Point(
            baseX + normalX * headSize * 0.5f,
            baseY + normalY * headSize * 0.5f,
        )

        val rightWing = Point(
            baseX - normalX * headSize * 0.5f,
            baseY - normalY * headSize * 0.5f,
        )

        return DrawCommand.PathElement(
            PathShape(
                listOf(
                    PathSegment.MoveTo(leftWing),
                    PathSegment.LineTo(head),
                    PathSegment.LineTo(rightWing),
                ),
            ),
            StrokeStyle(1.5f),
            color,
            4,
        )
    }

    /**
     * Draws the note body, its optional shadow and the folded-corner mark, at zIndex 3 to 6 so the
     * note text at 7 sits on top.
     */
    private fun drawNoteBox(
        box: Rect,
        fill: Color,
        stroke: Color,
        outline: StrokeStyle,
        commands: MutableList<DrawCommand>,
        shadowed: Boolean,
    ) {
        if (shadowed) {
            commands += DrawCommand.BoxElement(
                StyleParser.offsetRect(box, 4f, 4f),
                shadowColor,
                8f,
                3,
            )
        }

        commands += DrawCommand.BoxElement(
            box,
            fill,
            8f,
            4,
        )

        commands += DrawCommand.BorderOp(
            box,
            outline,
            stroke,
            8f,
            5,
        )

        // The fold mark runs down 14 from the top edge and across to the right edge, 14 in from
        // the top right corner.
        val fold = 14f

        commands += DrawCommand.PathElement(
            PathShape(
                listOf(
                    PathSegment.MoveTo(
                        Point(
                            box.right - fold,
                            box.top,
                        ),
                    ),
                    PathSegment.LineTo(
                        Point(
                            box.right - fold,
                            box.top + fold,
                        ),
                    ),
                    PathSegment.LineTo(
                        Point(
                            box.right,
                            box.top + fold,
                        ),
                    ),
                ),
            ),
            StrokeStyle(1.2f),
            stroke,
            6,
        )
    }

    /**
     * The single resolver that receives createTextBlock and createBooleanBlock input and that
     * createLayout reads the diagram from.
     */
    private val styleResolver = StyleResolver()

    /**
     * Theme colours are computed once from config at construction.
     */
    private val colors: ComponentColors =
        PaletteFactory.buildComponentColors(config)

    /**
     * Also computed once; every shadow uses this colour.
     */
    private val shadowColor: Color =
        StyleParser.withTintAlpha(config.theme.shadowColor)

    /**
     * Filled by measureAndRecordSize and read by placePorts and attachNotes; entries are removed
     * only by reset.
     */
    private val nodeSizes: MutableMap<NodeId, Size> =
        HashMap()

    /**
     * Base fonts before scope overrides: titles for node and note text, subtitles for package
     * tabs, body for edge labels, small labels for ports and marks.
     */
    private val titleFont: Font =
        Font("sans-serif", 13f, 600)

    private val subtitleFont: Font =
        Font("sans-serif", 12f, 600)

    private val bodyFont: Font =
        Font("sans-serif", 11f)

    private val smallLabelFont: Font =
        Font("sans-serif", 10f, 600)

    /**
     * Empty until the first createLayout, and put back to empty by reset.
     */
    private var palette =
        ComponentPalette(
            scopes = emptyMap(),
            edgeColor = null,
        )

    /**
     * Port counts per host id, replaced on every createLayout and read while nodes are measured.
     */
    private var portCounts: Map<NodeId, Int> =
        emptyMap()

    /**
     * Routes all sizing back into this class: labelText for text, fontForNode for fonts and
     * measureAndRecordSize for the final size, so the palette and port counts must be set before
     * the pipeline measures anything.
     */
    private val nodeSizer = NodeSizer(
        textMeasurer = textMeasurer,
        defaultSize = Size(172f, 72f),
        maxLabelWidth = 180f,
        minWidth = 56f,
        minHeight = 32f,
        labelProvider = ::labelText,
        fontProvider = { node -> fontForNode(node) },
        sizeOverride = { node -> measureAndRecordSize(node) },
    )

    /**
     * Declared after nodeSizer and before layoutRunner because property initializers run in
     * declaration order. postLayout runs overlap separation, port placement, note placement,
     * package boxes and edge routing in that order; routeAllEdges then rebuilds every edge layout,
     * replacing those set by placePorts and attachNotes.
     */
    private val layoutProfile = GraphPipelineProfile(
        language = SourceLanguage.PlantUml,
        defaultNodeSize = Size(172f, 72f),
        sizer = nodeSizer,
        layoutModel = ::normalizePorts,
        layoutOptions = { diagram, isFinal ->
            LayoutOptions(
                direction = diagram.config.direction,
                nodeSpacing = 64f,
                rankSpacing = 112f,
                orthogonalEdges = !isFinal,
                splineEdges = isFinal,
            )
        },
        postLayout = { diagram, laidOut ->
            val placed = attachNotes(
                diagram,
                placePorts(
                    diagram,
                    separateOverlaps(diagram, laidOut.copy(diagram = diagram)),
                ),
            )
            // Package boxes are laid out before the edges are routed, so arrows to packages end
            // on their final boxes.
            routeAllEdges(diagram, layoutPackages(diagram, placed, palette, placed.revision))
        },
    )

    /**
     * The draw callback first places edge labels against the final boxes, then builds the command
     * list with the current palette.
     */
    private val layoutRunner: DiagramEngine =
        layoutProfile.createPipeline(textMeasurer) { diagram, laidOut ->
            val labelBoxes = layoutEdgeLabels(diagram, laidOut)
            buildDrawables(diagram, laidOut, palette, labelBoxes)
        }

    /**
     * Clears every piece of per-diagram state and releases the runner.
     */
    override fun reset() {
        nodeSizes.clear()

        palette =
            ComponentPalette(
                scopes = emptyMap(),
                edgeColor = null,
            )

        portCounts = emptyMap()

        layoutRunner.release()
    }

    /**
     * Font for sizing a node, chosen by its kind from the current palette.
     */
    private fun fontForNode(node: Node): Font =
        resolveFont(palette.scopes[node.attributes[KIND]], titleFont)

    /**
     * Every measured size is also recorded in nodeSizes. placePorts and attachNotes fall back to
     * those sizes when a port or note has no box after layout.
     */
    private fun measureAndRecordSize(node: Node): Size =
        measureNodeSize(
            node,
            palette,
            portCounts,
        ).also { size ->
            nodeSizes[node.id] = size
        }

    private companion object {
        /**
         * A missing key gives null; a present value goes through StyleParser.parseColor and is
         * stored as an Rgb.
         */
        fun colorFromStyle(
            map: Map<String, String>,
            key: String,
        ): Rgb? =
            map[key]
                ?.let { value -> StyleParser.parseColor(value) }
                ?.let { color ->
                    Rgb(color.argb)
                }

        /**
         * Passes the raw value, possibly null, straight to the parser.
         */
        fun floatFromStyle(
            map: Map<String, String>,
            key: String,
        ): Float? =
            StyleParser.parseFloat(map[key])

        fun stringFromStyle(
            map: Map<String, String>,
            key: String,
        ): String? =
            StyleParser.parseText(map[key])

        fun boolFromStyle(
            map: Map<String, String>,
            key: String,
        ): Boolean? =
            StyleParser.parseBoolean(map[key])
    }

    /**
     * Per-kind overrides; each null field means the element keeps its own or the default value.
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

    /**
     * All kind scopes plus the single edge colour used for non-note edges.
     */
    private data class ComponentPalette(
        val scopes: Map<String, ScopePalette>,
        val edgeColor: Rgb?,
    )

    /**
     * The four host edges a port can sit on.
     */
    private enum class Side {
        Left,
        Right,
        Top,
        Bottom,
    }
}
