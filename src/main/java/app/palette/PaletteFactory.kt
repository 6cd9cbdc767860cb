/*
 * PaletteFactory turns one RenderConfig into the colour set each diagram or widget renderer needs,
 * one builder per colour type. Most slots read a base colour straight from config.base, sometimes
 * at a reduced alpha through ColorMath.withAlpha. Shared slots go through helpers. buildColorList
 * feeds the ordered palettes, resolveFallbacks the cluster and tertiary slots, buildButtonBase the
 * three button builders, buildTextFieldBase the sequence colours and buildSliderTokens the XY
 * chart text. Where a slot is overridable it takes the first non-null of a config override, an
 * optional raw RGB value made opaque, and finally a base colour. Builders call only these helpers,
 * so each can be called on its own and in any order.
 */
package app.palette

import draw.Color
import config.RenderConfig

/**
 * The object declares no properties, so each result depends only on the config argument and on
 * what Color and ColorMath return for it.
 */
object PaletteFactory {
    /**
     * sectionColours holds five entries with alpha stepping down from 0.34 to 0.20, on the bases
     * disabled, neutral, tertiary, secondary and accent in that order. paletteColors is the
     * separate six-entry list from buildColorList, and the default slot takes the error base.
     */
    fun buildJourneyColors(config: RenderConfig): ResolvedJourneyColors = ResolvedJourneyColors(
        graphBackground = config.base.primary,
        nodeFill = config.base.surface,
        nodeStroke = config.base.onSurface,
        nodeText = config.base.outline,
        default = config.base.error,
        sectionColours = listOf(
            Color.of(ColorMath.withAlpha(config.base.disabled, 0.34f)),
            Color.of(ColorMath.withAlpha(config.base.neutral, 0.30f)),
            Color.of(ColorMath.withAlpha(config.base.tertiary, 0.26f)),
            Color.of(ColorMath.withAlpha(config.base.secondary, 0.22f)),
            Color.of(ColorMath.withAlpha(config.base.accent, 0.20f)),
        ),
        paletteColors = buildColorList(config),
    )

    /**
     * The five colours passed as the second list to pickMostContrasting are exactly the bases
     * behind progressBackground, progressFill, progressText, progressLabel and progressHint. The
     * first list offers onPrimary or surface, and ColorMath makes the choice between them, so
     * changing any of those five progress slots should be mirrored there.
     */
    fun buildKanbanColors(config: RenderConfig): ResolvedKanbanColors = ResolvedKanbanColors(
        cardText = config.base.primary,
        cardBorder = config.base.primaryContainer,
        columnHeaderBackground = config.base.outline,
        columnHeaderText = ColorMath.withAlpha(config.base.accent, 0.14f),
        titleText = config.base.onPrimary,
        sectionLabelText = config.base.outline,
        loaderBackground = config.base.surface,
        loaderRing = config.base.onSurface,
        progressBackground = config.base.disabled,
        progressFill = config.base.neutral,
        progressText = config.base.secondary,
        progressLabel = config.base.accent,
        progressHint = config.base.onSurface,
        progressTrack = ColorMath.pickMostContrasting(
            listOf(Color.of(config.base.onPrimary), Color.of(config.base.surface)),
            listOf(
                Color.of(config.base.disabled),
                Color.of(config.base.neutral),
                Color.of(config.base.secondary),
                Color.of(config.base.accent),
                Color.of(config.base.onSurface),
            ),
        ),
    )

    /**
     * Every Int slot is wrapped in Color.of. nodePalette takes the six buildColorList colours, so
     * node colours follow that list's order. flowAlpha is an integer, unlike the float fractions
     * this object passes to withAlpha.
     */
    fun buildSankeyColors(config: RenderConfig): ResolvedSankeyColors = ResolvedSankeyColors(
        background = Color.of(config.base.primary),
        text = Color.of(config.base.surface),
        border = Color.of(config.base.outline),
        nodePalette = buildColorList(config),
        flowAlpha = 110,
    )

    /**
     * Branch colours are the six list colours followed by onSurface and a 0.60-alpha accent,
     * eight entries in total.
     */
    fun buildGitGraphColors(config: RenderConfig): ResolvedGitGraphColors = ResolvedGitGraphColors(
        background = Color.of(config.base.primary),
        text = Color.of(config.base.surface),
        lane = Color.of(config.base.outline),
        border = Color.of(config.base.onSurface),
        tagFill = Color.of(ColorMath.withAlpha(config.base.tertiary, 0.32f)),
        tagText = Color.of(config.base.surface),
        branchPalette = buildColorList(config) + listOf(
            Color.of(config.base.onSurface),
            Color.of(ColorMath.withAlpha(config.base.accent, 0.60f)),
        ),
    )

