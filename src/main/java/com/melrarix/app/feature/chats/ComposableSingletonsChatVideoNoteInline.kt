/*
 * Keeps one composable lambda in an object so the same instance is reused: a close icon tinted
 * white at 0.96 alpha, with no accessibility description.
 */
package com.melrarix.app.feature.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object `ComposableSingletons$ChatVideoNoteInlineKt` {
    internal val `lambda$_1795449868`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = null,
            tint = Color.White.copy(alpha = 0.96f),
        )
    }
}
