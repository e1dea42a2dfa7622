/*
 * Starts an outgoing voice call for a chat once it resolves to a direct chat allowed for calls;
 * otherwise it only posts a localized notice and returns.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.calls.KSMPCallKind
import com.melrarix.app.core.calls.StreamVoiceCallStartMode
import com.melrarix.app.core.model.GroupDto

internal suspend fun voiceCallStartAction(
    container: AppContainer,
    activeChat: GroupDto,
    route: CallRouteMode,
    localNoticeMessage: MutableState<String?>,
) {
    val directChat = resolveDirectChatForCalls(container, activeChat)
    // A chat that resolves to no direct chat and one where calls are not allowed get the same
    // notice.
    if (directChat == null || !callsAllowedForChat(directChat)) {
        localNoticeMessage.value = ChatsL10n.choose(
            "Звонки доступны только для доверенных чатов из основного списка.",
            "Calls are available only for trusted chats from the main list."
        )
        return
    }
    // The TorBeta route forces the call over Tor, and every other route leaves the transport to
    // automatic mode.
    container.ksmpCallCoordinator.startOutgoing(
        directChat,
        KSMPCallKind.VOICE,
        if (route == CallRouteMode.TorBeta) StreamVoiceCallStartMode.FORCE_TOR
        else StreamVoiceCallStartMode.AUTOMATIC
    )
}
