package app.palette

import draw.Color
import config.RenderConfig

/**
 * Stateless. Every builder derives a fresh colour set from the given config, so calling one twice
 * with the same config gives equal results.
 */
object PaletteFactory {
    /**
     * The section colours step alpha down from 0.34 to 0.20 across five bases, so earlier sections
     * are drawn more opaque than later ones.
     */
    fun buildPrimary(config: RenderConfig): ResolvedJourneyColors = ResolvedJourneyColors(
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
     * The progress track picks, from onPrimary and surface, whichever contrasts most with the five
     * progress and label colours. It therefore adapts to the theme, unlike the fixed slots above.
     */
    fun buildSecondary(config: RenderConfig): ResolvedKanbanColors = ResolvedKanbanColors(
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
     * The trailing positional argument is passed through unchanged. Its meaning is defined by
     * ResolvedSankeyColors.
     */
    fun buildSurface(config: RenderConfig): ResolvedSankeyColors = ResolvedSankeyColors(
        background = Color.of(config.base.primary),
        text = Color.of(config.base.surface),
        border = Color.of(config.base.outline),
        nodePalette = buildColorList(config),
        110,
    )

    /**
     * Branch colours are the six list colours followed by onSurface and a 0.60-alpha accent,
     * eight entries in total.
     */
    fun buildAccent(config: RenderConfig): ResolvedGitGraphColors = ResolvedGitGraphColors(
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
     * The XY chart reuses the slider tokens, so control overrides in the config also recolour the
     * chart's axes, titles and labels.
     */
    fun buildContainer(config: RenderConfig): ResolvedXYChartColors {
        val tokens = buildSliderTokens(config)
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
            90,
        )
    }

    fun buildBackground(config: RenderConfig): ResolvedGaugeColors = ResolvedGaugeColors(
        backgroundTrack = config.base.primary,
        valueArc = config.base.surface,
        tickColor = config.base.outline,
        labelText = config.base.accent,
        centerOverlay = config.base.disabled,
    )

    fun buildOutline(config: RenderConfig): ResolvedQuadrantColors = ResolvedQuadrantColors(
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

    fun buildDivider(config: RenderConfig): ResolvedPacketColors = ResolvedPacketColors(
        background = ColorMath.withAlpha(config.base.neutral, 0.12f),
        rowBackground = ColorMath.withAlpha(config.base.neutral, 0.24f),
        rowStroke = config.base.neutral,
        titleText = config.base.disabled,
        bitFill = config.base.surface,
        bitText = config.base.neutral,
    )

    fun buildHighlight(config: RenderConfig): ResolvedPlantUmlStructColors = ResolvedPlantUmlStructColors(
        structBackground = config.base.primaryContainer,
        labelBackground = ColorMath.withAlpha(config.base.accent, 0.12f),
        structBorder = config.base.outline,
        structText = config.base.accent,
        memberText = config.base.surface,
        typeText = config.base.accent,
        keyText = config.base.error,
        typeBadge = config.base.onSurface,
        divider = config.base.outline,
    )

    /**
     * Business border and stroke, and technology stroke, come from resolveFallbacks, so raw chip
     * RGB values can affect them. The other slots read base colours directly.
     */
    fun buildTertiary(config: RenderConfig): ResolvedPlantUmlArchimateColors {
        val fallbacks = resolveFallbacks(config)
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

    fun buildDisabled(config: RenderConfig): DitaaColors = DitaaColors(
        canvas = Color.of(config.base.primary),
        edge = Color.of(config.base.onSurface),
        nodeFill = Color.of(ColorMath.withAlpha(config.base.neutral, 0.12f)),
        nodeStroke = Color.of(config.base.neutral),
        nodeText = Color.of(config.base.surface),
    )

    /**
     * The default palette repeats the "yellow" entry's four values, so an unknown or missing name
     * renders the same as "yellow". "gray" and "grey" hold identical values, so both spellings
     * resolve to the same palette. These ARGB values are fixed and do not follow the config.
     */
    fun buildNamedPalette(config: RenderConfig): ResolvedMermaidClassColors = ResolvedMermaidClassColors(
        defaultPalette = MermaidClassPalette(
            fill = Color.ofArgb(-537),
            stroke = Color.ofArgb(-415707),
            textColor = Color.ofArgb(-2659),
            lineColor = Color.ofArgb(-688361),
        ),
        grid = ColorMath.withAlpha(config.base.neutral, 0.12f),
        tickText = config.base.neutral,
        labelText = config.base.error,
        errorText = config.base.onSurface,
        namedPaletteLabels = mapOf(
            "red" to MermaidClassPalette(
                fill = Color.ofArgb(-5138),
                stroke = Color.ofArgb(-3790808),
                textColor = Color.ofArgb(-12846),
                lineColor = Color.ofArgb(-4776932),
            ),
            "orange" to MermaidClassPalette(
                fill = Color.ofArgb(-3104),
                stroke = Color.ofArgb(-1086464),
                textColor = Color.ofArgb(-8014),
                lineColor = Color.ofArgb(-1683200),
            ),
            "yellow" to MermaidClassPalette(
                fill = Color.ofArgb(-537),
                stroke = Color.ofArgb(-415707),
                textColor = Color.ofArgb(-2659),
                lineColor = Color.ofArgb(-688361),
            ),
            "green" to MermaidClassPalette(
                fill = Color.ofArgb(-1509911),
                stroke = Color.ofArgb(-13730510),
                textColor = Color.ofArgb(-3610935),
                lineColor = Color.ofArgb(-14983648),
            ),
            "cyan" to MermaidClassPalette(
                fill = Color.ofArgb(-2033670),
                stroke = Color.ofArgb(-16743537),
                textColor = Color.ofArgb(-5051406),
                lineColor = Color.ofArgb(-16752540),
            ),
            "blue" to MermaidClassPalette(
                fill = Color.ofArgb(-1838339),
                stroke = Color.ofArgb(-15374912),
                textColor = Color.ofArgb(-4464901),
                lineColor = Color.ofArgb(-15906911),
            ),
            "indigo" to MermaidClassPalette(
                fill = Color.ofArgb(-1512714),
                stroke = Color.ofArgb(-14142061),
                textColor = Color.ofArgb(-3814679),
                lineColor = Color.ofArgb(-15064194),
            ),
            "purple" to MermaidClassPalette(
                fill = Color.ofArgb(-793099),
                stroke = Color.ofArgb(-9823334),
                textColor = Color.ofArgb(-1982745),
                lineColor = Color.ofArgb(-11922292),
            ),
            "pink" to MermaidClassPalette(
                fill = Color.ofArgb(-203540),
                stroke = Color.ofArgb(-5434281),
                textColor = Color.ofArgb(-476208),
                lineColor = Color.ofArgb(-7860657),
            ),
            "gray" to MermaidClassPalette(
                fill = Color.ofArgb(-1249295),
                stroke = Color.ofArgb(-12232092),
                textColor = Color.ofArgb(-3155748),
                lineColor = Color.ofArgb(-14273992),
            ),
            "grey" to MermaidClassPalette(
                fill = Color.ofArgb(-1249295),
                stroke = Color.ofArgb(-12232092),
                textColor = Color.ofArgb(-3155748),
                lineColor = Color.ofArgb(-14273992),
            ),
        ),
    )

    fun buildError(config: RenderConfig): ResolvedMermaidStateColors = ResolvedMermaidStateColors(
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
     * The relationship colours come from the tertiary slots of resolveFallbacks, so
     * overrides.secondary, neutral and disabled feed them. The border is always the default colour
     * and is not themed.
     */
    fun buildInverse(config: RenderConfig): ResolvedPlantUmlUsecaseColors {
        val fallbacks = resolveFallbacks(config)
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
    fun buildElevatedScheme(config: RenderConfig): DeploymentColors {
        val fallbacks = resolveFallbacks(config)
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

    fun buildElevated(config: RenderConfig): ResolvedPlantUmlActivityColors = ResolvedPlantUmlActivityColors(
        actionFill = ColorMath.withAlpha(config.base.accent, 0.12f),
        actionStroke = config.base.accent,
        actionTextColor = config.base.surface,
        flowchartFill = ColorMath.withAlpha(config.base.secondary, 0.12f),
        flowchartStroke = config.base.secondary,
        flowchartText = config.base.surface,
        sectionFill = ColorMath.withAlpha(config.base.neutral, 0.12f),
        sectionStroke = config.base.neutral,
        sectionText = config.base.surface,
        branchFill = config.base.surface,
        branchText = config.base.onPrimary,
        forkFill = config.base.surface,
        divider = config.base.surface,
        laneFill = ColorMath.withAlpha(config.base.accent, 0.08f),
        laneStroke = ColorMath.withAlpha(config.base.accent, 0.40f),
        laneLabel = config.base.accent,
        laneText = config.base.onSurface,
    )

    /**
     * The stereotype palettes index the first three entries of buildColorList, which always
     * returns six, so annotation, field and method take the accent, secondary and neutral bases in
     * that order. Reordering that list changes these three colours too.
     */
    fun buildChips(config: RenderConfig): ClassColors {
        // Built once and shared by the three stereotype palettes. Each one uses its colour at 0.12
        // alpha for the header, at 0.22 alpha for the background, and at full alpha for the
        // border.
        val colors = buildColorList(config)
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
                stroke = Color.of(colors[0].argb),
                text = Color.of(config.base.surface),
            ),
            abstractColors = ClassStereotypePalette(
                headerFill = Color.of(ColorMath.withAlpha(colors[1].argb, 0.12f)),
                boxFill = Color.of(ColorMath.withAlpha(colors[1].argb, 0.22f)),
                stroke = Color.of(colors[1].argb),
                text = Color.of(config.base.surface),
            ),
            enumColors = ClassStereotypePalette(
                headerFill = Color.of(ColorMath.withAlpha(colors[2].argb, 0.12f)),
                boxFill = Color.of(ColorMath.withAlpha(colors[2].argb, 0.22f)),
                stroke = Color.of(colors[2].argb),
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

    fun buildTooltip(config: RenderConfig): ResolvedPlantUmlStateColors = ResolvedPlantUmlStateColors(
        stateFill = ColorMath.withAlpha(config.base.accent, 0.12f),
        stateStroke = config.base.accent,
        stateTextColor = config.base.surface,
        stateTransition = config.base.primaryContainer,
        end = config.base.outline,
        forkFill = ColorMath.withAlpha(config.base.neutral, 0.12f),
        forkStroke = config.base.neutral,
        choiceText = config.base.surface,
        noteFill = config.base.surface,
        noteStroke = config.base.onSurface,
    )

    /**
     * The disabled widget border is the outline at 0.75 alpha. The checked and selected states are
     * accent tints at 0.12, 0.55 and 0.16 alpha.
     */
    fun buildSelection(config: RenderConfig): SaltColors = SaltColors(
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
     * Unlike the other button variants, the filled variant lets some config overrides still win
     * over its own tints. For example, a set overrides.secondary replaces the 0.12-alpha secondary
     * surface. The connector colours ignore overrides and always come from base.
     */
    fun buildFilledButton(config: RenderConfig): ResolvedTreeColors {
        val button = buildButtonBase(config)
        // Every slot is replaced here, so from buildButtonBase only the override precedence above
        // survives. The base result's own values are all overwritten.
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
     * All seven slots are overwritten, so the button-specific config read in buildButtonBase has
     * no effect on this variant. It is driven only by base colours.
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
     * Like the outlined variant, this ignores button config entirely. The hover surface only
     * deepens the neutral alpha, from 0.12 to 0.22, and keeps the same border.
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
     * reordering, because buildChips reads indices 0 to 2 by position.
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
     * colours are consulted. The derived alphas also differ here, with secondaryContainer at 0.92
     * rather than 0.90.
     */
    fun resolveDefaults(config: RenderConfig): ResolvedGraphColors {
        val c = config.overrides
        val b = config.base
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
     * Each slot is resolved by first match. An explicit override wins, then the matching raw RGB
     * from surfaceRgbs, accentRgbs or chipRgbs with opacity forced, then a base colour. A raw
     * value is made opaque even if it carried its own alpha, so only the final base fallbacks can
     * be translucent.
     */
    fun resolveFallbacks(config: RenderConfig): ResolvedGraphColors {
        val c = config.overrides
        val b = config.base
        return ResolvedGraphColors(
            background            = c.primary?.argb            ?: b.primary,
            nodeFill          = c.onPrimary?.argb          ?: config.surfaceRgbs.primary?.let { Color.of(ColorMath.opaque(it.value)).argb } ?: b.onPrimary,
            nodeStroke   = c.primaryContainer?.argb   ?: config.surfaceRgbs.secondary?.let { Color.of(ColorMath.opaque(it.value)).argb } ?: b.outline,
            nodeText            = c.surface?.argb            ?: config.surfaceRgbs.tertiary?.let { Color.of(ColorMath.opaque(it.value)).argb } ?: b.surface,
            edge            = c.onSurface?.argb          ?: config.accentRgbs.accent?.let { Color.of(ColorMath.opaque(it.value)).argb } ?: b.surface,
            edgeLabelText          = c.outline?.argb            ?: b.surface,
            edgeLabelBackground     = c.accent?.argb             ?: ColorMath.withAlpha(b.onPrimary, 0.94f),
            clusterFill = c.error?.argb              ?: config.chipRgbs.chip?.let { Color.of(ColorMath.opaque(it.value)).argb } ?: ColorMath.withAlpha(b.primaryContainer, 0.90f),
            clusterStroke = c.tertiary?.argb         ?: config.chipRgbs.chipAccent?.let { Color.of(ColorMath.opaque(it.value)).argb } ?: b.outline,
            tertiary           = c.secondary?.argb          ?: ColorMath.withAlpha(b.neutral, 0.12f),
            onTertiary         = c.neutral?.argb            ?: b.neutral,
            tertiaryContainer  = c.disabled?.argb           ?: b.surface,
        )
    }
    /**
     * The first twelve slots come straight from the text-field base, so text config overrides
     * reach them. The frame and label box slots always use the error base: a 0.12-alpha fill, a
     * full-alpha stroke and text, with surface for the label text.
     */
    fun buildSliderScheme(config: RenderConfig): SequenceColors {
        val palette = buildTextFieldBase(config)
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
     * The participant stroke and text can pick up raw chip RGB values through resolveFallbacks.
     * The note and activation slots follow the override-then-base tertiary chain.
     */
    fun buildSwatchScheme(config: RenderConfig): ComponentColors {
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
     * Custom swatches replace the default dots only when the list is non-empty. An empty list
     * falls back to the same six colours, in the same order, as buildColorList.
     */
    fun buildSwatchList(config: RenderConfig): SwatchScheme {
        val sv = config.state
        val palette = listOf(
            Color.of(config.base.accent),
            Color.of(config.base.secondary),
            Color.of(config.base.neutral),
            Color.of(config.base.disabled),
            Color.of(config.base.error),
            Color.of(config.base.tertiary),
        )
        // The hover and pressed backgrounds both fall back to surface, so with no state config
        // they render identically.
        return SwatchScheme(
            hoverBg   = sv.hover?.argb   ?: config.base.surface,
            pressedBg = sv.pressed?.argb ?: config.base.surface,
            focusRing = sv.focus?.argb   ?: config.base.outline,
            dots      = sv.swatches.ifEmpty { palette },
        )
    }

    /**
     * Shared starting point for the three button builders. Each slot falls through button config,
     * then opaque surface RGB, then base. rootText has an extra step: it uses the focus ring
     * first, then the button border, then the same chain as nodeText. So when only a border is
     * set, the border is also used for the focused connector.
     */
    fun buildButtonBase(config: RenderConfig): ResolvedTreeColors {
        val button = config.button
        val b      = config.base
        return ResolvedTreeColors(
            nodeFill   = button.background?.argb    ?: config.surfaceRgbs.primary?.let { Color.of(ColorMath.opaque(it.value)).argb }   ?: b.onPrimary,
            nodeStroke = button.foreground?.argb     ?: config.surfaceRgbs.secondary?.let { Color.of(ColorMath.opaque(it.value)).argb } ?: b.outline,
            nodeText   = button.border?.argb         ?: config.surfaceRgbs.tertiary?.let { Color.of(ColorMath.opaque(it.value)).argb } ?: b.surface,
            rootFill   = button.hoverTint?.argb      ?: ColorMath.withAlpha(b.accent, 0.12f),
            rootStroke = button.pressedTint?.argb    ?: b.accent,
            rootText   = button.focusRing?.argb    ?: button.border?.argb ?: config.surfaceRgbs.tertiary?.let { Color.of(ColorMath.opaque(it.value)).argb } ?: b.surface,
            edge       = button.disabledTint?.argb ?: b.outline,
        )
    }

    /**
     * Some slots fall back through a second text token before reaching base. messageText uses
     * hint, then body. noteText uses success, then hint. Setting body or hint can therefore change
     * more than one slot.
     */
    fun buildTextFieldBase(config: RenderConfig): ResolvedSequenceColors {
        val text = config.text
        val b    = config.base
        return ResolvedSequenceColors(
            participantFill   = text.title?.argb   ?: ColorMath.withAlpha(b.accent, 0.12f),
            participantStroke = text.subtitle?.argb ?: b.accent,
            participantText   = text.body?.argb    ?: b.surface,
            lifeLine          = text.label?.argb   ?: b.onSurface,
            messageStroke     = text.caption?.argb ?: config.accentRgbs.accent?.let { Color.of(ColorMath.opaque(it.value)).argb } ?: b.surface,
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
     * Each slot maps to one control token, with a base fallback when that token is unset. The
     * fallback alphas range from 0.03 for tickMark to 0.82, so unset tokens give faint tints
     * rather than solid colours.
     */
    fun buildSliderTokens(config: RenderConfig): ResolvedTimeSeriesColors {
        val slider = config.control
        val b      = config.base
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
