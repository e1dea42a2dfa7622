/*
 * Pairs an attach hub tab with the title and icon that display it.
 */
package com.melrarix.app.feature.chats

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ChatAttachHubTabItem(
    val tab: ChatAttachHubTab,
    val title: String,
    val icon: ImageVector,
)