    /**
     * All nine text and axis slots come from three of the slider tokens rather than from base
     * colours, so control config in RenderConfig also recolours the chart.
     */
    fun buildXYChartColors(config: RenderConfig): ResolvedXYChartColors {
        // Only inactiveHandle, inactiveTrack and activeTrack are read. With no control config, the
        // first resolves to outline and the other two both resolve to surface.
        val tokens = buildSliderTokens(config)
        // axisGrid and axisLabel share inactiveHandle. title, plotTitle and legendTitle share
        // inactiveTrack, while xLabel, yLabel and legendLabel share activeTrack, so setting
        // trackOff alone changes only the three title slots.
        return ResolvedXYChartColors(
            chartBackground = config.base.primary,
            axisGrid = tokens.inactiveHandle,
            axisLabel = tokens.inactiveHandle,
            title = tokens.inactiveTrack,
            xLabel = tokens.activeTrack,
            yLabel = tokens.activeTrack,
            plotTitle = tokens.inactiveTrack,
            legendTitle = tokens.inactiveTrack,
            legendLabel = tokens.activeTrack,
            series = buildColorList(config).ifEmpty { listOf(Color.of(config.base.accent)) },
            seriesAlpha = 90,
        )
    }

    /**
     * A straight base mapping with no overrides and no alpha. The arc reads surface, the label
     * reads accent and the overlay reads disabled.
     */
    fun buildGaugeColors(config: RenderConfig): ResolvedGaugeColors = ResolvedGaugeColors(
        backgroundTrack = config.base.primary,
        valueArc = config.base.surface,
        tickColor = config.base.outline,
        labelText = config.base.accent,
        centerOverlay = config.base.disabled,
    )

    /**
     * The four quadrant fills walk the first four bases of buildColorList (accent, secondary,
     * neutral, disabled). The first three use 0.14 alpha and the fourth uses 0.12. pointFill
     * reuses accent at full alpha, and pointStroke takes the error base.
     */
    fun buildQuadrantColors(config: RenderConfig): ResolvedQuadrantColors = ResolvedQuadrantColors(
        borderLine = config.base.primary,
        axisLine = config.base.surface,
        labelText = config.base.outline,
        firstFill = ColorMath.withAlpha(config.base.accent, 0.14f),
        secondFill = ColorMath.withAlpha(config.base.secondary, 0.14f),
        thirdFill = ColorMath.withAlpha(config.base.neutral, 0.14f),
        fourthFill = ColorMath.withAlpha(config.base.disabled, 0.12f),
        pointFill = config.base.accent,
        pointStroke = config.base.error,
        pointText = config.base.surface,
    )

    /**
     * Apart from titleText (disabled) and bitFill (surface), every slot comes from the neutral
     * base. The two backgrounds differ only by alpha, 0.12 for the page and 0.24 for rows, so rows
     * sit darker on the same hue.
     */
    fun buildPacketColors(config: RenderConfig): ResolvedPacketColors = ResolvedPacketColors(
        background = ColorMath.withAlpha(config.base.neutral, 0.12f),
        rowBackground = ColorMath.withAlpha(config.base.neutral, 0.24f),
        rowStroke = config.base.neutral,
        titleText = config.base.disabled,
        bitFill = config.base.surface,
        bitText = config.base.neutral,
    )

    /**
     * numberText and rootStroke both read accent, and the root fill is accent at 0.12 alpha.
     * Recolouring the accent base therefore moves the root box and numeric values together, while
     * booleans follow error and nulls follow onSurface.
     */
    fun buildStructColors(config: RenderConfig): ResolvedPlantUmlStructColors = ResolvedPlantUmlStructColors(
        structBackground = config.base.primaryContainer,
        rootFill = ColorMath.withAlpha(config.base.accent, 0.12f),
        structBorder = config.base.outline,
        rootStroke = config.base.accent,
        memberText = config.base.surface,
        numberText = config.base.accent,
        booleanText = config.base.error,
        nullText = config.base.onSurface,
        edge = config.base.outline,
    )

    /**
     * The cluster fill and stroke and the edge label background come from resolveFallbacks, so raw
     * chip RGB values can affect the cluster colours. The other slots read base colours directly.
     */
    fun buildArchimateColors(config: RenderConfig): ResolvedPlantUmlArchimateColors {
        // Resolved once and reused for clusterFill, clusterStroke and edgeLabelBackground. The
        // latter is overrides.accent when set, else onPrimary at 0.94 alpha, and has no raw RGB
        // tier.
        val fallbacks = resolveFallbacks(config)
        // Each Int slot, fallback-derived or base, is wrapped with Color.of here. headerOverlay is
        // onPrimary at 0.20 alpha.
        return ResolvedPlantUmlArchimateColors(
            canvas = Color.of(config.base.primary),
            clusterFill = Color.of(fallbacks.clusterFill),
            clusterStroke = Color.of(fallbacks.clusterStroke),
            clusterText = Color.of(config.base.surface),
            nodeFill = Color.of(config.base.primaryContainer),
            nodeStroke = Color.of(config.base.onSurface),
            nodeText = Color.of(config.base.surface),
            headerOverlay = Color.of(ColorMath.withAlpha(config.base.onPrimary, 0.20f)),
            stereotypeText = Color.of(config.base.onSurface),
            edge = Color.of(config.base.onSurface),
            edgeLabelBackground = Color.of(fallbacks.edgeLabelBackground),
        )
    }

