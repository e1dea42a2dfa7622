/*
 * Hands an already-joined public group to openJoinedGroup from ChatsTabScreenContent, sharing the
 * caller's preview and join state holders.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.feature.chats.ChatsTabScreenContent.openJoinedGroup

/**
 * The group moves to the end of the call, preceded by group.id, matching the parameter order that
 * openJoinedGroup takes.
 */
private suspend fun groupOpenJoined(
    group: com.melrarix.app.core.model.PublicGroupDto,
    container: com.melrarix.app.core.AppContainer,
    onRefresh: () -> Unit,
    onOpenChat: (com.melrarix.app.core.model.GroupDto) -> Unit,
    showGroupJoinPreview: androidx.compose.runtime.MutableState<Boolean>,
    groupJoinGroup: androidx.compose.runtime.MutableState<com.melrarix.app.core.model.PublicGroupDto?>,
    groupJoinPendingApproval: androidx.compose.runtime.MutableState<Boolean>,
    groupJoinInviteCode: androidx.compose.runtime.MutableState<String>
) { openJoinedGroup(container, onRefresh, onOpenChat, showGroupJoinPreview, groupJoinGroup, groupJoinPendingApproval, groupJoinInviteCode, group.id, group) }
