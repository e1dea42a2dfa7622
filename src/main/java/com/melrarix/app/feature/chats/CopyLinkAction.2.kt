/*
 * Binds one invite link, a notice callback and a context into a no-argument callable that passes
 * all three to copyLink.
 */
package com.melrarix.app.feature.chats

import android.content.Context
import com.melrarix.app.core.model.InviteLinkDto

private class CopyInviteLinkAction(
    private val link: InviteLinkDto,
    private val onShowNotice: (String) -> Unit,
    private val context: Context,
) : () -> Unit {

    override fun invoke() {
        copyLink(onShowNotice, context, link)
    }
}