    /**
     * nodeFill and nodeStroke are the same neutral base at 0.12 alpha and at full alpha, so a
     * node's fill always shares its outline's hue.
     */
    fun buildDitaaColors(config: RenderConfig): DitaaColors = DitaaColors(
        canvas = Color.of(config.base.primary),
        edge = Color.of(config.base.onSurface),
        nodeFill = Color.of(ColorMath.withAlpha(config.base.neutral, 0.12f)),
        nodeStroke = Color.of(config.base.neutral),
        nodeText = Color.of(config.base.surface),
    )

    /**
     * Only noteFill, edge, noteStroke and namespaceColor read the config. The default palette and
     * every named palette are fixed ARGB literals that do not change with the config.
     * defaultPalette holds the same four values as the "yellow" entry.
     */
    fun buildNamedPalette(config: RenderConfig): ResolvedMermaidClassColors = ResolvedMermaidClassColors(
        defaultPalette = MermaidClassPalette(
            fill = Color.ofArgb(0xFFFFFDE7.toInt()),
            stroke = Color.ofArgb(0xFFF9A825.toInt()),
            headerFill = Color.ofArgb(0xFFFFF59D.toInt()),
            text = Color.ofArgb(0xFFF57F17.toInt()),
        ),
        noteFill = ColorMath.withAlpha(config.base.neutral, 0.12f),
        edge = config.base.neutral,
        noteStroke = config.base.error,
        namespaceColor = config.base.onSurface,
        namedPalettes = mapOf(
            "red" to MermaidClassPalette(
                fill = Color.ofArgb(0xFFFFEBEE.toInt()),
                stroke = Color.ofArgb(0xFFC62828.toInt()),
                headerFill = Color.ofArgb(0xFFFFCDD2.toInt()),
                text = Color.ofArgb(0xFFB71C1C.toInt()),
            ),
            "orange" to MermaidClassPalette(
                fill = Color.ofArgb(0xFFFFF3E0.toInt()),
                stroke = Color.ofArgb(0xFFEF6C00.toInt()),
                headerFill = Color.ofArgb(0xFFFFE0B2.toInt()),
                text = Color.ofArgb(0xFFE65100.toInt()),
            ),
            "yellow" to MermaidClassPalette(
                fill = Color.ofArgb(0xFFFFFDE7.toInt()),
                stroke = Color.ofArgb(0xFFF9A825.toInt()),
                headerFill = Color.ofArgb(0xFFFFF59D.toInt()),
                text = Color.ofArgb(0xFFF57F17.toInt()),
            ),
            "green" to MermaidClassPalette(
                fill = Color.ofArgb(0xFFE8F5E9.toInt()),
                stroke = Color.ofArgb(0xFF2E7D32.toInt()),
                headerFill = Color.ofArgb(0xFFC8E6C9.toInt()),
                text = Color.ofArgb(0xFF1B5E20.toInt()),
            ),
            "cyan" to MermaidClassPalette(
                fill = Color.ofArgb(0xFFE0F7FA.toInt()),
                stroke = Color.ofArgb(0xFF00838F.toInt()),
                headerFill = Color.ofArgb(0xFFB2EBF2.toInt()),
                text = Color.ofArgb(0xFF006064.toInt()),
            ),
            "blue" to MermaidClassPalette(
                fill = Color.ofArgb(0xFFE3F2FD.toInt()),
                stroke = Color.ofArgb(0xFF1565C0.toInt()),
                headerFill = Color.ofArgb(0xFFBBDEFB.toInt()),
                text = Color.ofArgb(0xFF0D47A1.toInt()),
            ),
            "indigo" to MermaidClassPalette(
                fill = Color.ofArgb(0xFFE8EAF6.toInt()),
                stroke = Color.ofArgb(0xFF283593.toInt()),
                headerFill = Color.ofArgb(0xFFC5CAE9.toInt()),
                text = Color.ofArgb(0xFF1A237E.toInt()),
            ),
            "purple" to MermaidClassPalette(
                fill = Color.ofArgb(0xFFF3E5F5.toInt()),
                stroke = Color.ofArgb(0xFF6A1B9A.toInt()),
                headerFill = Color.ofArgb(0xFFE1BEE7.toInt()),
                text = Color.ofArgb(0xFF4A148C.toInt()),
            ),
            "pink" to MermaidClassPalette(
                fill = Color.ofArgb(0xFFFCE4EC.toInt()),
                stroke = Color.ofArgb(0xFFAD1457.toInt()),
                headerFill = Color.ofArgb(0xFFF8BBD0.toInt()),
                text = Color.ofArgb(0xFF880E4F.toInt()),
            ),
            "gray" to MermaidClassPalette(
                fill = Color.ofArgb(0xFFECEFF1.toInt()),
                stroke = Color.ofArgb(0xFF455A64.toInt()),
                headerFill = Color.ofArgb(0xFFCFD8DC.toInt()),
                text = Color.ofArgb(0xFF263238.toInt()),
            ),
            "grey" to MermaidClassPalette(
                fill = Color.ofArgb(0xFFECEFF1.toInt()),
                stroke = Color.ofArgb(0xFF455A64.toInt()),
                headerFill = Color.ofArgb(0xFFCFD8DC.toInt()),
                text = Color.ofArgb(0xFF263238.toInt()),
            ),
        ),
    )

