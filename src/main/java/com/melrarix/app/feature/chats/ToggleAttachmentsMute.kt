/*
 * Flips the active chat's mute state on the server and stores the mute time the server reports, or
 * shows a parsed error notice on failure.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.ToggleGroupMuteRequest
import com.melrarix.app.core.network.ApiErrorParser

suspend fun toggleAttachmentsMute(
    attachmentsMutedAt: MutableState<String?>,
    container: AppContainer,
    activeChat: GroupDto,
    localNoticeMessage: MutableState<String?>
) {
    // Null or blank means unmuted, so the request mutes; any non-blank timestamp means muted, so
    // the request unmutes.
    val shouldMute = attachmentsMutedAt.value.isNullOrBlank()
    runCatching { container.api.updateGroupMute(activeChat.id, ToggleGroupMuteRequest(shouldMute)) }
        .onSuccess { response ->
            attachmentsMutedAt.value = response.mutedAt
        }
        .onFailure { error ->
            localNoticeMessage.value = ApiErrorParser.toMessage(error)
        }
}
