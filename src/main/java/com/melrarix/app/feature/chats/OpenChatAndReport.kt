/*
 * Opens a chat with the given user; success closes the contact search and failure shows a long
 * toast.
 */
package com.melrarix.app.feature.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.UserDto
import com.melrarix.app.core.network.ApiErrorParser
import com.melrarix.app.feature.chats.ChatsTabScreenContent.openChatWithUser

private suspend fun openChatAndReport(
    dto: UserDto,
    container: AppContainer,
    state: ChatsUiState,
    onRefresh: () -> Unit,
    onOpenChat: (GroupDto) -> Unit,
    showSearchContacts: MutableState<Boolean>,
    context: Context,
) {
    // Any exception thrown by openChatWithUser is caught here, so no failure reaches the caller.
    runCatching {
        openChatWithUser(container, state, onRefresh, onOpenChat, dto)
    }.onSuccess {
        showSearchContacts.value = false
    }.onFailure { err ->
        val text = ApiErrorParser.toMessage(err)
        // Shows the parsed error message when it is not blank, or the localized open-chat failure
        // text when it is.
        android.widget.Toast.makeText(
            context,
            if (text.isBlank()) ChatsL10n.openChatFailed() else text,
            android.widget.Toast.LENGTH_LONG,
        ).show()
    }
}
