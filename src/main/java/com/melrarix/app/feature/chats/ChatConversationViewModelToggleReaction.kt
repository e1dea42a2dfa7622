/*
 * Sends the reaction toggle for one group message to the server, then puts the message returned by
 * the server into UI state and persists the whole list. When a replacement emoji is given, two
 * toggle calls run in order and only the second call's response is used. On any failure other than
 * cancellation, the original message is put back with its previous reactions and an error text is
 * set. Both branches persist the state they produced.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.model.MessageReactionDto
import com.melrarix.app.core.model.ToggleMessageReactionRequest
import com.melrarix.app.core.network.ApiErrorParser
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.updateAndGet

internal suspend fun ChatConversationViewModel.toggleReactionInState(
    alreadySelected: Boolean,
    message: ChatMessageDto,
    normalizedEmoji: String,
    replacementEmoji: String?,
    previousReactions: List<MessageReactionDto>
) {
    try {
        val response = when {
            alreadySelected -> api.toggleGroupMessageReaction(
                groupId = groupId,
                messageId = message.id,
                body = ToggleMessageReactionRequest(normalizedEmoji)
            ).data
            replacementEmoji != null -> {
                // Toggle the replaced reaction first; the response of the second call is kept.
                api.toggleGroupMessageReaction(
                    groupId = groupId,
                    messageId = message.id,
                    body = ToggleMessageReactionRequest(replacementEmoji)
                )
                api.toggleGroupMessageReaction(
                    groupId = groupId,
                    messageId = message.id,
                    body = ToggleMessageReactionRequest(normalizedEmoji)
                ).data
            }
            else -> api.toggleGroupMessageReaction(
                groupId = groupId,
                messageId = message.id,
                body = ToggleMessageReactionRequest(normalizedEmoji)
            ).data
        }
        val newState = _uiState.updateAndGet { state ->
            val updated = state.messages.map { currentMessage ->
                when {
                    // Any message that matches the server response replaces the local copy, so
                    // server-side reaction counts take over.
                    matchesMessageIdentity(currentMessage, response) -> response
                    else -> currentMessage
                }
            }
            // The list is re-sorted after the replacement, but the failure branch keeps the
            // current order.
            state.copy(messages = sortMessages(updated))
        }
        persistMessages(newState.messages)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so that a cancelled coroutine is neither shown as an error nor
        // rolled back.
        throw error
    } catch (error: Throwable) {
        val newState = _uiState.updateAndGet { state ->
            val updated = state.messages.map { currentMessage ->
                when {
                    // If the first of the two toggle calls succeeds and the second fails, this
                    // still restores the snapshot taken before both calls.
                    currentMessage.id == message.id -> message.copy(
                        reactions = previousReactions.takeIf { it.isNotEmpty() }
                    )
                    else -> currentMessage
                }
            }
            state.copy(
                messages = updated,
                errorMessage = ApiErrorParser.toMessage(error)
            )
        }
        persistMessages(newState.messages)
    }
}
