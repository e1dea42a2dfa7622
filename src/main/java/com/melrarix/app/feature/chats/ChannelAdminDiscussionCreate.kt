/*
 * Creates a discussion group for a channel, optionally renames it to the name the caller supplies,
 * then passes the new group id to onCreated or an error text to onShowNotice, keeping isCreating
 * true while this runs.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.CreateDiscussionRequestDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.UpdateGroupRequest
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun createDiscussionAndRename(
    isCreating: MutableState<Boolean>,
    container: AppContainer,
    channel: GroupDto,
    resolvedAutoDeleteDays: Int?,
    readName: () -> String,
    onCreated: (groupId: Int) -> Unit,
    onShowNotice: (String) -> Unit,
) {
    isCreating.value = true
    runCatching {
        val created = container.api.createDiscussion(
            channel.id,
            CreateDiscussionRequestDto(autoDeleteDays = resolvedAutoDeleteDays),
        )
        // A response without a group id throws IllegalStateException, whose message the failure
        // branch shows verbatim.
        val groupId = created.discussionGroupId
            ?: error("discussion_group_id_missing")
        // The name is read only after the group exists; a blank name skips the rename.
        val pickedName = readName().trim()
        if (pickedName.isNotEmpty()) {
            // A failed rename does not undo the created discussion group
            runCatching {
                container.api.updateGroup(groupId, UpdateGroupRequest(name = pickedName))
            }
        }
        groupId
    }.onSuccess { groupId ->
        onCreated(groupId)
    }.onFailure { error ->
        val fallback = (error as? IllegalStateException)?.message
        val message = when {
            !fallback.isNullOrBlank() -> fallback
            else -> ApiErrorParser.toMessage(error).ifBlank {
                ChatsL10n.choose(
                    ru = "Не удалось создать группу.",
                    en = "Failed to create group.",
                )
            }
        }
        onShowNotice(message)
    }
    // Reached after either branch, so the flag clears on success and failure alike.
    isCreating.value = false
}
