/*
 * Turns an activity-diagram statement list into a graph of nodes and edges, sizes each node from
 * its text, lays the graph out, adds swimlane rectangles around the placed nodes, and emits the
 * draw commands. The work runs through one LayoutPipeline, which is handed buildDiagram to build
 * the graph, measureNodes as its before-layout step, the layout engine, layoutLanes as its
 * post-layout step and buildShapes to draw. measureNodes writes nodeSizes and the layout engine's
 * size callback reads it back, so the two stages share that map. Control information such as
 * lanes, edge labels, colour overrides and named references arrives as note statements whose text
 * starts with a reserved prefix. buildNodes turns these notes into pending state that attaches to
 * the next real node, not into nodes of their own. The style palette is cached per attribute map
 * and rebuilt in paletteFor whenever the diagram's attributes change.
 */
package diagram.render

import app.api.DiagramSnapshot
import app.engine.LayoutPipeline
import app.palette.PaletteFactory
import app.textcache.DrawEntity
import layoutengines.LayoutEngineFactory
import config.RenderConfig
import draw.Color
import draw.DrawCommand
import draw.DrawCommand.BorderOp
import draw.DrawCommand.BoxElement
import draw.DrawCommand.ArrowElement
import draw.DrawCommand.PathElement
import draw.DrawCommand.TextElement
import draw.Font
import draw.PathSegment
import draw.PathSegment.ClosePath
import draw.PathSegment.CubicTo
import draw.PathSegment.LineTo
import draw.PathSegment.MoveTo
import draw.PathShape
import draw.Point
import draw.Rect
import draw.Size
import draw.StrokeStyle
import draw.TextAlign
import draw.TextBaseline
import layout.LaidOutDiagram
import options.LayoutOptions
import layout.RouteKind
import ir.Activity
import ir.ActivityDiagram
import ir.ArrowKind
import ir.Cluster
import ir.DiagramModel
import ir.Edge
import ir.EdgeKind
import ir.EdgeStyle
import ir.Node
import ir.NodeId
import ir.NodeLabel
import ir.NodeLabel.PieTitleNone
import ir.NodeLabel.PieTitleRef
import ir.NodeLabel.TextLabel
import ir.NodeShape
import ir.NodeStyle
import ir.Rgb
import diagram.state.ActivityHolder
import text.TextMeasurer
import kotlin.math.sqrt

/**
 * Holds mutable state across calls: nodeSizes, idCounter and the cached styleMap and palette. Only
 * nodeSizes is cleared by reset. Creating text and boolean blocks is passed straight to the
 * ActivityHolder.
 */
