package com.melrarix.app.feature.chats

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * File-private, so only code in this same file can build or read these entries.
 */
private data class CreateFlowIntroItem(
    val icon: ImageVector,
    val tint: Color,
    val title: String,
    val subtitle: String,
)