    /**
     * Chooses the same bases and alphas, slot for slot, as buildPlantUmlStateColors, but wraps
     * each value in Color.of. A colour change meant for both state renderers has to be made in
     * both builders.
     */
    fun buildMermaidStateColors(config: RenderConfig): ResolvedMermaidStateColors = ResolvedMermaidStateColors(
        stateFill = Color.of(ColorMath.withAlpha(config.base.accent, 0.12f)),
        stateStroke = Color.of(config.base.accent),
        compositeFill = Color.of(config.base.primaryContainer),
        compositeStroke = Color.of(config.base.outline),
        text = Color.of(config.base.surface),
        edge = Color.of(config.base.onSurface),
        noteFill = Color.of(ColorMath.withAlpha(config.base.neutral, 0.12f)),
        noteStroke = Color.of(config.base.neutral),
        pseudoFill = Color.of(config.base.surface),
    )

    /**
     * Mixes the fallback chains with direct base reads. primaryText and primaryBorder follow the
     * cluster fill and stroke chains, and the three relationship text slots follow the tertiary
     * chain.
     */
    fun buildUsecaseColors(config: RenderConfig): ResolvedPlantUmlUsecaseColors {
        // Worked trace: with overrides.error null and chipRgbs.chip set, primaryText is the chip
        // value through ColorMath.opaque. With both null, it is primaryContainer at 0.90 alpha.
        val fallbacks = resolveFallbacks(config)
        // relationshipText is overrides.secondary when set, else neutral at 0.12 alpha.
        // relationshipLabel is overrides.neutral, else neutral. relationshipFill is
        // overrides.disabled, else surface.
        return ResolvedPlantUmlUsecaseColors(
            primary = config.base.primary,
            primaryText = fallbacks.clusterFill,
            primaryBorder = fallbacks.clusterStroke,
            background = config.base.surface,
            border = Color.defaultColor(),
            text = config.base.onSurface,
            divider = config.base.surface,
            secondaryText = ColorMath.withAlpha(config.base.accent, 0.12f),
            secondaryBorder = config.base.accent,
            edge = config.base.surface,
            relationshipText = fallbacks.tertiary,
            relationshipLabel = fallbacks.onTertiary,
            relationshipFill = fallbacks.tertiaryContainer,
            relationshipStroke = config.base.onSurface,
            relationshipEdge = config.base.surface,
        )
    }

    /**
     * The cluster colours and the node colours take the fallback chain. The note colours use
     * the secondary base at 0.12 alpha for fill and full alpha for stroke.
     */
    fun buildDeploymentColors(config: RenderConfig): DeploymentColors {
        // Only the cluster pair and the tertiary trio are read from the result. Of these, only
        // clusterFill and clusterStroke can come from raw chip RGB values.
        val fallbacks = resolveFallbacks(config)
        // nodeFill, nodeStroke and nodeText map to tertiary, onTertiary and tertiaryContainer.
        // With no overrides these resolve to neutral at 0.12, neutral and surface, so deployment
        // nodes then look like the notes in the class and state builders.
        return DeploymentColors(
            canvas = Color.of(config.base.primary),
            clusterFill = Color.of(fallbacks.clusterFill),
            clusterStroke = Color.of(fallbacks.clusterStroke),
            clusterText = Color.of(config.base.surface),
            clusterTabFill = Color.of(config.base.onPrimary),
            noteFill = Color.of(ColorMath.withAlpha(config.base.secondary, 0.12f)),
            noteStroke = Color.of(config.base.secondary),
            noteText = Color.of(config.base.surface),
            nodeFill = Color.of(fallbacks.tertiary),
            nodeStroke = Color.of(fallbacks.onTertiary),
            nodeText = Color.of(fallbacks.tertiaryContainer),
            edge = Color.of(config.base.onSurface),
            edgeLabelText = Color.of(config.base.surface),
        )
    }

    /**
     * Unlike most builders here, edges take the accent base rather than onSurface. Swimlanes use
     * accent at 0.08 alpha for fill and 0.40 for stroke, so lanes stay fainter than actions, which
     * fill at 0.12.
     */
    fun buildActivityColors(config: RenderConfig): ResolvedPlantUmlActivityColors = ResolvedPlantUmlActivityColors(
        actionFill = ColorMath.withAlpha(config.base.accent, 0.12f),
        actionStroke = config.base.accent,
        actionTextColor = config.base.surface,
        decisionFill = ColorMath.withAlpha(config.base.secondary, 0.12f),
        decisionStroke = config.base.secondary,
        decisionText = config.base.surface,
        noteFill = ColorMath.withAlpha(config.base.neutral, 0.12f),
        noteStroke = config.base.neutral,
        noteText = config.base.surface,
        barFill = config.base.surface,
        barText = config.base.onPrimary,
        startFill = config.base.surface,
        stopStroke = config.base.surface,
        laneFill = ColorMath.withAlpha(config.base.accent, 0.08f),
        laneStroke = ColorMath.withAlpha(config.base.accent, 0.40f),
        edge = config.base.accent,
        laneText = config.base.onSurface,
    )

