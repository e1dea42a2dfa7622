/*
 * Holds the 21 handler functions for chat, anonymous room, request, invite and connection events
 * in one immutable value, so a caller passes a single object. It only stores the handlers, and the
 * declining callbacks get an Int while the accepting ones get the whole request object.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.GroupInviteRequestDto
import com.melrarix.app.core.model.PhoneContactRequestDto
import com.melrarix.app.core.whisper.WhisperRoomSummary

/**
 * Being a data class, two instances are equal only when all 21 function properties are equal,
 * which for lambdas means the same instance. copy() can replace one handler and keep the others.
 */
internal data class ChatsTabCallbacks(
    val onRefresh: () -> Unit,
    val onOpenChat: (GroupDto) -> Unit,
    val onOpenAnonRoom: (WhisperRoomSummary) -> Unit,
    val onRefreshCodeRequests: () -> Unit,
    val onRefreshNicknameRequests: () -> Unit,
    val onRefreshGroupRequests: () -> Unit,
    val onAcceptCodeRequest: (PhoneContactRequestDto) -> Unit,
    val onDeclineCodeRequest: (Int) -> Unit,
    val onPromoteNicknameRequestToMain: (GroupDto) -> Unit,
    val onAcceptGroupRequest: (GroupInviteRequestDto) -> Unit,
    val onDeclineGroupRequest: (Int) -> Unit,
    val onCreateWhisperRemote: (GroupDto) -> Unit,
    val onTogglePinned: (GroupDto) -> Unit,
    val onToggleMuted: (GroupDto) -> Unit,
    val onRemoveChat: (GroupDto, String) -> Unit,
    val onToggleWhisperPinned: (WhisperRoomSummary) -> Unit,
    val onRemoveWhisperRoom: (WhisperRoomSummary) -> Unit,
    val onInviteCodeHandled: (String) -> Unit,
    val onContactInviteCodeHandled: (String) -> Unit,
    val onConnectionSettingsSaved: () -> Unit,
    val onFullScreenRouteChanged: (Boolean) -> Unit,
)
