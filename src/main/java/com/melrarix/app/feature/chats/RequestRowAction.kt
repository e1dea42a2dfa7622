/*
 * Groups one row action's icon, background color and click handler; private, so visible only
 * within this file.
 */
package com.melrarix.app.feature.chats

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private data class RequestRowAction(
    val icon: ImageVector,
    val backgroundColor: Color,
    val onClick: () -> Unit,
)