    /**
     * The stereotype palettes index the first three entries of buildColorList, which always
     * returns six, so interface, abstract and enum take the accent, secondary and neutral bases in
     * that order. Reordering that list changes these three colours too.
     */
    fun buildClassColors(config: RenderConfig): ClassColors {
        // Computed once so that all three stereotype palettes read from the same list instance.
        val colors = buildColorList(config)
        // Each stereotype palette follows one pattern: its list colour at 0.12 alpha for the
        // header, 0.22 for the box, and full alpha for the stroke. Plain classes and packages
        // instead share primaryContainer and outline, with onPrimary as the class header.
        return ClassColors(
            classColors = ClassStereotypePalette(
                headerFill = Color.of(config.base.onPrimary),
                boxFill = Color.of(config.base.primaryContainer),
                stroke = Color.of(config.base.outline),
                text = Color.of(config.base.surface),
            ),
            interfaceColors = ClassStereotypePalette(
                headerFill = Color.of(ColorMath.withAlpha(colors[0].argb, 0.12f)),
                boxFill = Color.of(ColorMath.withAlpha(colors[0].argb, 0.22f)),
                stroke = colors[0],
                text = Color.of(config.base.surface),
            ),
            abstractColors = ClassStereotypePalette(
                headerFill = Color.of(ColorMath.withAlpha(colors[1].argb, 0.12f)),
                boxFill = Color.of(ColorMath.withAlpha(colors[1].argb, 0.22f)),
                stroke = colors[1],
                text = Color.of(config.base.surface),
            ),
            enumColors = ClassStereotypePalette(
                headerFill = Color.of(ColorMath.withAlpha(colors[2].argb, 0.12f)),
                boxFill = Color.of(ColorMath.withAlpha(colors[2].argb, 0.22f)),
                stroke = colors[2],
                text = Color.of(config.base.surface),
            ),
            noteFill = Color.of(ColorMath.withAlpha(config.base.neutral, 0.12f)),
            noteStroke = Color.of(config.base.neutral),
            noteText = Color.of(config.base.surface),
            packageFill = Color.of(config.base.primaryContainer),
            separator = config.base.onPrimary,
            packageStroke = Color.of(config.base.outline),
            packageText = Color.of(config.base.surface),
            edgeColor = Color.of(config.base.onSurface),
            classText = Color.of(config.base.surface),
        )
    }

    /**
     * Holds raw ARGB ints instead of Color values. The bases and alphas chosen match
     * buildMermaidStateColors slot for slot.
     */
    fun buildPlantUmlStateColors(config: RenderConfig): ResolvedPlantUmlStateColors = ResolvedPlantUmlStateColors(
        stateFill = ColorMath.withAlpha(config.base.accent, 0.12f),
        stateStroke = config.base.accent,
        stateText = config.base.surface,
        compositeFill = config.base.primaryContainer,
        compositeStroke = config.base.outline,
        noteFill = ColorMath.withAlpha(config.base.neutral, 0.12f),
        noteStroke = config.base.neutral,
        noteText = config.base.surface,
        pseudoFill = config.base.surface,
        edgeColor = config.base.onSurface,
    )

    /**
     * The outline base is used three ways: widgetBorder at full alpha and widgetBorderDisabled at
     * 0.75. The accent base also marks selection state, at 0.12 for the checked fill, 0.55 for the
     * checked border and 0.16 for the selection background.
     */
    fun buildSaltColors(config: RenderConfig): SaltColors = SaltColors(
        panelBg = config.base.primaryContainer,
        panelBorder = config.base.outline,
        panelHeaderText = config.base.onSurface,
        widgetFill = config.base.onPrimary,
        widgetBorder = config.base.outline,
        widgetBorderDisabled = ColorMath.withAlpha(config.base.outline, 0.75f),
        widgetFillChecked = ColorMath.withAlpha(config.base.accent, 0.12f),
        widgetBorderChecked = ColorMath.withAlpha(config.base.accent, 0.55f),
        widgetLabelText = config.base.onSurface,
        selectionBg = ColorMath.withAlpha(config.base.accent, 0.16f),
        frameBg = config.base.surface,
        dropdownText = config.base.onSurface,
    )

    /**
     * Of the three button builders, only this one consults config.overrides. Each root and node
     * slot takes its override when set, else a secondary- or accent-based default.
     */
    fun buildFilledButton(config: RenderConfig): ResolvedTreeColors {
        // Starting point for copy. The copy below assigns all seven slots that buildButtonBase
        // sets.
        val button = buildButtonBase(config)
        // Worked trace: overrides.secondary set gives nodeFill that colour. Otherwise nodeFill is
        // secondary at 0.12 alpha. nodeStroke reads overrides.neutral and falls back to the
        // secondary base, so stroke and fill can come from differently named overrides.
        return button.copy(
            nodeFill = config.overrides.secondary?.argb ?: ColorMath.withAlpha(config.base.secondary, 0.12f),
            nodeStroke = config.overrides.neutral?.argb ?: config.base.secondary,
            nodeText = config.base.surface,
            rootFill = config.overrides.onPrimary?.argb ?: ColorMath.withAlpha(config.base.accent, 0.12f),
            rootStroke = config.overrides.primaryContainer?.argb ?: config.base.accent,
            rootText = config.base.surface,
            edge = config.base.onSurface,
        )
    }

