/*
 * Describes one message popup action, private to this file: its icon, label, destructive flag and
 * click callback.
 */
package com.melrarix.app.feature.chats

import androidx.compose.ui.graphics.vector.ImageVector

private data class MessagePopupAction(
    val icon: ImageVector,
    val label: String,
    val destructive: Boolean,
    val onClick: () -> Unit
)
