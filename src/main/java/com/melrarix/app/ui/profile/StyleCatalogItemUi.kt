/*
 * Holds what one style catalog entry shows, keyed by StylePickerKey, with icon, tint, title and
 * subtitle.
 */
package com.melrarix.app.ui.profile

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class StyleCatalogItemUi(
    val key: StylePickerKey,
    val icon: ImageVector,
    val tint: Color,
    val title: String,
    val subtitle: String,
)
