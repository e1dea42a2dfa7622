/*
 * Bundles seven Compose colors for background, cards, selection, text and tiles into one value.
 */
package com.melrarix.app.feature.chats

import androidx.compose.ui.graphics.Color

internal data class AttachmentsPalette(
    val background: Color,
    val card: Color,
    val cardAlt: Color,
    val selected: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val tileBackground: Color
)
