/*
 * Saves group settings through updateGroup, in two overloads. One sends the name, username and
 * description and writes the returned group back into the screen's state. The other sends only the
 * visibility and passes the returned group to a callback.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.GroupProfileDto
import com.melrarix.app.core.model.UpdateGroupRequest
import com.melrarix.app.core.network.ApiErrorParser

suspend fun saveGroupSettings(container: AppContainer, name: String, username: String, description: String, groupState: MutableState<GroupDto>, groupProfile: MutableState<GroupProfileDto?>, localNotice: MutableState<String>) {
  val result = runCatching {
    container.api.updateGroup(groupState.value.id, UpdateGroupRequest(name = name, username = username, description = description)).group
  }
  if (result.isSuccess) {
    val response = result.getOrThrow()
    // If the response has a null name, the current name is kept, so a current "Team" stays "Team".
    // The username and description always take the response values, even when they are null.
    groupState.value = groupState.value.copy(username = response.username, name = response.name ?: groupState.value.name, description = response.description)
    // A profile that is still null stays null, because copy runs only on a loaded profile.
    groupProfile.value = groupProfile.value?.copy(username = response.username, name = response.name ?: groupProfile.value?.name, description = response.description)
    localNotice.value = ChatsL10n.choose("Настройки группы сохранены.", "Group settings saved.")
  }
  result.exceptionOrNull()?.also { error -> localNotice.value = ApiErrorParser.toMessage(error) }
}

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
        container.api.updateGroup(
            groupId = group.id,
            body = UpdateGroupRequest(
                visibility = if (isPublic.value) "PUBLIC" else "PRIVATE",
            ),
        ).group
    }.onSuccess { updated ->
        onSaved(updated)
        onShowNotice(ChatsL10n.choose("Настройки группы сохранены.", "Group settings saved."))
    }.onFailure { throwable ->
        onShowNotice(ApiErrorParser.toMessage(throwable))
    }
    // Reset after either outcome, because runCatching stops a failure from skipping this line.
    isSaving.value = false
}
