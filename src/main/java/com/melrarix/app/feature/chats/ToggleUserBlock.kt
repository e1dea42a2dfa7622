/*
 * Blocks or unblocks the chat peer depending on the cached state, then stores the server's
 * returned state and a matching notice.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun toggleUserBlock(
    attachmentsBlocked: MutableState<Boolean?>,
    container: AppContainer,
    peerId: Int?,
    localNoticeMessage: MutableState<String>
) {
    // A null state counts as not blocked, so a toggle from the unknown state always sends a block.
    val isBlocked = attachmentsBlocked.value == true
    runCatching {
        peerId!!.let { currentPeerId ->
            if (!isBlocked) container.api.blockUser(currentPeerId) else container.api.unblockUser(currentPeerId)
        }
    }.onSuccess { response ->
        attachmentsBlocked.value = response.blocked
        // The wording follows the returned state, not the requested action.
        localNoticeMessage.value = if (response.blocked) {
            ChatsL10n.choose("Пользователь добавлен в чёрный список.", "User added to blacklist.")
        } else {
            ChatsL10n.choose("Пользователь разблокирован.", "User unblocked.")
        }
    }.exceptionOrNull()?.let {
        localNoticeMessage.value = ApiErrorParser.toMessage(it)
    }
}