    /**
     * Uses base colours only: secondary for nodes and accent for the root, each at 0.12 alpha fill
     * with a full-alpha stroke. No override or button config reaches these seven slots.
     */
    fun buildOutlinedButton(config: RenderConfig): ResolvedTreeColors {
        return buildButtonBase(config).copy(
            nodeFill = ColorMath.withAlpha(config.base.secondary, 0.12f),
            nodeStroke = config.base.secondary,
            nodeText = config.base.surface,
            rootFill = ColorMath.withAlpha(config.base.accent, 0.12f),
            rootStroke = config.base.accent,
            rootText = config.base.surface,
            edge = config.base.onSurface,
        )
    }

    /**
     * Every node and root slot uses the neutral base. The root differs from nodes only by fill
     * alpha, 0.22 against 0.12, so the root reads darker on the same hue.
     */
    fun buildTextButton(config: RenderConfig): ResolvedTreeColors {
        return buildButtonBase(config).copy(
            nodeFill = ColorMath.withAlpha(config.base.neutral, 0.12f),
            nodeStroke = config.base.neutral,
            nodeText = config.base.surface,
            rootFill = ColorMath.withAlpha(config.base.neutral, 0.22f),
            rootStroke = config.base.neutral,
            rootText = config.base.surface,
            edge = config.base.onSurface,
        )
    }

    /**
     * Six colours in a fixed order. Journey palette colours, sankey links, git graph labels, XY
     * series and the class stereotypes all depend on this order. Appending is safer than
     * reordering, because buildClassColors reads indices 0 to 2 by position.
     */
    fun buildColorList(config: RenderConfig): List<Color> = listOf(
        Color.of(config.base.accent),
        Color.of(config.base.secondary),
        Color.of(config.base.neutral),
        Color.of(config.base.disabled),
        Color.of(config.base.error),
        Color.of(config.base.tertiary),
    )

    /**
     * Same slot layout as resolveFallbacks, but without the raw RGB tier: only overrides and base
     * colours are consulted. The derived alphas also differ here, with clusterFill at 0.92 rather
     * than 0.90.
     */
    fun resolveDefaults(config: RenderConfig): ResolvedGraphColors {
        // Each result slot reads a differently named override, for example background from
        // overrides.primary and clusterFill from overrides.error. Renaming or reusing an override
        // field changes the slots listed here.
        val c = config.overrides
        val b = config.base
        // With no overrides, nodeStroke and nodeText both resolve to accent, and nodeFill is
        // accent at 0.12 alpha. resolveFallbacks instead ends those three chains at onPrimary,
        // outline and surface.
        return ResolvedGraphColors(
            background            = c.primary?.argb            ?: b.primary,
            nodeFill          = c.onPrimary?.argb          ?: ColorMath.withAlpha(b.accent, 0.12f),
            nodeStroke   = c.primaryContainer?.argb   ?: b.accent,
            nodeText            = c.surface?.argb            ?: b.accent,
            edge            = c.onSurface?.argb          ?: b.onSurface,
            edgeLabelText          = c.outline?.argb            ?: b.surface,
            edgeLabelBackground     = c.accent?.argb             ?: ColorMath.withAlpha(b.onPrimary, 0.94f),
            clusterFill = c.error?.argb              ?: ColorMath.withAlpha(b.primaryContainer, 0.92f),
            clusterStroke = c.tertiary?.argb         ?: b.outline,
            tertiary           = c.secondary?.argb          ?: ColorMath.withAlpha(b.neutral, 0.12f),
            onTertiary         = c.neutral?.argb            ?: b.neutral,
            tertiaryContainer  = c.disabled?.argb           ?: b.surface,
        )
    }

