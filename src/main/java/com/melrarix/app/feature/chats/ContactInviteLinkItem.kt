/*
 * Renders the invite-link card for items[index] and wires its copy, share and revoke callbacks to
 * action objects. Each action is wrapped in remember, keyed partly on the link, so each link gets
 * its own action object that is rebuilt only when those keys change. The revoke action and the
 * card share the isSaving holder: revoking can set it, and the card stays disabled while it is
 * true.
 */
package com.melrarix.app.feature.chats

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ContactInviteLinkDto
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun contactInviteLinkItem(index: Int, items: List<ContactInviteLinkDto>, context: Context, onShowNotice: (String) -> Unit, scope: CoroutineScope, container: AppContainer, isSaving: MutableState<Boolean>, links: MutableState<List<ContactInviteLinkDto>>) {
        val link = items[index]
        // Because enabled reads isSaving.value during composition, any change to that state
        // recomposes this card and toggles it.
        ContactInviteLinkCard(
            link = link,
            onCopy = remember(context, onShowNotice, link) { CopyLinkAction(link, context, onShowNotice) },
            onShare = remember(context, link) { ShareLinkAction(link, context) },
            onRevoke = remember(scope, container, onShowNotice, link) { DeleteLinkAction(link, scope, isSaving, container, onShowNotice, links) },
            enabled = !isSaving.value
        )
    }
