/*
 * Binds one invite link together with the scope, saving flag, container, notice callback and links
 * state into a no-argument callback that calls deleteLink for that link. The link is fixed when
 * the object is built, so each card needs its own instance.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.feature.chats.ChatsTabScreenContent.deleteLink

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ContactInviteLinkDto
import kotlinx.coroutines.CoroutineScope

internal class DeleteLinkAction(private val link: ContactInviteLinkDto, private val scope: CoroutineScope, private val isSaving: MutableState<Boolean>, private val container: AppContainer, private val onShowNotice: (String) -> Unit, private val links: MutableState<List<ContactInviteLinkDto>>) : () -> Unit {
        override fun invoke() { deleteLink(scope, isSaving, container, onShowNotice, links, link) }
    }