    /**
     * A three-tier chain for six slots (node fill, stroke and text, edge, cluster fill and
     * stroke): override, then the matching raw RGB value through ColorMath.opaque, then base. The
     * remaining six slots skip the RGB tier. The four builders that call this read only the
     * cluster pair, edgeLabelBackground and the tertiary trio.
     */
    fun resolveFallbacks(config: RenderConfig): ResolvedGraphColors {
        val c = config.overrides
        val b = config.base
        // Worked trace for nodeFill: overrides.onPrimary set wins. Otherwise a present
        // surfaceRgbs.primary is used after ColorMath.opaque, and only when both are null is the
        // onPrimary base used. edge follows the same shape with accentRgbs.accent and ends at
        // surface, not onSurface.
        return ResolvedGraphColors(
            background            = c.primary?.argb            ?: b.primary,
            nodeFill          = c.onPrimary?.argb          ?: config.surfaceRgbs.primary?.let { ColorMath.opaque(it.value) } ?: b.onPrimary,
            nodeStroke   = c.primaryContainer?.argb   ?: config.surfaceRgbs.secondary?.let { ColorMath.opaque(it.value) } ?: b.outline,
            nodeText            = c.surface?.argb            ?: config.surfaceRgbs.tertiary?.let { ColorMath.opaque(it.value) } ?: b.surface,
            edge            = c.onSurface?.argb          ?: config.accentRgbs.accent?.let { ColorMath.opaque(it.value) } ?: b.surface,
            edgeLabelText          = c.outline?.argb            ?: b.surface,
            edgeLabelBackground     = c.accent?.argb             ?: ColorMath.withAlpha(b.onPrimary, 0.94f),
            clusterFill = c.error?.argb              ?: config.chipRgbs.chip?.let { ColorMath.opaque(it.value) } ?: ColorMath.withAlpha(b.primaryContainer, 0.90f),
            clusterStroke = c.tertiary?.argb         ?: config.chipRgbs.chipAccent?.let { ColorMath.opaque(it.value) } ?: b.outline,
            tertiary           = c.secondary?.argb          ?: ColorMath.withAlpha(b.neutral, 0.12f),
            onTertiary         = c.neutral?.argb            ?: b.neutral,
            tertiaryContainer  = c.disabled?.argb           ?: b.surface,
        )
    }
    /**
     * The first twelve slots are copied unchanged from buildTextFieldBase, so text config can
     * override them. The frame fill and text and the label box read the error base directly, and
     * no override reaches them.
     */
    fun buildSequenceColors(config: RenderConfig): SequenceColors {
        val palette = buildTextFieldBase(config)
        // With no text config, frameStroke also resolves to error, so the frame's stroke, text and
        // label box stroke all share one colour, and the two fills are error at 0.12 alpha.
        return SequenceColors(
            participantFill      = palette.participantFill,
            participantStroke    = palette.participantStroke,
            participantText      = palette.participantText,
            lifeLine             = palette.lifeLine,
            messageStroke        = palette.messageStroke,
            messageText          = palette.messageText,
            noteFill             = palette.noteFill,
            noteStroke           = palette.noteStroke,
            noteText             = palette.noteText,
            activationFill       = palette.activationFill,
            activationStroke     = palette.activationStroke,
            frameStroke          = palette.frameStroke,
            frameFill            = ColorMath.withAlpha(config.base.error, 0.12f),
            frameText            = config.base.error,
            labelBoxFill         = ColorMath.withAlpha(config.base.error, 0.12f),
            labelBoxStroke       = config.base.error,
            labelBoxText         = config.base.surface,
        )
    }

    /**
     * The package fill and stroke can pick up raw chip RGB values through resolveFallbacks.
     * The node slots follow the override-then-base tertiary chain.
     */
    fun buildComponentColors(config: RenderConfig): ComponentColors {
        // Resolved once. Only clusterFill and clusterStroke (as the package fill and stroke) and
        // the tertiary trio (as node colours) are read from it.
        val fallbacks = resolveFallbacks(config)
        return ComponentColors(
            background   = Color.of(config.base.primary),
            packageFill = Color.of(fallbacks.clusterFill),
            packageStroke   = Color.of(fallbacks.clusterStroke),
            packageText          = Color.of(config.base.surface),
            packageTitleFill     = Color.of(config.base.onPrimary),
            noteFill       = Color.of(ColorMath.withAlpha(config.base.error, 0.12f)),
            noteStroke          = Color.of(config.base.error),
            noteText        = Color.of(config.base.surface),
            nodeFill          = Color.of(fallbacks.tertiary),
            nodeStroke    = Color.of(fallbacks.onTertiary),
            nodeText  = Color.of(fallbacks.tertiaryContainer),
            edgeColor       = Color.of(config.base.onSurface),
            edgeLabelText    = Color.of(config.base.surface),
        )
    }

    /**
     * Custom swatches replace the default slice colours only when the list is non-empty. An empty list
     * falls back to the same six colours, in the same order, as buildColorList.
     */
    fun buildPieColors(config: RenderConfig): SwatchScheme {
        val state = config.state
        // A separate literal list, not a call to buildColorList. Reordering or extending that list
        // does not change the default slices here.
        val palette = listOf(
            Color.of(config.base.accent),
            Color.of(config.base.secondary),
            Color.of(config.base.neutral),
            Color.of(config.base.disabled),
            Color.of(config.base.error),
            Color.of(config.base.tertiary),
        )
        // The title and legend colours (the hover and pressed tokens) both fall back to surface,
        // so with no state config they render identically.
        return SwatchScheme(
            titleColor  = state.hover?.argb   ?: config.base.surface,
            legendColor = state.pressed?.argb ?: config.base.surface,
            borderColor = state.focus?.argb   ?: config.base.outline,
            sliceColors = state.swatches.ifEmpty { palette },
        )
    }

