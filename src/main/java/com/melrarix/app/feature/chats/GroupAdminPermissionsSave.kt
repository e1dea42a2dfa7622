/*
 * Sends the edited group permissions to the API, replaces the local state with the server's
 * returned copy and shows a localized confirmation, or shows the parsed error, with isSaving
 * raised during the call.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.GroupPermissionsDto
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun savePermissions(permissions: MutableState<GroupPermissionsDto?>, isSaving: MutableState<Boolean>, container: AppContainer, group: GroupDto, onShowNotice: (String) -> Unit) {
    // With no permissions loaded there is nothing to send, so it returns before isSaving is
    // touched.
    val dto = permissions.value ?: return
    isSaving.value = true
    runCatching {
        container.api.updateGroupPermissions(group.id, dto)
    }.onSuccess { updated ->
        permissions.value = updated
        onShowNotice(ChatsL10n.choose("Разрешения группы сохранены.", "Group permissions saved."))
    }.onFailure { e ->
        onShowNotice(ApiErrorParser.toMessage(e))
    }
    isSaving.value = false
}
