/*
 * Wraps copying a public group link as a no-argument function, passing the captured clipboard, URL
 * and notice callback to copyLink.
 */
package com.melrarix.app.feature.chats

import androidx.compose.ui.platform.ClipboardManager

private class PublicGroupLinkCopyAction(
    private val clipboardManager: ClipboardManager,
    private val displayUrl: String,
    private val onShowNotice: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        copyLink(clipboardManager, displayUrl, onShowNotice)
    }
}
