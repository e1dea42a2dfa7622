/*
 * Deletes or leaves a chat on the server after it has already been removed locally. On any failure
 * it undoes that removal by restoring the previous list, shows an error message and rewrites the
 * cached summaries.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.network.ApiErrorParser
import kotlinx.coroutines.flow.update

private suspend fun ChatsViewModel.removeChatRemote(
    chat: GroupDto,
    discussionAction: String,
    previousChats: List<GroupDto>
) {
    try {
            // Direct messages and groups the user owns are deleted with the given discussion
            // action. The user leaves any other group.
            if (chat.isDm == true || isOwner(chat)) {
                api.deleteGroup(chat.id, discussionAction)
            } else {
                api.leaveGroup(chat.id)
            }
        } catch (error: Throwable) {
            pendingRemovedChatIds.remove(chat.id)
            _uiState.update { it.copy(chats = sortChats(previousChats), errorMessage = ApiErrorParser.toMessage(error)) }
                persistChatSummaries(previousChats)
            }
}
