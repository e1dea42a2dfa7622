/*
 * Deletes the group held in groupState and signals progress through isDeletingGroup.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.network.ApiErrorParser

suspend fun deleteGroupAction(container: AppContainer, groupState: MutableState<GroupDto>, isDeletingGroup: MutableState<Boolean>, onDeleteGroup: (Int) -> Unit, localNotice: MutableState<String>) {
  isDeletingGroup.value = true
  val result = runCatching { container.api.deleteGroup(groupState.value.id) }
  // On success the flag stays true and onDeleteGroup gets the id; only a failure resets the flag
  // and puts the parsed error text in localNotice.
  if (result.isSuccess) onDeleteGroup(groupState.value.id)
  result.exceptionOrNull()?.also { error ->
    localNotice.value = ApiErrorParser.toMessage(error)
    isDeletingGroup.value = false
  }
}
