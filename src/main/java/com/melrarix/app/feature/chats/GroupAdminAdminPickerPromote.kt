/*
 * Promotes the selected members of a group to admins through the API, passing the ids the server
 * reports back to onPromoted or a parsed error message to onShowNotice, with isSaving raised
 * during the call.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun promoteAdminPicks(isSaving: MutableState<Boolean>, container: AppContainer, group: GroupDto, selectedIds: MutableState<Set<Int>>, onPromoted: (List<Int>) -> Unit, onShowNotice: (String) -> Unit) {
    isSaving.value = true
    runCatching {
        container.api.promoteGroupAdmins(
            group.id,
            com.melrarix.app.core.model.PromoteGroupAdminsRequestDto(selectedIds.value.toList()),
        )
    }.onSuccess { result -> onPromoted(result.promotedUserIds) }
        .onFailure { e -> onShowNotice(ApiErrorParser.toMessage(e)) }
    // Reached after success and failure alike, because runCatching keeps the error from escaping.
    isSaving.value = false
}
