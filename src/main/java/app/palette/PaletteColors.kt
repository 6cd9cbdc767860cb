/*
 * Declares immutable holders that each carry one resolved set of colour roles, with one field per
 * role and nothing computed inside them. Because they are data classes, two sets compare equal by
 * value, and copy() can change one role while keeping the rest. Some sets nest: ClassColors holds
 * four ClassStereotypePalette values, and ResolvedMermaidClassColors pairs a default
 * MermaidClassPalette with palettes keyed by name. Pie colours alone are read through the
 * ResolvedPieColors interface. SwatchScheme implements it by storing Ints and wrapping each as a
 * Color when it is read.
 */
package app.palette

import draw.Color

// The colour sets that PaletteFactory builds; colours are ARGB Ints unless typed Color.

data class ResolvedJourneyColors(
    val graphBackground: Int,
    val nodeFill: Int,
    val nodeStroke: Int,
    val nodeText: Int,
    val default: Int,
    val sectionColours: List<Color>,
    val paletteColors: List<Color>,
)

/**
 * Holds fourteen required Int roles, split between cards, column headers, the loader and the
 * progress display, so whoever builds this set must supply every one.
 */
data class ResolvedKanbanColors(
    val cardText: Int,
    val cardBorder: Int,
    val columnHeaderBackground: Int,
    val columnHeaderText: Int,
    val titleText: Int,
    val sectionLabelText: Int,
    val loaderBackground: Int,
    val loaderRing: Int,
    val progressBackground: Int,
    val progressFill: Int,
    val progressText: Int,
    val progressLabel: Int,
    val progressHint: Int,
    val progressTrack: Int,
)

/**
 * The colours are typed Color, but flowAlpha is a separate Int beside them rather than part of any
 * colour.
 */
data class ResolvedSankeyColors(
    val background: Color,
    val text: Color,
    val border: Color,
    val nodePalette: List<Color>,
    val flowAlpha: Int,
)

data class ResolvedGitGraphColors(
    val background: Color,
    val text: Color,
    val lane: Color,
    val border: Color,
    val tagFill: Color,
    val tagText: Color,
    val branchPalette: List<Color>,
)

/**
 * Nine Int roles cover the background, grid and every text, while the series colours are a Color
 * list with one shared seriesAlpha Int.
 */
data class ResolvedXYChartColors(
    val chartBackground: Int,
    val axisGrid: Int,
    val axisLabel: Int,
    val title: Int,
    val xLabel: Int,
    val yLabel: Int,
    val plotTitle: Int,
    val legendTitle: Int,
    val legendLabel: Int,
    val series: List<Color>,
    val seriesAlpha: Int,
)

data class ResolvedGaugeColors(
    val backgroundTrack: Int,
    val valueArc: Int,
    val tickColor: Int,
    val labelText: Int,
    val centerOverlay: Int,
)

data class ResolvedQuadrantColors(
    val borderLine: Int,
    val axisLine: Int,
    val labelText: Int,
    val firstFill: Int,
    val secondFill: Int,
    val thirdFill: Int,
    val fourthFill: Int,
    val pointFill: Int,
    val pointStroke: Int,
    val pointText: Int,
)

data class ResolvedPacketColors(
    val background: Int,
    val rowBackground: Int,
    val rowStroke: Int,
    val titleText: Int,
    val bitFill: Int,
    val bitText: Int,
)

/**
 * Values get colours by kind, with numbers, booleans and null each having their own role next to
 * the general memberText.
 */
data class ResolvedPlantUmlStructColors(
    val structBackground: Int,
    val rootFill: Int,
    val structBorder: Int,
    val rootStroke: Int,
    val memberText: Int,
    val numberText: Int,
    val booleanText: Int,
    val nullText: Int,
    val edge: Int,
)

data class ResolvedPlantUmlArchimateColors(
    val canvas: Color,
    val clusterFill: Color,
    val clusterStroke: Color,
    val clusterText: Color,
    val nodeFill: Color,
    val nodeStroke: Color,
    val nodeText: Color,
    val headerOverlay: Color,
    val stereotypeText: Color,
    val edge: Color,
    val edgeLabelBackground: Color,
)

