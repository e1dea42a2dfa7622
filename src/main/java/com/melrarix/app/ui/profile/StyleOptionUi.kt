/*
 * Holds one selectable style option: its id, display text and swatch colors.
 */
package com.melrarix.app.ui.profile

import androidx.compose.ui.graphics.Color

internal data class StyleOptionUi(
    val id: String,
    val title: String,
    val subtitle: String,
    val swatch: List<Color>,
)
