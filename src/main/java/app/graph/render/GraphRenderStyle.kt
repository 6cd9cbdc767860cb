package app.graph.render

import app.textcache.DrawEntity
import draw.ArrowHead
import draw.Color
import draw.DrawCommand
import draw.Font
import draw.Point
import draw.Rect
import layout.LaidOutDiagram
import layout.RouteKind
import ir.Cluster
import ir.DiagramModel
import ir.Edge
import ir.Node
import ir.NodeShape
import kotlin.math.min

/**
 * The single, typed render style for diagrams: one data class, no untyped style maps.
 *
 * A [Node]'s silhouette is the opaque [NodeShape] id, and this style turns shape
 * ids into geometry only through the [nodeCorner] policy, which maps a node (and
 * its laid-out rect) to a corner radius for the renderer.
 */
data class GraphRenderStyle(
    /** The key family identifying this style. */
    val family: String,
    /** Default body label font. */
    private val titleFont: Font = Font("sans-serif", 12.0f),
    /** The edge-label font — a smaller default face for labels on edges. */
    private val edgeLabelFont: Font = Font("sans-serif", 10.0f),
    /** The cluster-title font — a bold face for subgraph titles. */
    val clusterFont: Font = Font("sans-serif", 12.0f, 600),
    /** Node fill. */
    val nodeFill: Color = Color(0xFFF9FAFB.toInt()),
    /** Node stroke. */
    val nodeStroke: Color = Color(0xFF374151.toInt()),
    /** Node label text. */
    val nodeText: Color = Color(0xFF111827.toInt()),
    /** Edge stroke. */
    val edgeColor: Color = Color(0xFF4B5563.toInt()),
    /** Edge label text. */
    val edgeLabelText: Color = Color(0xFF263238.toInt()),
    /** Edge label background. */
    val edgeLabelBackground: Color = Color(0xF0FFFFFF.toInt()),
    /** Cluster fill. */
    val clusterFill: Color = Color(0xFFF8FAFC.toInt()),
    /** Cluster stroke. */
    val clusterStroke: Color = Color(0xFF94A3B8.toInt()),
    /** Cluster title text. */
    val clusterText: Color = Color(0xFF334155.toInt()),

    /**
     * The shape policy. Maps a node (and its laid-out rect) to a corner radius:
     * a circle for the round shapes, a rounded rect for the rounded-rect shape,
     * and a small radius for every other shape.
     */
    val nodeCorner: (Node, Rect) -> Float = { node, rect ->
        val shape = node.shape
        when {
            // A radius of half the shorter side turns the rect into a full circle or stadium; for
            // a 40 by 20 rect the radius is 10, so the short ends become semicircles. Taking the
            // minimum keeps the radius from exceeding half of either side, which would overlap the
            // corners.
            shape == NodeShape.ShapeCircle ||
                    shape == NodeShape.ShapeStadium ->
                min(rect.size.width, rect.size.height) / 2f
            // The rounded-rect shape gets a fixed 10 radius regardless of size, so on a node
            // shorter than 20 the corners meet and the ends look fully round. Every shape not
            // matched above, including any new shape id, falls to the 4 radius below. Adding a
            // round shape means listing it in the first branch, since this policy is the only
            // place shape ids become geometry.
            shape == NodeShape.ShapeRounded -> 10f
            else -> 4f
        }
    },

    /**
     * The node label policy — the raw label text for a node. The default unwraps
     * the label to plain text and falls back to the node id when that text is blank.
     */
    val nodeLabel: (Node) -> String = { node ->
        val text = node.label.styleText()
        if (text.isBlank()) node.id.value else text
    },

    /** The node label font. */
    val nodeFontOf: (Node, GraphRenderStyle) -> Font = { _, s -> s.titleFont },
    /** The edge-label font. */
    val edgeLabelFontOf: (Edge, String, GraphRenderStyle) -> Font = { _, _, s -> s.edgeLabelFont },
    /** The node label color override; null by default. */
    val nodeTextColorOf: (Node, GraphRenderStyle) -> Color? = { _, _ -> null },
    /** The edge label color override; null by default. */
    val edgeLabelColorOf: (Edge, String, GraphRenderStyle) -> Color? = { _, _, _ -> null },

    /**
     * The edge arrow-head policy — an arrow head whenever the edge carries an arrow.
     */
    val arrowHeadOf: (Edge, Boolean) -> ArrowHead = { _, hasArrow ->
        if (hasArrow) ArrowHead.Triangle
        else ArrowHead.None
    },

    /** The endpoint-adjust policy — default: pass the points through unchanged. */
    val edgeEndpointAdjuster: (Edge, List<Point>, LaidOutDiagram) -> List<Point> =
        { _, pts, _ -> pts },

    /** The graph background policy; null by default. */
    val backgroundColor: (DiagramModel, LaidOutDiagram) -> Color? = { _, _ -> null },
    /** The node's hyperlink, or null for none. */
    val hyperlinkOf: (Node) -> String? = { _ -> null },
    /** Optional node body commands; null by default. */
    val nodeCommands: ((Node, Rect) -> List<DrawCommand>?)? = null,
    /** Optional edge route commands; null by default. */
    val edgeCommands: ((Edge, Int, List<Point>, RouteKind, LaidOutDiagram) -> List<DrawCommand>?)? =
        null,
    /** Optional cluster body commands; null by default. */
    val clusterCommands: ((Cluster, Rect) -> List<DrawCommand>?)? = null,
    /** Additional draw entities for the diagram; none by default. */
    val extraEntities: (DiagramModel, LaidOutDiagram) -> List<DrawEntity> = { _, _ -> emptyList() },
)
