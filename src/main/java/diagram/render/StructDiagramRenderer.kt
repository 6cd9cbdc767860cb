/*
 * Turns a structured model into draw entities for the diagram pipeline. Each createLayout call
 * goes to a LayoutEngine, which is given the snapshot store's snapshot and diagnostics functions,
 * the layouter and the private render function. render draws edges first, then walks the element
 * tree from the root, drawing a box, a border and a label for each element that has a laid-out
 * node box. Collapse marks and scalar text colours come from two model attributes, which are
 * parsed only when their raw strings change, and the parsed results are kept in mutable fields
 * across calls.
 */
package diagram.render

import app.api.DiagramSnapshot
import app.api.RenderedSubPipelineState
import config.RenderConfig
import draw.Color
import draw.DrawCommand
import draw.Font
import draw.PathSegment
import draw.PathShape
import draw.Point
import draw.StrokeStyle
import draw.TextBaseline
import ir.NodeId
import ir.StructElement
import ir.StructIR
import layout.LaidOutDiagram
import app.palette.PaletteFactory
import app.diagram.keys.DiagramRegistry
import store.ModelSource
import store.SnapshotStore
import store.SnapshotStoreFactory
import structure.StructLayouter
import text.TextMeasurer
import app.textcache.DrawEntity

/**
 * Renders a [StructIR] as one box per element path, with collapse markers
 * and scalar-kind text colours taken from the model's attributes.
 */
class StructDiagramRenderer(private val modelSource: ModelSource, private val measurer: TextMeasurer, config: RenderConfig) : StructElementFactory {

    /**
     * Builds snapshots from modelSource and also produces the text and boolean blocks that the
     * factory methods return.
     */
    private val snapshotSource: SnapshotStore<StructIR> = SnapshotStoreFactory.create(modelSource)
    private val layouter = StructLayouter(measurer)
    private val style = PaletteFactory.buildStructColors(config)
    /**
     * Holds the raw attribute string from the last parse, so collapsiblePathsOf re-parses only
     * when the model's value differs.
     */
    private var lastCollapsiblePaths: String = ""
    private var collapsiblePaths: Set<String> = emptySet()
    private var lastScalarKinds: String = ""
    private var scalarKinds: Map<String, String> = emptyMap()
    /**
     * Passes functions in the order snapshot, diagnostics, layout, render, which the engine uses
     * to build each rendered state.
     */
    private val pipeline = LayoutEngine(
        snapshotSource::snapshot,
        snapshotSource::diagnosticsSnapshot,
        layouter::layout,
        ::render,
    )

    /**
     * Calls the reset that StructElementFactory declares, naming that interface explicitly.
     */
    override fun reset() = super<StructElementFactory>.reset()

    override fun createTextBlock(text: String) = snapshotSource.textBlock(text)
    override fun createBooleanBlock(isFinal: Boolean) = snapshotSource.booleanBlock(isFinal)

    override fun createLayout(
        snapshot: DiagramSnapshot,
        seq: Long,
        isFinal: Boolean,
    ): RenderedSubPipelineState = pipeline.render(snapshot, seq, isFinal)

    @Suppress("LongMethod")
    private fun render(model: StructIR, laid: LaidOutDiagram): List<DrawEntity> {
        // Edges are added first at z-index 0; boxes, borders and text follow at z-indexes 1 to 3.
        val diagram = PlantUmlExporter.builder(model, laid)

        for (edgeLayout in laid.edgeLayouts) {
            // The first point moves the pen and each later point draws a line, so points A, B, C
            // become MoveTo(A), LineTo(B), LineTo(C).
            val segs = edgeLayout.points.mapIndexed { i, p ->
                if (i == 0) PathSegment.MoveTo(p) else PathSegment.LineTo(p)
            }
            diagram.add(DrawCommand.PathElement(PathShape(segs), StrokeStyle(1.2f), Color.of(style.edge), 0))
        }

        val collapsiblePaths = collapsiblePathsOf(model)
        val scalarKinds = scalarKindsOf(model)
        addNodeElements(laid, diagram, collapsiblePaths, scalarKinds, model.root(), "root", true)
        return diagram.build()
    }

