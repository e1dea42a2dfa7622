/*
 * Packs the inputs of createLink into a no-argument callback. It holds the MutableState objects
 * themselves, not their values, so each call reads the current selected type and reusable-uses
 * text at that moment. The saving flag and the link list are also passed to createLink as these
 * same holders.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.feature.chats.ChatsTabScreenContent.createLink

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ContactInviteLinkDto
import kotlinx.coroutines.CoroutineScope

internal class CreateLinkAction(private val scope: CoroutineScope, private val onShowNotice: (String) -> Unit, private val selectedType: MutableState<String>, private val reusableUsesInput: MutableState<String>, private val isSaving: MutableState<Boolean>, private val container: AppContainer, private val links: MutableState<List<ContactInviteLinkDto>>) : () -> Unit {
        override fun invoke() { createLink(scope, onShowNotice, selectedType, reusableUsesInput, isSaving, container, links) }
    }
