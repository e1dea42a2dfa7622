/*
 * Holds one profile menu row: icon, title, subtitle, optional tint (null by default) and click
 * handler.
 */
package com.melrarix.app.ui.profile

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private data class ProfileMenuAction(
    val icon: ImageVector,
    val title: String,
    val subtitle: String,
    val tint: Color? = null,
    val onClick: () -> Unit
)
