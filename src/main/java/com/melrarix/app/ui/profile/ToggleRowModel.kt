/*
 * Describes one toggle row: its icon, tint, title, current checked state and a callback that takes
 * a Boolean.
 */
package com.melrarix.app.ui.profile

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class ToggleRowModel(
    val icon: ImageVector,
    val tint: Color,
    val title: String,
    val checked: Boolean,
    val onCheckedChange: (Boolean) -> Unit,
)