class ActivityRenderer(
    private val textMeasurer: TextMeasurer,
    config: RenderConfig,
) : StructElementFactory {
    /**
     * Supplies the statement snapshot and the diagnostics that the pipeline reads on each render.
     */
    private val parser = ActivityHolder()
    /**
     * Theme defaults, used for every colour that the diagram's own style attributes leave unset or
     * that fails to parse.
     */
    private val themeStyle = PaletteFactory.buildActivityColors(config)

    /**
     * Used only as the fill of stop nodes. Their visible ring and inner disc come from the stroke
     * colour.
     */
    private val baseColor = config.base.primary
    /**
     * The shadow colour shared by every shape that has shadowing switched on. It is drawn offset
     * by 4 units under the shape.
     */
    private val shadowColor = StyleParser.withTintAlpha(config.theme.shadowColor)

    /**
     * The attribute map that the cached palette was built from. It starts empty, so the first
     * palette has every entry null and falls back to the theme.
     */
    private var styleMap: Map<String, String> = emptyMap()
    private var palette: ActivityPalette = buildPalette(styleMap)

    /**
     * Keyed by NodeId. Ids repeat from build to build, so measureNodes overwrites entries in
     * place. Ids that no longer occur keep their old sizes until reset clears the map.
     */
    private val nodeSizes = HashMap<NodeId, Size>()
    /**
     * Nodes not yet measured fall back to 160 by 72, the same value the layout engine is created
     * with.
     */
    private val layoutEngine = LayoutEngineFactory.create(Size(160f, 72f)) { id: NodeId ->
        nodeSizes[id] ?: Size(160f, 72f)
    }

    /**
     * Connects each stage to a member of this class. Non-final renders ask for incremental layout.
     * The sizes of edge labels are measured with secondaryFont before layout so that the engine
     * can leave room for them. The lambdas read fields such as secondaryFont when they run, not
     * when the pipeline is constructed.
     */
    private val pipeline: LayoutPipeline<ActivityDiagram, DiagramModel> = LayoutPipeline(
        snapshot = parser::snapshot,
        diagnostics = parser::diagnosticsSnapshot,
        layoutModel = ::buildDiagram,
        layout = { previous, diagram, options, _, _ -> layoutEngine.layout(previous, diagram, options) },
        renderEntities = { source, diagram, layout, _ -> buildShapes(diagram, layout, paletteFor(source)) },
        layoutOptions = { _, diagram, isFinal ->
            LayoutOptions(direction = diagram.config.direction, incremental = !isFinal, isFinal = isFinal)
                .copy(edgeLabels = LayoutEngineFactory.labelSizes(diagram.edges, textMeasurer, secondaryFont))
        },
        beforeLayout = { source, diagram, _ -> measureNodes(diagram, paletteFor(source)) },
        postLayout = { _, diagram, layout, version, _ -> layoutLanes(diagram, layout, version) },
    )

    /**
     * The font for text inside node shapes. Per-shape font name and size attributes can change it
     * through fontFor.
     */
    private val primaryFont = Font(
        family = "sans-serif",
        size = 13f,
    )

    /**
     * The font for edge labels, lane titles and labelled sync bars. It is also the base that
     * bar-scope font settings modify.
     */
    private val secondaryFont = Font(
        family = "sans-serif",
        size = 11f,
    )
    /**
     * A single counter shared by every id prefix, so that every node id within one build is
     * unique.
     */
    private var idCounter = 0

    override fun createTextBlock(text: String) = parser.createTextBlock(text)

    override fun createBooleanBlock(isFinal: Boolean) = parser.createBooleanBlock(isFinal)

    /**
     * Each render goes through the pipeline. The sequence number and the final flag are passed on
     * unchanged.
     */
    override fun createLayout(snapshot: DiagramSnapshot, seq: Long, isFinal: Boolean) =
        pipeline.render(snapshot, seq, isFinal)

    /**
     * Clears only the measured sizes. The palette cache is kept, and idCounter is reset by
     * buildDiagram anyway.
     */
    override fun reset() {
        nodeSizes.clear()
    }

    /**
     * Builds the body first and adds start and stop nodes afterwards, so those two get the highest
     * ids. createNode gives start and stop no lane attribute, so groupByLane never puts them in a
     * cluster.
     */
    internal fun buildDiagram(source: ActivityDiagram): DiagramModel {
        // Ids restart at zero on every build so the same source yields the same ids, which the
        // measured sizes and layout key on.
        idCounter = 0
        val nodes = mutableListOf<Node>()
        val edges = mutableListOf<Edge>()
        // Maps a reference name to the node that the name was bound to. The same map and set are
        // passed into every nested buildNodes call, so a name bound inside one branch can be used
        // from another branch or from the top level.
        val nodeRefs = linkedMapOf<String, NodeId?>()
        val pendingNodeRefExits = linkedSetOf<String>()
        val activityPalette = paletteFor(source)

        val builtActivities = buildNodes(
            statements = source.activities,
            nodes = nodes,
            edges = edges,
            laneName = null,
            palette = activityPalette,
            nodeRefs = nodeRefs,
            pendingNodeRefExits = pendingNodeRefExits,
        )

        // Only the exact string "true" turns on a start or stop node. A missing key, or any other
        // value, leaves it out.
        val hasStart = source.source.attributes["plantuml.activity.hasStart"] == "true"
        val hasStop = source.source.attributes["plantuml.activity.hasStop"] == "true"

        if (hasStart) {
            val start = createNode("start", "Start", NodeShape.Start, resolveStyle(start = true, palette = activityPalette))
            nodes += start
            // If the body produced no node, the start node is added without an outgoing edge.
            builtActivities.entry?.let { entry ->
                edges += createEdge(start.id, entry, label = null, palette = activityPalette)
            }
        }
        if (hasStop) {
            val stop = createNode("stop", "Stop", NodeShape.Stop, resolveStyle(stop = true, palette = activityPalette))
            nodes += stop
            // Connects each node that the top-level flow ends on to the stop node.
            builtActivities.exits.forEach { exitId ->
                edges += createEdge(exitId, stop.id, label = null, palette = activityPalette)
            }
            // Stop references are drawn only when a stop node exists. Without one, the collected
            // names are ignored. A name that was never bound to a node is also skipped.
            pendingNodeRefExits.forEach { refName ->
                val target = nodeRefs[refName]
                if (target != null) {
                    edges += createEdge(target, stop.id, label = null, palette = activityPalette)
                }
            }
        }

        // The clusters are built from the lane attributes set on the nodes. Nodes without a lane
        // belong to no cluster.
        val clusters = groupByLane(nodes)
        return DiagramModel(
            nodes = nodes,
            edges = edges,
            clusters = clusters,
            config = source.source,
        )
    }

    /**
     * Walks one statement list in order and returns the first node created (entry) and the nodes
     * the next statement should link from (exits). Marker notes update the pending variables and
     * continue. Every other statement creates node(s) and edges from the current exits, after
     * which the pending state is consumed. Nested branches recurse with the enclosing lane's name.
     */
    private fun buildNodes(
        statements: List<Activity>,
        nodes: MutableList<Node>,
        edges: MutableList<Edge>,
        laneName: String?,
        palette: ActivityPalette,
        nodeRefs: MutableMap<String, NodeId?>,
        pendingNodeRefExits: MutableSet<String>,
    ): BuildResult {
        var entry: NodeId? = null
        var exits: List<NodeId> = emptyList()
        // A nested list inherits only the lane name, not its fill. groupByLane still takes the
        // cluster fill from the first node in the lane that does carry a fill.
        var lane = laneName?.let { LaneState(it, null) }
        var pendingLabel: String? = null
        var pendingActionStyle: PendingActionStyle? = null
        var pendingSourceRef: String? = null
        val pendingNodeRefs: MutableSet<String> = linkedSetOf()

        for (statement in statements) {
            // A lane marker switches the lane for all later statements in this list. It does not
            // change the lane of the list that called this one.
            val swimlaneMarker = parseLaneMarker(statement)
            if (swimlaneMarker != null) {
                lane = LaneState(swimlaneMarker.lane, swimlaneMarker.fill)
                continue
            }

            // Consecutive label markers overwrite each other, so only the last label reaches the
            // next edge.
            val edgeLabel = parseEdgeLabel(statement)
            if (edgeLabel != null) {
                pendingLabel = edgeLabel.text
                continue
            }

            // Only an ActionActivity uses the override. When any other node is built next, the
            // pending style is cleared without being applied.
            val actionStyle = parseActionStyle(statement)
            if (actionStyle != null) {
                pendingActionStyle = actionStyle
                continue
            }

            // A source reference makes the next edge start at the named node instead of at the
            // current exits, but only once the name resolves to a node.
            val edgeSource = parseEdgeSource(statement)
            if (edgeSource != null) {
                pendingSourceRef = edgeSource.refKey
                continue
            }
            // Connects the flow to an existing named node without creating a node, and makes that
            // node the only exit. If the name is unknown, the marker does nothing and all pending
            // state stays for the next statement.
            val edgeTarget = parseEdgeTarget(statement)
            if (edgeTarget != null) {
                val targetId = nodeRefs[edgeTarget.refKey]
                if (targetId != null) {
                    if (entry == null) {
                        entry = targetId
                    }
                    // Pending node refs are not cleared here, so names collected before a target
                    // marker still bind to the next node that is created.
                    resolveExits(pendingSourceRef = pendingSourceRef, nodeRefs = nodeRefs, exits = exits).forEach { exitId ->
                        edges += createEdge(exitId, targetId, pendingLabel, palette)
                    }
                    exits = listOf(targetId)
                    pendingLabel = null
                    pendingActionStyle = null
                    pendingSourceRef = null
                }
                continue
            }
            // Several names in a row all bind to the same next node. Binding a name again later
            // replaces its earlier entry in nodeRefs.
            val nodeRef = parseNodeRef(statement)
            if (nodeRef != null) {
                pendingNodeRefs += nodeRef.refKey
                continue
            }
            val edgeStop = parseEdgeStop(statement)
            if (edgeStop != null) {
                // The flow ends at the stop: nothing after it links from the stopped node.
                pendingNodeRefExits += edgeStop.refKey
                exits = emptyList()
                continue
            }
            // Sync-bar markers are checked last. Unlike the other markers they create a node, so
            // they take part in the linking below.
            val syncBar = parseSyncBar(statement)
            val current = if (syncBar != null) {
                buildSyncBar(syncBar, nodes, lane, palette)
            } else {
                buildStatement(
                    activity = statement,
                    nodes = nodes,
                    edges = edges,
                    lane = lane,
                    pendingActionStyle = pendingActionStyle,
                    palette = palette,
                    nodeRefs = nodeRefs,
                    pendingNodeRefExits = pendingNodeRefExits,
                )
            }
            // A statement that produced no node would be skipped here, so the pending label, style,
            // source ref and node refs would stay pending and attach to the next statement that
            // does produce a node.
            val currentEntry = current.entry ?: continue

            if (entry == null) {
                entry = currentEntry
            }

            // Example: with exits [action#0], no source ref and the label "ok", one edge action#0
            // → currentEntry labelled "ok" is added.
            resolveExits(pendingSourceRef, nodeRefs, exits).forEach { exitId ->
                edges += createEdge(exitId, currentEntry, pendingLabel, palette)
            }
            exits = current.exits
            // Names bind to the entry of the new statement. For a conditional that is the decision
            // node, and for a fork it is the fork bar.
            pendingNodeRefs.forEach { refName ->
                nodeRefs[refName] = currentEntry
            }
            pendingNodeRefs.clear()
            pendingLabel = null
            pendingActionStyle = null
            pendingSourceRef = null
        }
        // After an edge-stop marker the exits can be empty. The caller then links nothing onward
        // from this list.
        return BuildResult(entry, exits)
    }

    /**
     * Every marker makes a new bar node, even when two markers share a label. The one node is both
     * entry and exit.
     */
    private fun buildSyncBar(
        marker: SyncBarMarker,
        nodes: MutableList<Node>,
        lane: LaneState?,
        palette: ActivityPalette,
    ): BuildResult {
        val id = nextId("sync")
        val label = TextLabel(marker.label)
        nodes += Node(
            id = id,
            label = label,
            shape = NodeShape.Bar,
            style = resolveStyle(bar = true, palette = palette),
            attributes = laneAttributes(lane),
        )
        return BuildResult(entry = id, exits = listOf(id))
    }

    /**
     * Builds the node(s) for one real statement. Nested statement lists are built through
     * buildNodes, which share the same node list, edge list and reference map.
     */
    private fun buildStatement(
        activity: Activity,
        nodes: MutableList<Node>,
        edges: MutableList<Edge>,
        lane: LaneState?,
        pendingActionStyle: PendingActionStyle?,
        palette: ActivityPalette,
        nodeRefs: MutableMap<String, NodeId?>,
        pendingNodeRefExits: MutableSet<String>,
    ): BuildResult = when (activity) {
        is Activity.ActionActivity -> {
            // The colour override from a preceding action-style marker has priority over the
            // palette and theme fill.
            val id = nextId("action")
            nodes += Node(
                id = id,
                label = activity.label,
                shape = NodeShape.Action,
                style = resolveStyle(
                    action = true,
                    colorOverride = pendingActionStyle?.fill,
                    palette = palette,
                ),
                attributes = laneAttributes(lane),
            )
            BuildResult(entry = id, exits = listOf(id))
        }
        is Activity.NoteActivity -> {
            // Notes that carry no reserved prefix end up here and are drawn as visible note
            // shapes.
            val id = nextId("note")
            nodes += Node(
                id = id,
                label = activity.label,
                shape = NodeShape.Note,
                style = resolveStyle(note = true, palette = palette),
                attributes = laneAttributes(lane),
            )
            BuildResult(entry = id, exits = listOf(id))
        }
        is Activity.ConditionalActivity -> {
            // The decision id is taken before any branch node is built, so the decision is
            // numbered ahead of its branches.
            val id = nextId("if")
            nodes += Node(
                id = id,
                label = activity.condition.stripRepeatPrefix(),
                shape = NodeShape.ShapeRecord,
                style = resolveStyle(decision = true, palette = palette),
                attributes = laneAttributes(lane),
            )

            // The then-branch is built fully before the else-branch, so all its ids come first.
            val thenBranch = buildNodes(activity.thenBranch, nodes, edges, lane?.name, palette, nodeRefs, pendingNodeRefExits)
            val elseBranch = buildNodes(activity.elseBranch, nodes, edges, lane?.name, palette, nodeRefs, pendingNodeRefExits)

            thenBranch.entry?.let { thenEntry ->
                edges += createEdgeWithLabel(id, thenEntry, "yes", palette)
            }
            elseBranch.entry?.let { elseEntry ->
                edges += createEdgeWithLabel(id, elseEntry, if (activity.elseBranch.isNotEmpty()) "no" else "", palette)
            }

            // A branch without nodes leaves the decision itself an exit, so flow can skip the
            // other branch; otherwise only the branch ends continue.
            val mergedExits = buildList {
                addAll(thenBranch.exits)
                addAll(elseBranch.exits)
                // Example: a then-branch ending at action#1 with an empty else gives exits
                // [action#1, if#0]. Two empty branches give [if#0].
                if (thenBranch.entry == null || elseBranch.entry == null) {
                    add(id)
                }
            }
            BuildResult(entry = id, exits = mergedExits)
        }
        is Activity.LoopActivity -> {
            val id = nextId("while")
            // A repeat loop is recognised by the reserved prefix on its condition label. The
            // prefix is removed from the label that is displayed.
            val repeatLoop = activity.condition.isRepeatLabel()
            nodes += Node(
                id = id,
                label = activity.condition.stripRepeatPrefix(),
                shape = NodeShape.ShapeRecord,
                style = resolveStyle(decision = true, palette = palette),
                attributes = laneAttributes(lane),
            )
            val body = buildNodes(activity.body, nodes, edges, lane?.name, palette, nodeRefs, pendingNodeRefExits)
            // Both kinds of loop link the decision node to the first node of the body. Only a
            // while loop labels that edge "yes".
            body.entry?.let { bodyEntry ->
                edges += createEdgeWithLabel(id, bodyEntry, if (repeatLoop) "" else "yes", palette)
            }
            // Every end of the body links back to the decision node. The back edges of a repeat
            // loop are labelled "repeat".
            if (repeatLoop) {
                body.exits.forEach { exitId ->
                    edges += createEdgeWithLabel(exitId, id, "repeat", palette)
                }
            } else {
                body.exits.forEach { exitId ->
                    edges += createEdge(exitId, id, null, palette)
                }
            }
            // Flow leaves the loop only from the decision node. An empty body leaves the decision
            // node on its own, with no edge back to itself.
            BuildResult(entry = id, exits = listOf(id))
        }
        is Activity.BranchActivity -> {
            // Both bars get their ids before any branch is built, so the fork and the join are
            // numbered ahead of the branch nodes.
            val forkId = nextId("fork")
            val joinId = nextId("join")
            nodes += Node(
                id = forkId,
                label = TextLabel(""),
                shape = NodeShape.Bar,
                style = resolveStyle(bar = true, palette = palette),
                attributes = laneAttributes(lane),
            )
            nodes += Node(
                id = joinId,
                label = TextLabel(""),
                shape = NodeShape.Bar,
                style = resolveStyle(bar = true, palette = palette),
                attributes = laneAttributes(lane),
            )

            // A branch with no nodes adds no edges. If every branch is empty, the join bar has no
            // incoming edge.
            activity.branches.forEach { branch ->
                val built = buildNodes(branch, nodes, edges, lane?.name, palette, nodeRefs, pendingNodeRefExits)
                built.entry?.let { branchEntry ->
                    edges += createEdge(forkId, branchEntry, label = null, palette = palette)
                }
                built.exits.forEach { exitId ->
                    edges += createEdge(exitId, joinId, label = null, palette = palette)
                }
            }
            BuildResult(entry = forkId, exits = listOf(joinId))
        }
    }

    /**
     * Example: building an action and then a conditional yields "action#0" and then "if#1",
     * because the counter is shared by all prefixes.
     */
    private fun nextId(prefix: String): NodeId {
        val current = idCounter
        idCounter = current + 1
        return NodeId("$prefix#$current")
    }

    /**
     * Produces a node with no attributes, which is why start and stop nodes never fall into a
     * lane.
     */
    private fun createNode(
        idBase: String,
        text: String,
        shape: NodeShape,
        style: NodeStyle,
    ): Node {
        val id = nextId(idBase)
        return Node(
            id = id,
            label = TextLabel(text),
            shape = shape,
            style = style,
        )
    }

    /**
     * The first flag that is set wins, in the order start, stop, bar, note, decision, action. When
     * no flag is set, a default NodeStyle is returned. Each field takes the palette value first,
     * then the theme value, and line thickness defaults to 1.5.
     */
    private fun resolveStyle(
        action: Boolean = false,
        decision: Boolean = false,
        note: Boolean = false,
        start: Boolean = false,
        stop: Boolean = false,
        bar: Boolean = false,
        colorOverride: Rgb? = null,
        palette: ActivityPalette,
    ): NodeStyle {
        return when {
            // The start node uses its fill for its stroke as well, so it is drawn as a solid disc.
            start -> {
                val fill = palette.startFill ?: Rgb(themeStyle.startFill)
                NodeStyle(
                    fill = fill,
                    stroke = fill,
                    strokeWidth = palette.startLineThickness ?: 1.5f,
                )
            }
            // The stop node's ring and inner disc are drawn in the stop stroke colour. Its fill is
            // the base colour.
            stop -> NodeStyle(
                fill = Rgb(baseColor),
                stroke = palette.stopStroke ?: Rgb(themeStyle.stopStroke),
                strokeWidth = palette.stopLineThickness ?: 1.5f,
            )
            // A bar has no stroke setting of its own. The bar fill is used for both fill and
            // stroke.
            bar -> NodeStyle(
                fill = palette.barFill ?: Rgb(themeStyle.barFill),
                stroke = palette.barFill ?: Rgb(themeStyle.barFill),
                strokeWidth = palette.barLineThickness ?: 1.5f,
                textColor = palette.barText ?: Rgb(themeStyle.barText),
            )
            note -> NodeStyle(
                fill = palette.noteFill ?: Rgb(themeStyle.noteFill),
                stroke = palette.noteStroke ?: Rgb(themeStyle.noteStroke),
                strokeWidth = palette.noteLineThickness ?: 1.5f,
                textColor = palette.noteText ?: Rgb(themeStyle.noteText),
            )
            decision -> NodeStyle(
                fill = palette.decisionFill ?: Rgb(themeStyle.decisionFill),
                stroke = palette.decisionStroke ?: Rgb(themeStyle.decisionStroke),
                strokeWidth = palette.decisionLineThickness ?: 1.5f,
                textColor = palette.decisionText ?: Rgb(themeStyle.decisionText),
            )
            // Order of precedence for the fill: the pending override, then the palette's action
            // fill, then the theme.
            action -> NodeStyle(
                fill = colorOverride ?: palette.actionFill ?: Rgb(themeStyle.actionFill),
                stroke = palette.actionStroke ?: Rgb(themeStyle.actionStroke),
                strokeWidth = palette.actionLineThickness ?: 1.5f,
                textColor = palette.actionText ?: Rgb(themeStyle.actionTextColor),
            )
            else -> NodeStyle()
        }
    }

    /**
     * An empty label becomes no label, so no text is drawn for it. Every edge is solid, has an
     * arrow at its end and is 1.5 wide, coloured from the palette edge colour or the theme.
     */
    private fun createEdge(
        from: NodeId,
        to: NodeId,
        label: String?,
        palette: ActivityPalette,
    ): Edge {
        return Edge(
            from = from,
            to = to,
            label = label?.takeIf { it.isNotEmpty() }?.let(::TextLabel),
            arrow = ArrowKind.END,
            kind = EdgeKind.SOLID,
            style = EdgeStyle(
                stroke = palette.edgeColor ?: Rgb(themeStyle.edge),
                width = 1.5f,
            ),
        )
    }

    private fun createEdgeWithLabel(
        from: NodeId,
        to: NodeId,
        label: String,
        palette: ActivityPalette,
    ): Edge {
        // Because of the empty-string check, the "" labels used for an unlabelled else or a
        // repeat-loop entry produce edges with no label.
        return createEdge(from, to, label.takeIf { it.isNotEmpty() }, palette)
    }

    /**
     * Sizes are stored per node id and read back by the layout engine during layout, so this must
     * run before layout; ids from an earlier build may be reused by a new one.
     */
    private fun measureNodes(diagram: DiagramModel, palette: ActivityPalette) {
        // Each shape adds fixed padding to its wrapped text size and then applies a minimum size.
        // The text is wrapped at a different width for each shape.
        for (node in diagram.nodes) {
            val text = textOf(node)
            val scope = scopeFor(node, palette)
            val size = when (node.shape) {
                // Start and stop are a fixed 28 by 28, so their half-width corner radius in
                // buildShapes makes them circles.
                NodeShape.Start, NodeShape.Stop -> Size(28f, 28f)
                // An unlabelled bar is a fixed 80 by 12 strip.
                NodeShape.Bar -> if (text.isBlank()) {
                    Size(80f, 12f)
                } else {
                    val measured = textMeasurer.measure(text, fontFor(scope, secondaryFont), maxWidth = 180f)
                    // The extra height holds the label above the 10-unit bar that buildShapes
                    // draws at the bottom. Example: text of 60 by 14 gives max(104, 100) by
                    // max(32, 28), which is 104 by 32.
                    Size((measured.width + 44f).coerceAtLeast(100f), (measured.height + 18f).coerceAtLeast(28f))
                }
                NodeShape.Note -> {
                    val measured = textMeasurer.measure(text, fontFor(scope, primaryFont), maxWidth = 160f)
                    Size((measured.width + 22f).coerceAtLeast(96f), (measured.height + 18f).coerceAtLeast(56f))
                }
                NodeShape.ShapeRecord -> {
                    // Example: decision text of 50 by 16 gives max(94, 92) by max(52, 72), which
                    // is 94 by 72.
                    val measured = textMeasurer.measure(text, fontFor(scope, primaryFont), maxWidth = 120f)
                    Size((measured.width + 44f).coerceAtLeast(92f), (measured.height + 36f).coerceAtLeast(72f))
                }
                else -> {
                    // Example: action text of 100 by 16 gives max(128, 132) by max(36, 56), which
                    // is 132 by 56.
                    val measured = textMeasurer.measure(text, fontFor(scope, primaryFont), maxWidth = 200f)
                    Size((measured.width + 28f).coerceAtLeast(132f), (measured.height + 20f).coerceAtLeast(56f))
                }
            }
            nodeSizes[node.id] = size
        }
    }

    /**
     * Draws the lanes first, then every node shape, then every edge. The trailing layer numbers
     * put lane boxes at 0, edge lines and lane titles at 1, shape fills at 2, outlines and
     * arrowheads at 3, and text at 4.
     */
    private fun buildShapes(diagram: DiagramModel, layout: LaidOutDiagram, palette: ActivityPalette): List<DrawEntity> {
        val builder = PlantUmlExporter.builder(diagram, layout)

        diagram.clusters.forEach { cluster ->
            drawSwimlane(cluster, layout.clusterBoxes, builder)
        }

        for (node in diagram.nodes) {
            // A node that the layout placed no box for is not drawn.
            val rect = layout.nodeBoxes[node.id] ?: continue
            // When a style colour is missing, the theme's action colours are used, whatever the
            // node's shape.
            val fill = node.style.fill?.let { Color(it.argb) } ?: Color(themeStyle.actionFill)
            val stroke = node.style.stroke?.let { Color(it.argb) } ?: Color(themeStyle.actionStroke)
            val textColor = node.style.textColor?.let { Color(it.argb) } ?: Color(themeStyle.actionTextColor)
            val scope = scopeFor(node, palette)
            val font = fontFor(scope, primaryFont)
            val smallFont = fontFor(scope, secondaryFont)
            // Shadows are drawn only when the attribute parsed to true. A missing or unparseable
            // value counts as no shadow.
            val shadowed = scope.shadowing == true

            // The trailing integer of each draw command is its layer.
            when (node.shape) {
                NodeShape.Start -> {
                    if (shadowed) {
                        // Using a corner radius of half the width rounds the 28 by 28 box into a
                        // circle.
                        builder.draw(BoxElement(StyleParser.offsetRect(rect, 4f, 4f), shadowColor, rect.size.width / 2f, 2))
                    }
                    builder.draw(BoxElement(rect, fill, rect.size.width / 2f, 2))
                }
                NodeShape.Stop -> {
                    if (shadowed) {
                        builder.draw(BoxElement(StyleParser.offsetRect(rect, 4f, 4f), shadowColor, rect.size.width / 2f, 2))
                    }
                    builder.draw(
                        BorderOp(rect, StrokeStyle(node.style.strokeWidth ?: 1.5f), stroke, rect.size.width / 2f, 2),
                    )
                    // The inner disc is inset by 4 units on every side. Example: a 28-wide stop
                    // gives a 20-wide disc inside the ring.
                    val inner = Rect(rect.left + 4f, rect.top + 4f, rect.right - 4f, rect.bottom - 4f)
                    builder.draw(BoxElement(inner, stroke, inner.size.width / 2f, 3))
                }
                NodeShape.Bar -> {
                    val text = textOf(node)
                    if (text.isBlank()) {
                        if (shadowed) {
                            builder.draw(BoxElement(StyleParser.offsetRect(rect, 4f, 4f), shadowColor, 2f, 2))
                        }
                        // The bar is drawn in the stroke colour, which resolveStyle sets equal to
                        // the bar fill.
                        builder.draw(BoxElement(rect, stroke, 2f, 2))
                    } else {
                        // A labelled bar draws only the bottom 10 units as the bar; the text sits
                        // in the space above it, which measureNodes reserved, in the bar text
                        // colour when one is set and else in the bar's own colour.
                        val barTop = rect.bottom - 10f
                        val barRect = Rect(rect.left, barTop, rect.right, rect.bottom)
                        if (shadowed) {
                            builder.draw(BoxElement(StyleParser.offsetRect(barRect, 4f, 4f), shadowColor, 2f, 2))
                        }
                        builder.draw(BoxElement(barRect, stroke, 2f, 2))
                        builder.draw(
                            TextElement(
                                text = text,
                                position = Point((rect.left + rect.right) / 2f, rect.top + 2f),
                                font = smallFont,
                                color = palette.barText?.let { Color(it.argb) } ?: stroke,
                                align = TextAlign.CENTER,
                                baseline = TextBaseline.TOP,
                                zIndex = 4,
                            ),
                        )
                    }
                }
                NodeShape.ShapeRecord -> {
                    val centerX = (rect.left + rect.right) / 2f
                    val centerY = (rect.top + rect.bottom) / 2f
                    // The diamond's corners are the midpoints of the four edges of the node box.
                    val diamond = PathShape(
                        listOf(
                            MoveTo(Point(centerX, rect.top)),
                            LineTo(Point(rect.right, centerY)),
                            LineTo(Point(centerX, rect.bottom)),
                            LineTo(Point(rect.left, centerY)),
                            ClosePath,
                        ),
                    )
                    if (shadowed) {
                        val shadow = PathShape(
                            listOf(
                                MoveTo(Point(centerX + 4f, rect.top + 4f)),
                                LineTo(Point(rect.right + 4f, centerY + 4f)),
                                LineTo(Point(centerX + 4f, rect.bottom + 4f)),
                                LineTo(Point(rect.left + 4f, centerY + 4f)),
                                ClosePath,
                            ),
                        )
                        // The shadow is the same diamond shifted 4 units right and down, filled
                        // below the diamond itself.
                        builder.draw(ArrowElement(shadow, shadowColor, 2))
                    }
                    // The diamond is drawn twice: a filled path on layer 2 and its outline on
                    // layer 3.
                    builder.draw(ArrowElement(diamond, fill, 2))
                    builder.draw(PathElement(diamond, StrokeStyle(node.style.strokeWidth ?: 1.5f), stroke, 3))
                    drawLabel(textOf(node), rect, textColor, font, builder)
                }
                NodeShape.Note -> {
                    if (shadowed) {
                        builder.draw(BoxElement(StyleParser.offsetRect(rect, 4f, 4f), shadowColor, 4f, 2))
                    }
                    // Notes and other nodes differ only in corner radius: 4 for notes and 10 for
                    // every other shape.
                    builder.draw(BoxElement(rect, fill, 4f, 2))
                    builder.draw(BorderOp(rect, StrokeStyle(node.style.strokeWidth ?: 1.5f), stroke, 4f, 3))
                    drawLabel(textOf(node), rect, textColor, font, builder)
                }
                else -> {
                    if (shadowed) {
                        builder.draw(BoxElement(StyleParser.offsetRect(rect, 4f, 4f), shadowColor, 10f, 2))
                    }
                    builder.draw(BoxElement(rect, fill, 10f, 2))
                    builder.draw(BorderOp(rect, StrokeStyle(node.style.strokeWidth ?: 1.5f), stroke, 10f, 3))
                    drawLabel(textOf(node), rect, textColor, font, builder)
                }
            }
        }

        // Edge layouts are matched to edges by position in their lists. A layout without an edge
        // at the same index is skipped, and an edge with fewer than two points is not drawn.
        layout.edgeLayouts.forEachIndexed { index, edgeLayout ->
            val edge = diagram.edges.getOrNull(index) ?: return@forEachIndexed
            val points = edgeLayout.points
            if (points.size >= 2) {
                val segments = ArrayList<PathSegment>()
                segments += MoveTo(points[0])
                when (edgeLayout.kind) {
                    // After the first point, points are taken in threes as two control points and
                    // an end point. Any one or two points left over are replaced by a straight
                    // line to the last point. Example: five points give MoveTo p0, CubicTo(p1, p2,
                    // p3) and LineTo p4.
                    RouteKind.Spline -> {
                        var i = 1
                        while (i + 2 < points.size) {
                            segments += CubicTo(points[i], points[i + 1], points[i + 2])
                            i += 3
                        }
                        if (i < points.size) {
                            segments += LineTo(points.last())
                        }
                    }
                    else -> {
                        for (i in 1 until points.size) {
                            segments += LineTo(points[i])
                        }
                    }
                }
                val color = edge.style.stroke?.let { Color(it.argb) } ?: Color(themeStyle.edge)
                val path = PathShape(segments)
                builder.draw(PathElement(path, StrokeStyle(edge.style.width ?: 1.5f, edge.style.dash), color, 1))
                // The arrowhead points along the last two points. On a spline route the
                // second-last point may be a control point and not a point on the curve.
                builder.draw(createArrow(points[points.size - 2], points.last(), color))
                val label = (edge.label as? TextLabel)?.text ?: ""
                if (label.isNotEmpty()) {
                    // The label sits halfway between the two middle points of the list, so a
                    // two-point edge has it at its middle rather than at the arrowhead.
                    val middle = Point(
                        (points[(points.size - 1) / 2].x + points[points.size / 2].x) / 2f,
                        (points[(points.size - 1) / 2].y + points[points.size / 2].y) / 2f,
                    )
                    // Example of where the label goes: four points average points 1 and 2, and
                    // three points use point 1 itself. The text is then lifted 4 units, with its
                    // bottom edge on that spot.
                    builder.draw(
                        TextElement(
                            text = label,
                            position = Point(middle.x, middle.y - 4f),
                            font = secondaryFont,
                            color = Color(themeStyle.actionTextColor),
                            align = TextAlign.CENTER,
                            baseline = TextBaseline.BOTTOM,
                            zIndex = 4,
                        ),
                    )
                }
            }
        }
        return builder.build()
    }

    /**
     * Nodes are never moved here. Lane rectangles are fitted around the boxes already placed, and
     * the bounds are grown to include them. The revision is set to the pipeline's version.
     */
    private fun layoutLanes(diagram: DiagramModel, layout: LaidOutDiagram, version: Long): LaidOutDiagram {
        val laneRects = linkedMapOf<NodeId, Rect>()
        diagram.clusters.forEach { cluster ->
            layoutSwimlane(cluster, layout.nodeBoxes, laneRects)
        }
        // The bounds cover node boxes and lane rectangles only. Edge points are not included.
        val bounds = unionOf(layout.nodeBoxes.values + laneRects.values)
        return layout.copy(clusterBoxes = laneRects, bounds = bounds, revision = version)
    }

    /**
     * Labels that are not text labels are returned unchanged.
     */
    private fun NodeLabel.stripRepeatPrefix(): NodeLabel {
        val text = (this as? TextLabel)?.text ?: return this
        return if (text.startsWith(ActivityKeys.REPEAT_LABEL_PREFIX)) {
            TextLabel(text.removePrefix(ActivityKeys.REPEAT_LABEL_PREFIX))
        } else {
            this
        }
    }

    private fun NodeLabel.isRepeatLabel(): Boolean {
        val text = (this as? TextLabel)?.text ?: return false
        return text.startsWith(ActivityKeys.REPEAT_LABEL_PREFIX)
    }

    /**
     * Every kind of label is reduced to a plain string so that measuring and drawing can treat all
     * labels the same way.
     */
    private fun textOf(node: Node): String {
        return when (val label = node.label) {
            is TextLabel -> label.text
            is PieTitleRef -> label.text()
            is PieTitleNone -> label.text()
        }
    }

    /**
     * Lanes keep the order in which their first node appears. Nodes with no lane attribute are
     * collected under the empty name and then left out.
     */
    private fun groupByLane(nodes: List<Node>): List<Cluster> {
        val byLane = linkedMapOf<String, MutableList<Node>>()
        nodes.forEach { node ->
            val lane = node.attributes[ActivityKeys.LANE_ATTRIBUTE].orEmpty()
            byLane.getOrPut(lane) { mutableListOf() }.add(node)
        }

        return byLane.mapNotNull { (laneName, laneNodes) ->
            if (laneName.isEmpty()) {
                return@mapNotNull null
            }
            // The first node in the lane whose stored fill parses supplies the lane colour. The
            // lane border is then that colour darkened, and otherwise the theme's lane stroke is
            // used.
            val laneFill = laneNodes.firstNotNullOfOrNull { node ->
                node.attributes[ActivityKeys.LANE_FILL_ATTRIBUTE]?.let { StyleParser.parseColor(it) }
                    ?.let { Rgb(it.argb) }
            }

            Cluster(
                id = NodeId("lane_${laneName.sanitizeLaneId()}"),
                label = TextLabel(laneName),
                nodeIds = laneNodes.map { it.id },
                style = NodeStyle(
                    fill = Rgb(laneFill?.argb ?: themeStyle.laneFill),
                    stroke = if (laneFill != null) darkenColor(laneFill.argb) else Rgb(themeStyle.laneStroke),
                    strokeWidth = 1f,
                ),
            )
        }
    }

    /**
     * Child lanes are fitted first and their rectangles counted in the parent's extent. A lane
     * with no placed node and no placed child returns null and gets no rectangle.
     */
    private fun layoutSwimlane(
        cluster: Cluster,
        nodeRects: Map<NodeId, Rect>,
        laneRects: MutableMap<NodeId, Rect>,
    ): Rect? {
        val laneNodeRects = cluster.nodeIds.mapNotNull { nodeRects[it] }
        val childBounds = cluster.children.mapNotNull { child -> layoutSwimlane(child, nodeRects, laneRects) }
        val allRects = laneNodeRects + childBounds
        if (allRects.isEmpty()) {
            return null
        }
        val label = (cluster.label as? TextLabel)?.text.orEmpty().ifBlank { cluster.id.value }
        val labelBounds = textMeasurer.measure(label, secondaryFont, maxWidth = 220f)
        val left = allRects.minOf { it.left }
        val top = allRects.minOf { it.top }
        val right = allRects.maxOf { it.right }
        val bottom = allRects.maxOf { it.bottom }
        // Example: nodes spanning x 100 to 300 and y 50 to 200, with a title 14 high, give a lane
        // from (78, 12) to (322, 218). The larger top margin holds the title.
        val laneRect = Rect(left - 22f, top - (labelBounds.height + 24f), right + 22f, bottom + 18f)
        laneRects[cluster.id] = laneRect
        return laneRect
    }

    private fun unionOf(rects: Collection<Rect>): Rect {
        if (rects.isEmpty()) {
            // With nothing to enclose, the bounds are an empty rectangle at the origin.
            return Rect(Point(0f, 0f), Size(0f, 0f))
        }
        return Rect(
            rects.minOf { it.left },
            rects.minOf { it.top },
            rects.maxOf { it.right },
            rects.maxOf { it.bottom },
        )
    }

    /**
     * A lane without a rectangle returns early, so its child lanes are not drawn either. Children
     * are drawn after their parent so that they appear on top of it.
     */
    private fun drawSwimlane(
        cluster: Cluster,
        laneRects: Map<NodeId, Rect>,
        commands: MutableList<DrawCommand>,
    ) {
        val laneRect = laneRects[cluster.id] ?: return
        val fill = cluster.style.fill?.let { Color(it.argb) } ?: Color(themeStyle.laneFill)
        val stroke = cluster.style.stroke?.let { Color(it.argb) } ?: Color(themeStyle.laneStroke)

        // The fill and border share layer 0 and a corner radius of 12, below everything else.
        commands += BoxElement(laneRect, fill, 12f, 0)
        commands += BorderOp(laneRect, StrokeStyle(cluster.style.strokeWidth ?: 1f), stroke, 12f, 0)

        val label = (cluster.label as? TextLabel)?.text.orEmpty()
        if (label.isNotEmpty()) {
            // The title sits 12 units in from the left and 10 units down from the top, inside the
            // extra top margin that layoutSwimlane reserved.
            commands += TextElement(
                text = label,
                position = Point(laneRect.left + 12f, laneRect.top + 10f),
                font = secondaryFont,
                color = Color(themeStyle.laneText),
                align = TextAlign.START,
                baseline = TextBaseline.TOP,
                zIndex = 1,
            )
        }

        cluster.children.forEach { child ->
            drawSwimlane(child, laneRects, commands)
        }
    }

    /**
     * Draws the text centred in the box and wrapped to the box width minus 16 units. An empty
     * label draws nothing.
     */
    private fun drawLabel(text: String, rect: Rect, color: Color, font: Font, commands: MutableList<DrawCommand>) {
        if (text.isEmpty()) {
            return
        }
        commands += TextElement(
            text = text,
            position = Point(
                x = (rect.left + rect.right) / 2f,
                y = (rect.top + rect.bottom) / 2f,
            ),
            font = font,
            color = color,
            maxWidth = rect.size.width - 16f,
            align = TextAlign.CENTER,
            baseline = TextBaseline.MIDDLE,
            zIndex = 4,
        )
    }

    private fun createArrow(from: Point, to: Point, color: Color): DrawCommand {
        val dx = to.x - from.x
        val dy = to.y - from.y
        val length = sqrt((dx * dx) + (dy * dy))
        // The negated comparison also catches a NaN length. In that case, or when the last two
        // points coincide, a zero-length stroke at the tip is drawn instead of an arrowhead.
        if (!(length > 0.0001f)) {
            return PathElement(
                PathShape(listOf(MoveTo(to), LineTo(to))),
                StrokeStyle(1f),
                color,
                3,
            )
        }

        val unitX = dx / length
        val unitY = dy / length
        val arrowLength = 8f
        // Example: from (0, 0) to (10, 0) gives unit (1, 0), base (2, 0) and normal (0, 1), so the
        // arms run from (2, 4) and (2, -4) to the tip.
        val base = Point(to.x - (unitX * arrowLength), to.y - (unitY * arrowLength))
        val normal = Point(-unitY, unitX)
        val halfWidth = arrowLength * 0.5f

        val left = Point(base.x + (normal.x * halfWidth), base.y + (normal.y * halfWidth))
        val right = Point(base.x - (normal.x * halfWidth), base.y - (normal.y * halfWidth))
        // The head is an open chevron of two stroked arms, not a filled triangle.
        return PathElement(
            PathShape(listOf(MoveTo(left), LineTo(to), LineTo(right))),
            StrokeStyle(1.5f),
            color,
            3,
        )
    }

    /**
     * Without a lane, or with an empty lane name, the node gets no attributes and therefore joins
     * no cluster. The fill is stored as a hex string, which groupByLane parses back into a colour.
     */
    private fun laneAttributes(lane: LaneState?): Map<String, String> {
        if (lane == null || lane.name.isEmpty()) {
            return emptyMap()
        }
        val fill = lane.fill ?: return mapOf(ActivityKeys.LANE_ATTRIBUTE to lane.name)
        return mapOf(
            ActivityKeys.LANE_ATTRIBUTE to lane.name,
            ActivityKeys.LANE_FILL_ATTRIBUTE to colorHex(fill.argb),
        )
    }

    private fun String.sanitizeLaneId(): String =
        Regex("[^A-Za-z0-9_.:-]+").replace(this, "_").trim('_').ifEmpty { "lane" }

    private fun colorHex(argb: Int): String {
        // toUInt keeps colours with the top bit set from printing as negative numbers. Example:
        // 0xFF00FF00 gives "#FF00FF00".
        val hex = argb.toUInt().toString(16).padStart(8, '0').uppercase()
        return "#$hex"
    }

    /**
     * Each colour channel is scaled by 0.72 and truncated, while alpha is kept. Example: a channel
     * of 255 becomes 183, and one of 200 becomes 144.
     */
    private fun darkenColor(argb: Int): Rgb {
        val a = argb ushr 24 and 0xFF
        val r = (((argb ushr 16) and 0xFF) * 0.72f).toInt().coerceIn(0, 255)
        val g = (((argb ushr 8) and 0xFF) * 0.72f).toInt().coerceIn(0, 255)
        val b = ((argb and 0xFF) * 0.72f).toInt().coerceIn(0, 255)
        return Rgb((a shl 24) or (r shl 16) or (g shl 8) or b)
    }

    private fun paletteFor(source: ActivityDiagram): ActivityPalette {
        val props = source.source.attributes
        // The maps are compared by content, so an equal map from a new snapshot reuses the cached
        // palette. The map is copied so that later changes to the source map cannot change the
        // cached key.
        if (styleMap != props) {
            styleMap = props.toMap()
            palette = buildPalette(styleMap)
        }
        return palette
    }

    /**
     * Every entry is optional. A value that is missing or does not parse becomes null, and the
     * theme or a default fills the gap later.
     */
    private fun buildPalette(map: Map<String, String>): ActivityPalette {
        return ActivityPalette(
            actionFill = readColor(map, ActivityKeys.ACTION_STYLE_FILL_ATTR),
            actionStroke = readColor(map, ActivityKeys.ACTION_STYLE_STROKE_ATTR),
            actionText = readColor(map, ActivityKeys.ACTION_STYLE_TEXT_ATTR),
            actionFontSize = readFloat(map, ActivityKeys.ACTION_STYLE_FONT_SIZE_ATTR),
            actionFontName = readString(map, ActivityKeys.ACTION_STYLE_FONT_NAME_ATTR),
            actionLineThickness = readFloat(map, ActivityKeys.ACTION_STYLE_LINE_THICKNESS_ATTR),
            actionShadowing = readBoolean(map, ActivityKeys.ACTION_STYLE_SHADOWING_ATTR),
            decisionFill = readColor(map, ActivityKeys.DECISION_STYLE_FILL_ATTR),
            decisionStroke = readColor(map, ActivityKeys.DECISION_STYLE_STROKE_ATTR),
            decisionText = readColor(map, ActivityKeys.DECISION_STYLE_TEXT_ATTR),
            decisionFontSize = readFloat(map, ActivityKeys.DECISION_STYLE_FONT_SIZE_ATTR),
            decisionFontName = readString(map, ActivityKeys.DECISION_STYLE_FONT_NAME_ATTR),
            decisionLineThickness = readFloat(map, ActivityKeys.DECISION_STYLE_LINE_THICKNESS_ATTR),
            decisionShadowing = readBoolean(map, ActivityKeys.DECISION_STYLE_SHADOWING_ATTR),
            noteFill = readColor(map, ActivityKeys.NOTE_STYLE_FILL_ATTR),
            noteStroke = readColor(map, ActivityKeys.NOTE_STYLE_STROKE_ATTR),
            noteText = readColor(map, ActivityKeys.NOTE_STYLE_TEXT_ATTR),
            noteFontSize = readFloat(map, ActivityKeys.NOTE_STYLE_FONT_SIZE_ATTR),
            noteFontName = readString(map, ActivityKeys.NOTE_STYLE_FONT_NAME_ATTR),
            noteLineThickness = readFloat(map, ActivityKeys.NOTE_STYLE_LINE_THICKNESS_ATTR),
            noteShadowing = readBoolean(map, ActivityKeys.NOTE_STYLE_SHADOWING_ATTR),
            barFill = readColor(map, ActivityKeys.BAR_STYLE_FILL_ATTR),
            barText = readColor(map, ActivityKeys.BAR_STYLE_TEXT_ATTR),
            barFontSize = readFloat(map, ActivityKeys.BAR_STYLE_FONT_SIZE_ATTR),
            barFontName = readString(map, ActivityKeys.BAR_STYLE_FONT_NAME_ATTR),
            barLineThickness = readFloat(map, ActivityKeys.BAR_STYLE_LINE_THICKNESS_ATTR),
            barShadowing = readBoolean(map, ActivityKeys.BAR_STYLE_SHADOWING_ATTR),
            startFill = readColor(map, ActivityKeys.START_STYLE_FILL_ATTR),
            stopStroke = readColor(map, ActivityKeys.STOP_STYLE_STROKE_ATTR),
            startLineThickness = readFloat(map, ActivityKeys.START_STYLE_LINE_THICKNESS_ATTR),
            stopLineThickness = readFloat(map, ActivityKeys.STOP_STYLE_LINE_THICKNESS_ATTR),
            startShadowing = readBoolean(map, ActivityKeys.START_STYLE_SHADOWING_ATTR),
            stopShadowing = readBoolean(map, ActivityKeys.STOP_STYLE_SHADOWING_ATTR),
            edgeColor = readColor(map, ActivityKeys.EDGE_STYLE_COLOR_ATTR),
        )
    }

    /**
     * Start and stop take only shadowing from the palette, with no font settings. Every shape
     * other than start, stop, bar, note and decision uses the action settings.
     */
    private fun scopeFor(node: Node, palette: ActivityPalette): ActivityScope {
        return when (node.shape) {
            NodeShape.Start -> ActivityScope(palette.startShadowing, null, null)
            NodeShape.Stop -> ActivityScope(palette.stopShadowing, null, null)
            NodeShape.Bar -> ActivityScope(palette.barShadowing, palette.barFontName, palette.barFontSize)
            NodeShape.Note -> ActivityScope(palette.noteShadowing, palette.noteFontName, palette.noteFontSize)
            NodeShape.ShapeRecord -> ActivityScope(palette.decisionShadowing, palette.decisionFontName, palette.decisionFontSize)
            else -> ActivityScope(palette.actionShadowing, palette.actionFontName, palette.actionFontSize)
        }
    }

    private fun fontFor(scope: ActivityScope, base: Font): Font {
        // The size is handed over as text, and null stays null when nothing is configured.
        return StyleParser.withFontSize(base, scope.fontName, scope.fontSize?.toString())
    }

    private fun readColor(map: Map<String, String>, key: String): Rgb? {
        // A missing key and an unparseable colour both give null.
        val text = map[key] ?: return null
        return StyleParser.parseColor(text)?.let { Rgb(it.argb) }
    }

    private fun readFloat(map: Map<String, String>, key: String): Float? {
        return StyleParser.parseFloat(map[key])
    }

    private fun readString(map: Map<String, String>, key: String): String? {
        return StyleParser.parseText(map[key])
    }

    private fun readBoolean(map: Map<String, String>, key: String): Boolean? {
        return StyleParser.parseBoolean(map[key])
    }

    // Marker notes carry parser metadata rather than visible content.
    private fun parseLaneMarker(activity: Activity): LaneMarker? {
        val statement = activity as? Activity.NoteActivity ?: return null
        val text = (statement.label as? TextLabel)?.text ?: return null
        if (!text.startsWith(ActivityKeys.SWIMLANE_MARKER_PREFIX)) {
            return null
        }
        val payload = text.removePrefix(ActivityKeys.SWIMLANE_MARKER_PREFIX)
        // The payload has the form name|||fill, and the name is trimmed. Example:
        // "Sales|||#FFEEDD" gives lane "Sales" with fill text "#FFEEDD". Without the separator, or
        // with a blank fill part, the lane has no fill.
        val lane = payload.substringBefore("|||").trim()
        val fillText = payload.substringAfter("|||", "")
        val fill = fillText.takeIf { it.isNotBlank() }?.let { StyleParser.parseColor(it) }?.let { Rgb(it.argb) }
        return LaneMarker(lane = lane, fill = fill)
    }

    private fun parseEdgeLabel(activity: Activity): PendingEdgeLabel? {
        val statement = activity as? Activity.NoteActivity ?: return null
        val text = (statement.label as? TextLabel)?.text ?: return null
        if (!text.startsWith(ActivityKeys.EDGE_LABEL_PREFIX)) {
            return null
        }
        // The label text is kept exactly as written. An empty remainder later becomes an edge with
        // no label.
        return PendingEdgeLabel(text.removePrefix(ActivityKeys.EDGE_LABEL_PREFIX))
    }

    private fun parseActionStyle(activity: Activity): PendingActionStyle? {
        val statement = activity as? Activity.NoteActivity ?: return null
        val text = (statement.label as? TextLabel)?.text ?: return null
        if (!text.startsWith(ActivityKeys.ACTION_STYLE_PREFIX)) {
            return null
        }
        // A colour that does not parse still yields a marker with a null fill. The next action
        // then falls back to the palette fill.
        val style = StyleParser.parseColor(text.removePrefix(ActivityKeys.ACTION_STYLE_PREFIX))
        return PendingActionStyle(style?.let { Rgb(it.argb) })
    }

    private fun parseSyncBar(activity: Activity): SyncBarMarker? {
        val statement = activity as? Activity.NoteActivity ?: return null
        val text = (statement.label as? TextLabel)?.text ?: return null
        if (!text.startsWith(ActivityKeys.SYNC_BAR_PREFIX)) {
            return null
        }
        // Everything after the prefix becomes the bar's label. An empty remainder makes an
        // unlabelled bar.
        return SyncBarMarker(text.removePrefix(ActivityKeys.SYNC_BAR_PREFIX))
    }

    private fun parseEdgeSource(activity: Activity): PendingSourceRef? {
        val statement = activity as? Activity.NoteActivity ?: return null
        val text = (statement.label as? TextLabel)?.text ?: return null
        if (!text.startsWith(ActivityKeys.EDGE_SOURCE_PREFIX)) {
            return null
        }
        // The remainder is used as the key into nodeRefs exactly as written, without trimming.
        return PendingSourceRef(text.removePrefix(ActivityKeys.EDGE_SOURCE_PREFIX))
    }

    private fun parseEdgeTarget(activity: Activity): PendingTargetRef? {
        val statement = activity as? Activity.NoteActivity ?: return null
        val text = (statement.label as? TextLabel)?.text ?: return null
        if (!text.startsWith(ActivityKeys.EDGE_TARGET_PREFIX)) {
            return null
        }
        // The key must match a name that an earlier node-ref marker bound, or the marker has no
        // effect.
        return PendingTargetRef(text.removePrefix(ActivityKeys.EDGE_TARGET_PREFIX))
    }

    private fun parseNodeRef(activity: Activity): PendingNodeRef? {
        val statement = activity as? Activity.NoteActivity ?: return null
        val text = (statement.label as? TextLabel)?.text ?: return null
        if (!text.startsWith(ActivityKeys.NODE_REF_PREFIX)) {
            return null
        }
        // The name is bound in buildNodes once the next node exists.
        return PendingNodeRef(text.removePrefix(ActivityKeys.NODE_REF_PREFIX))
    }

    private fun parseEdgeStop(activity: Activity): PendingStopRef? {
        val statement = activity as? Activity.NoteActivity ?: return null
        val text = (statement.label as? TextLabel)?.text ?: return null
        if (!text.startsWith(ActivityKeys.EDGE_STOP_PREFIX)) {
            return null
        }
        // The name is held until buildDiagram, which links it to the stop node if one exists.
        return PendingStopRef(text.removePrefix(ActivityKeys.EDGE_STOP_PREFIX))
    }

    /**
     * The named source is used only when the name resolves to a node. An unknown name falls back
     * to the current exits, and so does no source ref at all.
     */
    private fun resolveExits(
        pendingSourceRef: String?,
        nodeRefs: Map<String, NodeId?>,
        exits: List<NodeId>,
    ): List<NodeId> {
        if (pendingSourceRef != null) {
            val srcId = nodeRefs[pendingSourceRef]
            if (srcId != null) {
                return listOf(srcId)
            }
        }
        return exits
    }

    /**
     * The lane that nodes are currently being placed in. The fill is null when the lane has no
     * colour or is inherited by a nested list.
     */
    private data class LaneState(
        val name: String,
        val fill: Rgb?,
    )

    private data class LaneMarker(
        val lane: String,
        val fill: Rgb?,
    )

    /**
     * The label is the marker text after its prefix.
     */
    private data class SyncBarMarker(
        val label: String,
    )

    private data class PendingEdgeLabel(
        val text: String,
    )

    /**
     * Applied once, to the next action node only.
     */
    private data class PendingActionStyle(
        val fill: Rgb?,
    )

    private data class PendingSourceRef(
        val refKey: String,
    )

    private data class PendingTargetRef(
        val refKey: String,
    )

    private data class PendingNodeRef(
        val refKey: String,
    )

    private data class PendingStopRef(
        val refKey: String,
    )

    /**
     * The settings that apply to one node shape. Null values mean the theme or the base font
     * applies.
     */
    private data class ActivityScope(
        val shadowing: Boolean?,
        val fontName: String?,
        val fontSize: Float?,
    )

    /**
     * Style values read from the diagram attributes. Each null falls back to a theme value or a
     * fixed default where it is used.
     */
    private data class ActivityPalette(
        val actionFill: Rgb?,
        val actionStroke: Rgb?,
        val actionText: Rgb?,
        val actionFontSize: Float?,
        val actionFontName: String?,
        val actionLineThickness: Float?,
        val actionShadowing: Boolean?,
        val decisionFill: Rgb?,
        val decisionStroke: Rgb?,
        val decisionText: Rgb?,
        val decisionFontSize: Float?,
        val decisionFontName: String?,
        val decisionLineThickness: Float?,
        val decisionShadowing: Boolean?,
        val noteFill: Rgb?,
        val noteStroke: Rgb?,
        val noteText: Rgb?,
        val noteFontSize: Float?,
        val noteFontName: String?,
        val noteLineThickness: Float?,
        val noteShadowing: Boolean?,
        val barFill: Rgb?,
        val barText: Rgb?,
        val barFontSize: Float?,
        val barFontName: String?,
        val barLineThickness: Float?,
        val barShadowing: Boolean?,
        val startFill: Rgb?,
        val stopStroke: Rgb?,
        val startLineThickness: Float?,
        val stopLineThickness: Float?,
        val startShadowing: Boolean?,
        val stopShadowing: Boolean?,
        val edgeColor: Rgb?,
    )

    /**
     * The entry is null when the list produced no node. The exits can be empty after an edge-stop
     * marker.
     */
    private data class BuildResult(
        val entry: NodeId?,
        val exits: List<NodeId>,
    )

    /**
     * The prefixes mark note labels that carry control data instead of visible text. The attribute
     * keys name diagram-wide style settings and the per-node lane data.
     */
    private object ActivityKeys {
        const val SWIMLANE_MARKER_PREFIX = "__plantuml_swimlane__::"
        const val EDGE_LABEL_PREFIX = "__plantuml_edge_label__::"
        const val ACTION_STYLE_PREFIX = "__plantuml_action_style__::"
        const val REPEAT_LABEL_PREFIX = "__plantuml_repeat__::"
        const val SYNC_BAR_PREFIX = "__plantuml_sync_bar__::"
        const val EDGE_SOURCE_PREFIX = "__plantuml_edge_source__::"
        const val EDGE_TARGET_PREFIX = "__plantuml_edge_target__::"
        const val NODE_REF_PREFIX = "__plantuml_node_ref__::"
        const val EDGE_STOP_PREFIX = "__plantuml_edge_stop__::"
        const val ACTION_STYLE_FILL_ATTR = "plantuml.activity.style.action.fill"
        const val ACTION_STYLE_STROKE_ATTR = "plantuml.activity.style.action.stroke"
        const val ACTION_STYLE_TEXT_ATTR = "plantuml.activity.style.action.text"
        const val ACTION_STYLE_FONT_SIZE_ATTR = "plantuml.activity.style.action.fontSize"
        const val ACTION_STYLE_FONT_NAME_ATTR = "plantuml.activity.style.action.fontName"
        const val ACTION_STYLE_LINE_THICKNESS_ATTR = "plantuml.activity.style.action.lineThickness"
        const val ACTION_STYLE_SHADOWING_ATTR = "plantuml.activity.style.action.shadowing"
        const val DECISION_STYLE_FILL_ATTR = "plantuml.activity.style.decision.fill"
        const val DECISION_STYLE_STROKE_ATTR = "plantuml.activity.style.decision.stroke"
        const val DECISION_STYLE_TEXT_ATTR = "plantuml.activity.style.decision.text"
        const val DECISION_STYLE_FONT_SIZE_ATTR = "plantuml.activity.style.decision.fontSize"
        const val DECISION_STYLE_FONT_NAME_ATTR = "plantuml.activity.style.decision.fontName"
        const val DECISION_STYLE_LINE_THICKNESS_ATTR = "plantuml.activity.style.decision.lineThickness"
        const val DECISION_STYLE_SHADOWING_ATTR = "plantuml.activity.style.decision.shadowing"
        const val NOTE_STYLE_FILL_ATTR = "plantuml.activity.style.note.fill"
        const val NOTE_STYLE_STROKE_ATTR = "plantuml.activity.style.note.stroke"
        const val NOTE_STYLE_TEXT_ATTR = "plantuml.activity.style.note.text"
        const val NOTE_STYLE_FONT_SIZE_ATTR = "plantuml.activity.style.note.fontSize"
        const val NOTE_STYLE_FONT_NAME_ATTR = "plantuml.activity.style.note.fontName"
        const val NOTE_STYLE_LINE_THICKNESS_ATTR = "plantuml.activity.style.note.lineThickness"
        const val NOTE_STYLE_SHADOWING_ATTR = "plantuml.activity.style.note.shadowing"
        const val BAR_STYLE_FILL_ATTR = "plantuml.activity.style.bar.fill"
        const val BAR_STYLE_TEXT_ATTR = "plantuml.activity.style.bar.text"
        const val BAR_STYLE_FONT_SIZE_ATTR = "plantuml.activity.style.bar.fontSize"
        const val BAR_STYLE_FONT_NAME_ATTR = "plantuml.activity.style.bar.fontName"
        const val BAR_STYLE_LINE_THICKNESS_ATTR = "plantuml.activity.style.bar.lineThickness"
        const val BAR_STYLE_SHADOWING_ATTR = "plantuml.activity.style.bar.shadowing"
        const val START_STYLE_FILL_ATTR = "plantuml.activity.style.start.fill"
        const val STOP_STYLE_STROKE_ATTR = "plantuml.activity.style.stop.stroke"
        const val START_STYLE_LINE_THICKNESS_ATTR = "plantuml.activity.style.start.lineThickness"
        const val STOP_STYLE_LINE_THICKNESS_ATTR = "plantuml.activity.style.stop.lineThickness"
        const val START_STYLE_SHADOWING_ATTR = "plantuml.activity.style.start.shadowing"
        const val STOP_STYLE_SHADOWING_ATTR = "plantuml.activity.style.stop.shadowing"
        const val EDGE_STYLE_COLOR_ATTR = "plantuml.activity.style.edge.color"
        const val LANE_ATTRIBUTE = "plantuml.activity.lane"
        const val LANE_FILL_ATTRIBUTE = "plantuml.activity.lane.fill"
    }
}