    /**
     * Shared starting point for the three button builders. Each slot falls through button config,
     * then opaque surface RGB, then base. rootText has an extra step: it uses the focus ring
     * first, then the button border, then the same chain as nodeText. So when only a border is
     * set, the border is also used for the focused connector.
     */
    fun buildButtonBase(config: RenderConfig): ResolvedTreeColors {
        // Every slot consults the button field first. rootFill, rootStroke and edge have no raw
        // RGB tier and go straight to accent at 0.12 alpha, accent and outline.
        val button = config.button
        val b      = config.base
        // Worked trace: with only surfaceRgbs.tertiary set, nodeText and rootText both become that
        // value through ColorMath.opaque. Setting focusRing afterwards changes rootText alone.
        return ResolvedTreeColors(
            nodeFill   = button.background?.argb    ?: config.surfaceRgbs.primary?.let { ColorMath.opaque(it.value) }   ?: b.onPrimary,
            nodeStroke = button.foreground?.argb     ?: config.surfaceRgbs.secondary?.let { ColorMath.opaque(it.value) } ?: b.outline,
            nodeText   = button.border?.argb         ?: config.surfaceRgbs.tertiary?.let { ColorMath.opaque(it.value) } ?: b.surface,
            rootFill   = button.hoverTint?.argb      ?: ColorMath.withAlpha(b.accent, 0.12f),
            rootStroke = button.pressedTint?.argb    ?: b.accent,
            rootText   = button.focusRing?.argb    ?: button.border?.argb ?: config.surfaceRgbs.tertiary?.let { ColorMath.opaque(it.value) } ?: b.surface,
            edge       = button.disabledTint?.argb ?: b.outline,
        )
    }

    /**
     * Twelve slots, each overridable by one text field. messageStroke also has the raw accentRgbs
     * tier, like the edge chain in resolveFallbacks.
     */
    fun buildTextFieldBase(config: RenderConfig): ResolvedSequenceColors {
        val text = config.text
        val b    = config.base
        // Two slots chain through other text fields before reaching the base. messageText falls
        // back to body, so it tracks participantText while hint is unset. noteText falls back to
        // hint, so with only hint set, both messageText and noteText become hint.
        return ResolvedSequenceColors(
            participantFill   = text.title?.argb   ?: ColorMath.withAlpha(b.accent, 0.12f),
            participantStroke = text.subtitle?.argb ?: b.accent,
            participantText   = text.body?.argb    ?: b.surface,
            lifeLine          = text.label?.argb   ?: b.onSurface,
            messageStroke     = text.caption?.argb ?: config.accentRgbs.accent?.let { ColorMath.opaque(it.value) } ?: b.surface,
            messageText       = text.hint?.argb    ?: text.body?.argb ?: b.surface,
            noteFill          = text.link?.argb    ?: ColorMath.withAlpha(b.neutral, 0.12f),
            noteStroke        = text.error?.argb   ?: b.neutral,
            noteText          = text.success?.argb ?: text.hint?.argb ?: b.surface,
            activationFill    = text.warning?.argb ?: b.onPrimary,
            activationStroke  = text.muted?.argb   ?: b.accent,
            frameStroke       = text.inverse?.argb ?: b.error,
        )
    }

    /**
     * Slider fields map crosswise to token names, for example tickMark from rail, labelColor from
     * tick and trackFill from label. Check this table before renaming either side.
     */
    fun buildSliderTokens(config: RenderConfig): ResolvedTimeSeriesColors {
        val slider = config.control
        val b      = config.base
        // With no control config, the two track tokens collapse to surface, the two handle tokens
        // and rangeStroke to outline, and focusOutline to accent. The remaining eight are base
        // colours at fixed alphas from 0.03 to 0.82.
        return ResolvedTimeSeriesColors(
            inactiveTrack    = slider.trackOff?.argb  ?: b.surface,
            activeTrack      = slider.trackOn?.argb   ?: b.surface,
            inactiveHandle   = slider.thumb?.argb     ?: b.outline,
            activeHandle     = slider.knob?.argb      ?: b.outline,
            tickMark         = slider.rail?.argb      ?: ColorMath.withAlpha(b.surface, 0.03f),
            labelColor       = slider.tick?.argb      ?: ColorMath.withAlpha(b.onSurface, 0.45f),
            trackFill        = slider.label?.argb     ?: ColorMath.withAlpha(b.accent, 0.80f),
            handleStroke     = slider.valueText?.argb ?: ColorMath.withAlpha(b.secondary, 0.80f),
            handleFill       = slider.handle?.argb    ?: ColorMath.withAlpha(b.disabled, 0.82f),
            tickTextColor    = slider.fill?.argb      ?: ColorMath.withAlpha(b.neutral, 0.82f),
            rangeFill        = slider.hint?.argb      ?: ColorMath.withAlpha(b.accent, 0.05f),
            rangeStroke      = slider.ring?.argb      ?: b.outline,
            handleGlow       = slider.shadow?.argb    ?: ColorMath.withAlpha(b.accent, 0.14f),
            focusOutline     = slider.highlight?.argb ?: b.accent,
        )
    }
}