data class DitaaColors(
    val canvas: Color,
    val edge: Color,
    val nodeFill: Color,
    val nodeStroke: Color,
    val nodeText: Color,
)

/**
 * namedPalettes is read by String key, and Map.get gives null for an unknown name, so
 * defaultPalette is the only palette this type guarantees.
 */
data class ResolvedMermaidClassColors(
    val defaultPalette: MermaidClassPalette,
    val noteFill: Int,
    val edge: Int,
    val noteStroke: Int,
    val namespaceColor: Int,
    val namedPalettes: Map<String, MermaidClassPalette>,
)

/**
 * Holds four Color roles for one class box, and the same type serves as the default and as every
 * named palette of ResolvedMermaidClassColors.
 */
data class MermaidClassPalette(
    val fill: Color,
    val stroke: Color,
    val headerFill: Color,
    val text: Color,
)

data class ResolvedMermaidStateColors(
    val stateFill: Color,
    val stateStroke: Color,
    val compositeFill: Color,
    val compositeStroke: Color,
    val text: Color,
    val edge: Color,
    val noteFill: Color,
    val noteStroke: Color,
    val pseudoFill: Color,
)

/**
 * border is typed Color while every other role is an ARGB Int, so it cannot be read as a packed
 * Int like its neighbours.
 */
data class ResolvedPlantUmlUsecaseColors(
    val primary: Int,
    val primaryText: Int,
    val primaryBorder: Int,
    val background: Int,
    val border: Color,
    val text: Int,
    val divider: Int,
    val secondaryText: Int,
    val secondaryBorder: Int,
    val edge: Int,
    val relationshipText: Int,
    val relationshipLabel: Int,
    val relationshipFill: Int,
    val relationshipStroke: Int,
    val relationshipEdge: Int,
)

data class DeploymentColors(
    val canvas: Color,
    val clusterFill: Color,
    val clusterStroke: Color,
    val clusterText: Color,
    val clusterTabFill: Color,
    val noteFill: Color,
    val noteStroke: Color,
    val noteText: Color,
    val nodeFill: Color,
    val nodeStroke: Color,
    val nodeText: Color,
    val edge: Color,
    val edgeLabelText: Color,
)

data class ResolvedPlantUmlActivityColors(
    val actionFill: Int,
    val actionStroke: Int,
    val actionTextColor: Int,
    val decisionFill: Int,
    val decisionStroke: Int,
    val decisionText: Int,
    val noteFill: Int,
    val noteStroke: Int,
    val noteText: Int,
    val barFill: Int,
    val barText: Int,
    val startFill: Int,
    val stopStroke: Int,
    val laneFill: Int,
    val laneStroke: Int,
    val edge: Int,
    val laneText: Int,
)

/**
 * The four stereotype palettes sit beside one set of note, package and edge colours; separator
 * alone is an Int among the Color roles.
 */
data class ClassColors(
    val classColors: ClassStereotypePalette,
    val interfaceColors: ClassStereotypePalette,
    val abstractColors: ClassStereotypePalette,
    val enumColors: ClassStereotypePalette,
    val noteFill: Color,
    val noteStroke: Color,
    val noteText: Color,
    val packageFill: Color,
    val separator: Int,
    val packageStroke: Color,
    val packageText: Color,
    val edgeColor: Color,
    val classText: Color,
)

data class ClassStereotypePalette(
    val headerFill: Color,
    val boxFill: Color,
    val stroke: Color,
    val text: Color,
)

data class ResolvedPlantUmlStateColors(
    val stateFill: Int,
    val stateStroke: Int,
    val stateText: Int,
    val compositeFill: Int,
    val compositeStroke: Int,
    val noteFill: Int,
    val noteStroke: Int,
    val noteText: Int,
    val pseudoFill: Int,
    val edgeColor: Int,
)

/**
 * Checked widgets get their own fill and border, and disabled ones their own border, next to the
 * default widget pair.
 */
data class SaltColors(
    val panelBg: Int,
    val panelBorder: Int,
    val panelHeaderText: Int,
    val widgetFill: Int,
    val widgetBorder: Int,
    val widgetBorderDisabled: Int,
    val widgetFillChecked: Int,
    val widgetBorderChecked: Int,
    val widgetLabelText: Int,
    val selectionBg: Int,
    val frameBg: Int,
    val dropdownText: Int,
)

