/*
 * File-private immutable holder for one intro row: an icon, its tint, a title and a subtitle.
 */
package com.melrarix.app.ui.findme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private data class WhisperIntroItemUi(
    val icon: ImageVector,
    val tint: Color,
    val title: String,
    val subtitle: String
)