    @Suppress("LongMethod", "LongParameterList")
    private fun addNodeElements(
        laid: LaidOutDiagram,
        diagram: DiagramRegistry.DiagramBuilder,
        collapsiblePaths: Set<String>,
        scalarKinds: Map<String, String>,
        el: StructElement,
        path: String,
        isRoot: Boolean,
    ) {
        // The id is built with the same dotted path used for child recursion, so a missing box
        // ends this branch and skips all of its descendants.
        val nid = NodeId("struct_$path")
        val rect = laid.nodeBoxes[nid] ?: return

        diagram.add(DrawCommand.BoxElement(rect, Color.of(if (isRoot) style.rootFill else style.structBackground), 6f, 1))
        diagram.add(DrawCommand.BorderOp(rect, StrokeStyle(if (isRoot) 1.6f else 1.0f), Color.of(if (isRoot) style.rootStroke else style.structBorder), 6f, 2))

        val text = formatLabel(el, path in collapsiblePaths)
        // The label starts 12 units in from the left edge at the box's vertical middle, and its
        // width is capped at the box width minus 24, which leaves 12 units on each side.
        diagram.add(DrawCommand.TextElement(
            text, Point(rect.left + 12f, rect.top + rect.size.height / 2f),
            if (isRoot) boldFont else normalFont,
            scalarTextColor(scalarKinds[path]) ?: Color.of(style.memberText),
            rect.size.width - 24f,
            baseline = TextBaseline.MIDDLE,
            zIndex = 3,
        ))

        // Array items and map entries are both addressed by position, for example "root.1.0", not
        // by key.
        when (el) {
            is StructElement.ArrayElement -> el.items().forEachIndexed { i, child ->
                addNodeElements(laid, diagram, collapsiblePaths, scalarKinds, child, "$path.$i", false)
            }
            is StructElement.MapNode -> el.entries().forEachIndexed { i, child ->
                addNodeElements(laid, diagram, collapsiblePaths, scalarKinds, child, "$path.$i", false)
            }
            is StructElement.ValueElement -> {}
        }
    }

    private val normalFont = Font("monospace", 12f)
    private val boldFont = normalFont.copy(weight = 600)

    private fun formatLabel(el: StructElement, collapsible: Boolean): String {
        // An element without a key gets no "key: " prefix.
        val prefix = el.key()?.let { "$it: " } ?: ""
        // Only arrays and maps get the collapse mark; values ignore the collapsible flag.
        val collapseMark = if (collapsible) "[-] " else ""
        return when (el) {
            is StructElement.ValueElement -> "$prefix${el.value()}"
            is StructElement.ArrayElement -> collapseMark + prefix + "[${el.items().size}]"
            is StructElement.MapNode -> collapseMark + prefix + "{${el.entries().size}}"
        }
    }

    /**
     * An unknown or missing kind returns null, so the caller falls back to the member text colour.
     */
    private fun scalarTextColor(kind: String?): Color? = when (kind) {
        "number" -> Color.of(style.numberText)
        "boolean" -> Color.of(style.booleanText)
        "null" -> Color.of(style.nullText)
        else -> null
    }

    private fun collapsiblePathsOf(model: StructIR): Set<String> {
        val paths = model.meta().attributes()["plantuml.struct.collapsiblePaths"].orEmpty()

        if (lastCollapsiblePaths != paths) {
            lastCollapsiblePaths = paths
            collapsiblePaths = parseCollapsiblePaths(paths)
        }
        return collapsiblePaths
    }

    private fun scalarKindsOf(model: StructIR): Map<String, String> {
        val kinds = model.meta().attributes()["plantuml.struct.scalarKinds"].orEmpty()

        if (lastScalarKinds != kinds) {
            lastScalarKinds = kinds
            scalarKinds = parseScalarKinds(kinds)
        }
        return scalarKinds
    }

    /**
     * Entries are separated by "||" and blank pieces are dropped. The LinkedHashSet keeps
     * first-seen order and merges duplicates.
     */
    private fun parseCollapsiblePaths(paths: String): Set<String> =
        paths.split("||").filterTo(LinkedHashSet()) { it.isNotBlank() }

    private fun parseScalarKinds(kinds: String): Map<String, String> =
        kinds.split("||").mapNotNull { entry ->
            val separator = entry.lastIndexOf('|')
            // The split is at the last '|', so "root.0|number" maps "root.0" to "number". Entries
            // with no '|' or with an empty path are dropped, and with duplicate paths the later
            // entry wins through toMap.
            if (separator <= 0) null else entry.substring(0, separator) to entry.substring(separator + 1)
        }.toMap()
}
