/*
 * Merges a socket group-update event into both the chat list and the login-request list held in
 * the view model's state, then sends a notification built from the result. A field from the event
 * replaces the stored field only when it is non-null, so a partial event leaves the other fields
 * as they were. Both lists are re-sorted inside the same atomic update. The notification runs
 * afterwards on viewModelScope and receives the state that the update stored.
 */
package com.melrarix.app.feature.chats

import androidx.lifecycle.viewModelScope
import com.melrarix.app.core.network.SocketGroupUpdatedEvent
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch

internal fun ChatsViewModel.applyGroupUpdate(event: SocketGroupUpdatedEvent) {
    // updateAndGet can run this lambda more than once if another writer changes the state at the
    // same time, so the lambda must have no side effects. Its return value is the state that was
    // actually committed.
    val updatedState = _uiState.updateAndGet { state ->
        val newChats = state.chats.map { chat ->
            if (chat.id != event.groupId) chat else chat.copy(
                name = event.group.name ?: chat.name,
                description = event.group.description ?: chat.description,
                avatar = event.group.avatar ?: chat.avatar,
                role = event.group.role ?: chat.role,
                type = event.group.type ?: chat.type,
                visibility = event.group.visibility ?: chat.visibility,
                commentsEnabled = event.group.commentsEnabled ?: chat.commentsEnabled,
                showChannelInProfile = event.group.showChannelInProfile ?: chat.showChannelInProfile,
                showChannelUnderVideo = event.group.showChannelUnderVideo ?: chat.showChannelUnderVideo,
                contentProtectionEnabled = event.group.contentProtectionEnabled ?: chat.contentProtectionEnabled,
                discussionGroupId = event.group.discussionGroupId ?: chat.discussionGroupId,
                discussionForId = event.group.discussionForId ?: chat.discussionForId,
                username = event.group.username ?: chat.username,
                publicId = event.group.publicId ?: chat.publicId
            )
        }
        // Login requests whose id equals the group id get the same rule, where null means keep the
        // old value. If the id matches nothing, both lists keep their content.
        val newRequests = state.loginRequests.map { request ->
            if (request.id != event.groupId) request else request.copy(
                name = event.group.name ?: request.name,
                description = event.group.description ?: request.description,
                avatar = event.group.avatar ?: request.avatar,
                role = event.group.role ?: request.role,
                type = event.group.type ?: request.type,
                visibility = event.group.visibility ?: request.visibility,
                commentsEnabled = event.group.commentsEnabled ?: request.commentsEnabled,
                showChannelInProfile = event.group.showChannelInProfile ?: request.showChannelInProfile,
                showChannelUnderVideo = event.group.showChannelUnderVideo ?: request.showChannelUnderVideo,
                contentProtectionEnabled = event.group.contentProtectionEnabled ?: request.contentProtectionEnabled,
                discussionGroupId = event.group.discussionGroupId ?: request.discussionGroupId,
                discussionForId = event.group.discussionForId ?: request.discussionForId,
                username = event.group.username ?: request.username,
                publicId = event.group.publicId ?: request.publicId
            )
        }
        // Both lists go through their sort functions even when no item matched the event's group
        // id.
        state.copy(
            chats = sortChats(newChats),
            loginRequests = sortLoginRequests(newRequests)
        )
    }
    // The notification is launched outside the update lambda, so it fires once with the committed
    // state rather than on each retry.
    viewModelScope.launch {
        notifyGroupUpdated(updatedState)
    }
}
