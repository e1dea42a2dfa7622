/*
 * Builds the comments ViewModel for one channel post, taking api and realtimeSocket from the
 * container and the rest from constructor arguments. The modelClass argument is ignored, so every
 * request yields a ChannelCommentsViewModel.
 */
package com.melrarix.app.feature.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto

class ChannelCommentsViewModelFactory(
    private val container: AppContainer,
    private val channel: GroupDto,
    private val currentUserId: Int,
    private val postId: Int,
    private val initialCommentsCount: Int
) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked because of erasure, so asking for another class is not caught inside
     * create.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return ChannelCommentsViewModel(
            api = container.api,
            realtimeSocket = container.realtimeSocket,
            channel = channel,
            currentUserId = currentUserId,
            postId = postId,
            initialCommentsCount = initialCommentsCount
        ) as T
    }
}
