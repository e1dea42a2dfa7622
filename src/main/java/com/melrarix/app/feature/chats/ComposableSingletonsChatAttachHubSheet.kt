/*
 * Keeps fixed composable lambdas for the chat attach sheet as properties of one object, so each is
 * built once and the same instance is reused on every composition. The icons and the drag handle
 * take their colors from MaterialTheme.colorScheme.onSurface. The label slots have a RowScope
 * receiver, which matches button content.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The drag handle is a 48 by 6 dp pill because its 999.dp corner radius exceeds half its height.
 * It reads emptyContent only when composed, so that property being declared after it does no harm.
 */
internal object ComposableSingletonsChatAttachHubSheet {
    // Drag handle at the top of the sheet
    internal val dragHandle: @Composable () -> Unit = {
        Surface(
            modifier = Modifier
                .padding(top = 10.dp)
                .size(48.dp, 6.dp),
            shape = RoundedCornerShape(999.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f),
            content = emptyContent,
        )
    }

    // Empty content of the drag handle
    internal val emptyContent: @Composable () -> Unit = {
    }

    /**
     * Each label slot passes a Russian and an English string to ChatsL10n.choose and shows the
     * text it returns.
     */
    internal val topUpHeartsButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = ChatsL10n.choose("Пополнить сердечки", "Top up hearts"),
        )
    }

    /**
     * 10.dp padding on each side enlarges the close icon's area, and a null contentDescription
     * gives it no spoken label.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = null,
            modifier = Modifier.padding(10.dp),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

    /**
     * 16.dp padding around a 24.dp glyph makes a 56.dp square.
     */
    internal val photoLibraryIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.PhotoLibrary,
            contentDescription = null,
            modifier = Modifier
                .padding(16.dp)
                .size(24.dp),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

    internal val enableQuickGalleryButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = ChatsL10n.choose("Включить быстрый доступ к галерее", "Enable quick gallery access"),
        )
    }

    internal val sendHeartsButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = ChatsL10n.choose("Отправить сердечки", "Send hearts"),
        )
    }

    internal val choosePhotoButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = ChatsL10n.choose("Выбрать фото", "Choose photo"),
        )
    }
}
