/*
 * Describes one composer action with a key, title, icon and tint; subtitle is optional and
 * defaults to null.
 */
package com.melrarix.app.feature.chats

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class NewMessageComposerAction(
    val key: String,
    val title: String,
    val subtitle: String? = null,
    val icon: ImageVector,
    val tint: Color
)
