package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.UpdateGroupRequest
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun saveGroupSettings(
    isSaving: MutableState<Boolean>,
    container: AppContainer,
    group: GroupDto,
    isPublic: MutableState<Boolean>,
    onSaved: (GroupDto) -> Unit,
    onShowNotice: (String) -> Unit,
) {
    isSaving.value = true
    runCatching {
        // Only visibility is sent, read from isPublic at call time.
        container.api.updateGroup(
            id = group.id,
            request = UpdateGroupRequest(
                visibility = if (isPublic.value) "PUBLIC" else "PRIVATE",
            ),
        ).group
    }.onSuccess { updated ->
        onSaved(updated)
        onShowNotice(ChatsL10n.choose("Настройки группы сохранены.", "Group settings saved."))
    }.onFailure { throwable ->
        onShowNotice(ApiErrorParser.toMessage(throwable))
    }
    isSaving.value = false
}
