/*
 * Builds a ChatConversationViewModel from the AppContainer's api, realtime socket, chat cache and
 * attachment uploader, plus the group and current user id fixed at construction.
 */
package com.melrarix.app.feature.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto

internal class ChatConversationViewModelFactory(
    private val container: AppContainer,
    private val group: GroupDto,
    private val currentUserId: Int,
) : ViewModelProvider.Factory {
    /**
     * The cast to T cannot be checked at runtime because of type erasure, hence the suppression.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ChatConversationViewModel(
            api = container.api,
            socket = container.realtimeSocket,
            chatCacheStore = container.chatCacheStore,
            attachmentUploader = container.chatAttachmentUploader,
            group = group,
            currentUserId = currentUserId,
        ) as T
}
