/*
 * Reloads a group's admins by handing the same container, group, notice callback, loading flag,
 * members state and permissions state to refreshGroupAdmins, adding no logic of its own.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupAdminPermissionsDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.GroupMemberDto

internal suspend fun reloadGroupAdmins(container: AppContainer, group: GroupDto, onShowNotice: (String) -> Unit, isLoading: MutableState<Boolean>, members: MutableState<List<GroupMemberDto>>, permissions: MutableState<GroupAdminPermissionsDto?>) =
    refreshGroupAdmins(container, group, onShowNotice, isLoading, members, permissions)
