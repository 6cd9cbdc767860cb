package app.diagram

import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import text.TextMeasurer

/** The real DiagramTextMeasurer over a Compose text measurer made without a window. */
fun headlessMeasurer(): TextMeasurer = DiagramTextMeasurer(
    androidx.compose.ui.text.TextMeasurer(
        defaultFontFamilyResolver = createFontFamilyResolver(),
        defaultDensity = Density(1f),
        defaultLayoutDirection = LayoutDirection.Ltr,
    ),
)
