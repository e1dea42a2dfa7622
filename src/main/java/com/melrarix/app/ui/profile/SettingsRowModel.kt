/*
 * Describes one settings row; trailing text and click action default to null, and destructive
 * defaults to false.
 */
package com.melrarix.app.ui.profile

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class SettingsRowModel(
    val icon: ImageVector,
    val tint: Color,
    val title: String,
    val subtitle: String,
    val trailing: String? = null,
    val destructive: Boolean = false,
    val onClick: (() -> Unit)? = null,
)
