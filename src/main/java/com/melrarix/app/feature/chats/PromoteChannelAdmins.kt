/*
 * Promotes the selected users to channel admins on the server, raising a saving flag for the
 * duration and passing either the server's promoted ids or a parsed error message to the caller.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.PromoteGroupAdminsRequestDto
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun promoteChannelAdmins(
    isSaving: MutableState<Boolean>,
    container: AppContainer,
    channel: GroupDto,
    selectedIds: MutableState<Set<Int>>,
    onPromoted: (List<Int>) -> Unit,
    onShowNotice: (String) -> Unit,
) {
    isSaving.value = true
    runCatching {
        container.api.promoteGroupAdmins(
            channel.id,
            PromoteGroupAdminsRequestDto(selectedIds.value.toList()),
        )
    }.onSuccess { response ->
        onPromoted(response.promotedUserIds)
    }.onFailure { error ->
        onShowNotice(ApiErrorParser.toMessage(error))
    }
    // Reset after either outcome, since runCatching keeps a failure from skipping this line.
    isSaving.value = false
}
