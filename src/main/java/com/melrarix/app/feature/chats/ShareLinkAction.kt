/*
 * Binds one invite link and a Context into a no-argument callback that calls shareLink, used as a
 * card's onShare.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.feature.chats.ChatsTabScreenContent.shareLink

import android.content.Context
import com.melrarix.app.core.model.ContactInviteLinkDto

internal class ShareLinkAction(private val link: ContactInviteLinkDto, private val context: Context) : () -> Unit {
        override fun invoke() { shareLink(context, link) }
    }
