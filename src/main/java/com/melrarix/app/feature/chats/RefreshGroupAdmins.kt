/*
 * Loads a group's owner and admins and its admin permission set into Compose state. A loading flag
 * is set around the calls, and failures are shown as a notice.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupAdminPermissionsDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.GroupMemberDto
import com.melrarix.app.core.network.ApiErrorParser

/** Loads the group's owner and admins (members by role) and the admin permission set. */
internal suspend fun refreshGroupAdmins(container: AppContainer, group: GroupDto, onShowNotice: (String) -> Unit, isLoading: MutableState<Boolean>, members: MutableState<List<GroupMemberDto>>, permissions: MutableState<GroupAdminPermissionsDto?>) {
    isLoading.value = true
    runCatching {
        // Every other role in the fetched member list is dropped. For example, a list of owner,
        // admin and member yields two entries.
        members.value = container.api.groupMembers(group.id).members.filter { it.role == "owner" || it.role == "admin" }
        // Runs only if the member fetch succeeded. A failure here leaves the new members in place
        // but the permissions unchanged.
        permissions.value = container.api.groupAdminPermissions(group.id)
    }.onFailure { e -> onShowNotice(ApiErrorParser.toMessage(e)) }
    isLoading.value = false
}
