/*
 * Wraps copying an invite link as a no-argument function, giving the clipboard, URL and notice
 * callback fixed at construction to copyInviteLink.
 */
package com.melrarix.app.feature.chats

import androidx.compose.ui.platform.ClipboardManager

private class InviteLinkCopyActionSecond(
    private val clipboardManager: ClipboardManager,
    private val displayUrl: String,
    private val onShowNotice: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        copyInviteLink(clipboardManager, displayUrl, onShowNotice)
    }
}
