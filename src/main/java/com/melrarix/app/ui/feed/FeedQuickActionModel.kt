/*
 * Pairs a title, icon and tint with a click callback, visible only inside this file.
 */
package com.melrarix.app.ui.feed

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private data class FeedQuickActionModel(
    val title: String,
    val icon: ImageVector,
    val tint: Color,
    val onClick: () -> Unit
)
