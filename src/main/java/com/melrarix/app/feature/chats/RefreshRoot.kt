/*
 * Reloads the profile and admin permissions of the channel currently held in state. Unlike the
 * other refreshers, it reports failure through loadError rather than a notice callback.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupAdminPermissionsDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.GroupProfileDto
import com.melrarix.app.core.network.ApiErrorParser

/** Reloads a channel's admin root: its profile and the caller's admin permissions. */
internal suspend fun refreshRoot(
    container: AppContainer,
    isLoadingRoot: MutableState<Boolean>,
    channelState: MutableState<GroupDto?>,
    channelProfile: MutableState<GroupProfileDto?>,
    adminPermissions: MutableState<GroupAdminPermissionsDto?>,
    loadError: MutableState<String?>,
) {
    // With no channel in state there is nothing to do, and the loading flag is left untouched.
    val channel = channelState.value ?: return
    isLoadingRoot.value = true
    // Cleared first so that a stale error does not stay visible while the retry runs.
    loadError.value = null
    runCatching {
        channelProfile.value = container.api.groupProfile(channel.id)
        // Skipped when the profile call fails, so the permissions can keep an older value.
        adminPermissions.value = container.api.groupAdminPermissions(channel.id)
    }.onFailure { loadError.value = ApiErrorParser.toMessage(it) }
    isLoadingRoot.value = false
}
