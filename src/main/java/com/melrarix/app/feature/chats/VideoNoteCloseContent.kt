package com.melrarix.app.feature.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The close mark of an expanded video note: white at 0.96 alpha whatever the theme. */
@Composable
internal fun VideoNoteCloseContent() {
    Icon(imageVector = Icons.Rounded.Close, contentDescription = null, tint = Color.White.copy(alpha = 0.96f))
}
