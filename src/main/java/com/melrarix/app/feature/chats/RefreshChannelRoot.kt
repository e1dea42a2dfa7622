/*
 * Refreshes a channel by delegating to refreshRoot. The container and the loading, channel,
 * profile, permission and error state holders are passed in the order received.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupAdminPermissionsDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.GroupProfileDto

/**
 * The expression body returns refreshRoot's result unchanged.
 */
private suspend fun refreshChannelRoot(
    container: AppContainer,
    isLoadingRoot: MutableState<Boolean>,
    channelState: MutableState<GroupDto?>,
    channelProfile: MutableState<GroupProfileDto?>,
    adminPermissions: MutableState<GroupAdminPermissionsDto?>,
    loadError: MutableState<String?>,
) = refreshRoot(container, isLoadingRoot, channelState, channelProfile, adminPermissions, loadError)
