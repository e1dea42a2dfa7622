/*
 * Hands a group join by username to ChatsTabScreenContent.resolveGroupByUsername, passing its nine
 * arguments in declared order and returning that call's result.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.feature.chats.ChatsTabScreenContent.resolveGroupByUsername
import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.PublicGroupDto

/**
 * The MutableState arguments are shared holders, not copies, so the callee and the composable that
 * owns them use the same state. Being suspend, it must run inside a coroutine.
 */
internal suspend fun groupByUsernameJoin(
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
    container,
    isResolvingGroupByUsername,
    groupByUsernameInput,
    context,
    groupJoinInviteCode,
    groupJoinGroup,
    groupJoinPendingApproval,
    showJoinGroupByUsernameSheet,
    showGroupJoinPreview,
)
