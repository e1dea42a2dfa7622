/*
 * Holds the text, optional avatar string, icon, tint, loading flag and click callback for one
 * clickable entry.
 */
package com.melrarix.app.feature.chats

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The generated equals also compares onClick, so two instances with identical text usually differ
 * unless they share one callback object.
 */
data class ChatAttachmentsLinkedChatAction(
    val eyebrow: String? = null,
    val title: String,
    val subtitle: String? = null,
    val avatar: String? = null,
    val icon: ImageVector,
    val tint: Color,
    val isLoading: Boolean = false,
    val onClick: () -> Unit
)
