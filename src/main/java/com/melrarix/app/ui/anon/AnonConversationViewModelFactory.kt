/*
 * Builds an AnonConversationViewModel for one user and one room. The context, room and message
 * stores, buffered transport, socket and verification store all come from the shared AppContainer.
 */
package com.melrarix.app.ui.anon

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.melrarix.app.core.AppContainer

class AnonConversationViewModelFactory(
    private val container: AppContainer,
    private val currentUserId: Int,
    private val roomId: String,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is never consulted. Every call returns a new AnonConversationViewModel, cast
        // unchecked to T.
        return AnonConversationViewModel(
            container.appContext,
            currentUserId,
            roomId,
            container.whisperRoomStore,
            container.whisperMessageStore,
            container.whisperBufferedTransport,
            container.anonSocket,
            container.whisperVerificationStore,
        ) as T
    }
}
