package com.melrarix.app.feature.chats

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

/** Puts a shown link on the clipboard and says so. */
internal fun copyLink(clipboardManager: ClipboardManager, displayUrl: String, onShowNotice: (String) -> Unit) {
    clipboardManager.setText(AnnotatedString(displayUrl))
    onShowNotice(ChatsL10n.choose("Ссылка скопирована", "Link copied"))
}
