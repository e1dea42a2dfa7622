/*
 * Hands a group-by-username lookup to ChatsTabScreenContent.resolveGroupByUsername, passing the
 * container, context and every MutableState holder through by name without reading or changing any
 * of them.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.feature.chats.ChatsTabScreenContent.resolveGroupByUsername
import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.PublicGroupDto

/**
 * Must be called from a coroutine. The callee gets the same state holders, so its writes to the
 * resolving flag, invite code, group, approval flag and sheet flags reach the UI directly.
 */
private suspend fun resolveGroupByUsernameFromInput(
    container: AppContainer,
    isResolvingGroupByUsername: MutableState<Boolean>,
    groupByUsernameInput: MutableState<String>,
    context: Context,
    groupJoinInviteCode: MutableState<String>,
    groupJoinGroup: MutableState<PublicGroupDto?>,
    groupJoinPendingApproval: MutableState<Boolean>,
    showJoinGroupByUsernameSheet: MutableState<Boolean>,
    showGroupJoinPreview: MutableState<Boolean>,
) = resolveGroupByUsername(
    container = container,
    isResolvingGroupByUsername = isResolvingGroupByUsername,
    groupByUsernameInput = groupByUsernameInput,
    context = context,
    groupJoinInviteCode = groupJoinInviteCode,
    groupJoinGroup = groupJoinGroup,
    groupJoinPendingApproval = groupJoinPendingApproval,
    showJoinGroupByUsernameSheet = showJoinGroupByUsernameSheet,
    showGroupJoinPreview = showGroupJoinPreview,
)
