package com.melrarix.app.feature.chats

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One entry of an intro section: icon, tint, title and subtitle.
 */
internal data class CreateFlowIntroItem(
    val icon: ImageVector,
    val tint: Color,
    val title: String,
    val subtitle: String,
)
