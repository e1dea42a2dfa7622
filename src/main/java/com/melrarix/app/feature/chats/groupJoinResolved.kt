/*
 * Forwards a join of a resolved public group to joinResolvedGroup, a member of
 * ChatsTabScreenContent imported by name. The group, joining flag, invite code and
 * pending-approval holders pass through as the same objects.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.feature.chats.ChatsTabScreenContent.joinResolvedGroup

/**
 * Arguments go through in the exact order received, so the only work here is the suspending call
 * itself.
 */
private suspend fun groupJoinResolved(
    container: com.melrarix.app.core.AppContainer,
    groupJoinGroup: androidx.compose.runtime.MutableState<com.melrarix.app.core.model.PublicGroupDto?>,
    groupJoinIsJoining: androidx.compose.runtime.MutableState<Boolean>,
    groupJoinInviteCode: androidx.compose.runtime.MutableState<String>,
    groupJoinPendingApproval: androidx.compose.runtime.MutableState<Boolean>,
    onRefresh: () -> Unit,
    onOpenChat: (com.melrarix.app.core.model.GroupDto) -> Unit,
    showGroupJoinPreview: androidx.compose.runtime.MutableState<Boolean>,
    context: android.content.Context
) { joinResolvedGroup(container, groupJoinGroup, groupJoinIsJoining, groupJoinInviteCode, groupJoinPendingApproval, onRefresh, onOpenChat, showGroupJoinPreview, context) }
