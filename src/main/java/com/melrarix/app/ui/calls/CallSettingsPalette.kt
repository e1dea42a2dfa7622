/*
 * Bundles the colors for section headings, cards, row strokes, primary and secondary text, and
 * badge fills.
 */
package com.melrarix.app.ui.calls

import androidx.compose.ui.graphics.Color

internal data class CallSettingsPalette(
    val sectionText: Color,
    val card: Color,
    val rowStroke: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val badgeFill: Color,
)
