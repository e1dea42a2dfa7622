/*
 * Wraps copyLink as a no-argument callback that holds the link, the context and the notice
 * callback, so a card's onCopy can be remembered per link.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.feature.chats.ChatsTabScreenContent.copyLink

import android.content.Context
import com.melrarix.app.core.model.ContactInviteLinkDto

internal class CopyLinkAction(private val link: ContactInviteLinkDto, private val context: Context, private val onShowNotice: (String) -> Unit) : () -> Unit {
        override fun invoke() { copyLink(context, onShowNotice, link) }
    }