data class ResolvedGraphColors(
    val background: Int,
    val nodeFill: Int,
    val nodeStroke: Int,
    val nodeText: Int,
    val edge: Int,
    val edgeLabelText: Int,
    val edgeLabelBackground: Int,
    val clusterFill: Int,
    val clusterStroke: Int,
    val tertiary: Int,
    val onTertiary: Int,
    val tertiaryContainer: Int,
)

/**
 * The first twelve roles match ResolvedSequenceColors in name and order; this type adds a frame
 * fill and frame text and a label box fill, stroke and text.
 */
data class SequenceColors(
    val participantFill: Int,
    val participantStroke: Int,
    val participantText: Int,
    val lifeLine: Int,
    val messageStroke: Int,
    val messageText: Int,
    val noteFill: Int,
    val noteStroke: Int,
    val noteText: Int,
    val activationFill: Int,
    val activationStroke: Int,
    val frameStroke: Int,
    val frameFill: Int,
    val frameText: Int,
    val labelBoxFill: Int,
    val labelBoxStroke: Int,
    val labelBoxText: Int,
)

/**
 * Matches DeploymentColors role for role, with package in place of cluster and packageTitleFill in
 * place of clusterTabFill, and every role typed Color.
 */
data class ComponentColors(
    val background: Color,
    val packageFill: Color,
    val packageStroke: Color,
    val packageText: Color,
    val packageTitleFill: Color,
    val noteFill: Color,
    val noteStroke: Color,
    val noteText: Color,
    val nodeFill: Color,
    val nodeStroke: Color,
    val nodeText: Color,
    val edgeColor: Color,
    val edgeLabelText: Color,
)

/** The pie's colours: the slice cycle, the wedge and swatch outline, and the two texts. */
interface ResolvedPieColors {
    // Each role is a method rather than a property, so an implementation can build it on every
    // call, as SwatchScheme does.
    fun titleText(): Color
    fun slices(): List<Color>
    fun border(): Color
    fun legendText(): Color
}

/**
 * Stores the title, legend and border as ARGB Ints and converts each to Color on every read, while
 * the slices are already Color.
 */
data class SwatchScheme(
    val titleColor: Int,
    val legendColor: Int,
    val borderColor: Int,
    val sliceColors: List<Color>,
) : ResolvedPieColors {
    override fun titleText(): Color = Color.of(titleColor)
    /**
     * Returns the stored list itself rather than a copy, so every call yields the same list
     * instance.
     */
    override fun slices(): List<Color> = sliceColors
    override fun border(): Color = Color.of(borderColor)
    override fun legendText(): Color = Color.of(legendColor)
}

data class ResolvedTreeColors(
    val nodeFill: Int,
    val nodeStroke: Int,
    val nodeText: Int,
    val rootFill: Int,
    val rootStroke: Int,
    val rootText: Int,
    val edge: Int,
)

/**
 * Distinct from SequenceColors even though its twelve roles are that type's first twelve, so a
 * value of one cannot be passed where the other is expected.
 */
data class ResolvedSequenceColors(
    val participantFill: Int,
    val participantStroke: Int,
    val participantText: Int,
    val lifeLine: Int,
    val messageStroke: Int,
    val messageText: Int,
    val noteFill: Int,
    val noteStroke: Int,
    val noteText: Int,
    val activationFill: Int,
    val activationStroke: Int,
    val frameStroke: Int,
)

/**
 * Track and handle each come in inactive and active forms, alongside fill, range, glow and focus
 * roles, for fourteen Ints in all.
 */
data class ResolvedTimeSeriesColors(
    val inactiveTrack: Int,
    val activeTrack: Int,
    val inactiveHandle: Int,
    val activeHandle: Int,
    val tickMark: Int,
    val labelColor: Int,
    val trackFill: Int,
    val handleStroke: Int,
    val handleFill: Int,
    val tickTextColor: Int,
    val rangeFill: Int,
    val rangeStroke: Int,
    val handleGlow: Int,
    val focusOutline: Int,
)
