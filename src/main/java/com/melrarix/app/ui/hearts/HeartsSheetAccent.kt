/*
 * Groups the icon, icon tint and icon background colour of a hearts sheet accent.
 */
package com.melrarix.app.ui.hearts

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class HeartsSheetAccent(
    val icon: ImageVector,
    val iconTint: Color,
    val iconBackground: Color,
)
