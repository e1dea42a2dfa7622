/*
 * Holds the icon, tint and title shown for one settings destination entry.
 */
package com.melrarix.app.ui.profile

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class SettingsRootItem(
    val destination: ProfileSettingsDestination,
    val icon: ImageVector,
    val tint: Color,
    val title: String,
)
