/*
 * Turns a local seed and a peer seed into a whisper exchange room, picks zero-store or buffered
 * mode from both sides' choices, and provisions the room. On success it closes the exchange and
 * clears the pending peer seed, mode and pair code. The processing flag is raised only around the
 * provisioning call.
 */
package com.melrarix.app.ui.findme

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer

internal suspend fun createWhisperExchangeChat(
    localSeed: String,
    peerSeed: String,
    container: AppContainer,
    noticeMessage: MutableState<String?>,
    selectedWhisperMode: MutableState<WhisperCreateMode>,
    whisperPendingPeerMode: MutableState<WhisperCreateMode?>,
    isProcessingProtectedChat: MutableState<Boolean>,
    whisperExchangeOpen: MutableState<Boolean>,
    whisperPendingPeerSeed: MutableState<String?>,
    whisperPendingPairCode: MutableState<String?>,
) {
    val room = deriveWhisperExchangeRoom(localSeed, peerSeed)
    // When no room can be derived, the failure notice is set and the function returns before the
    // processing flag is raised.
    if (room == null) {
        noticeMessage.value = FindMeL10n.choose("Не удалось создать чат", "Failed to create chat")
        return
    }
    // Zero-store is used if either side asked for it.
    val mode = if (selectedWhisperMode.value == WhisperCreateMode.ZERO_STORE || whisperPendingPeerMode.value == WhisperCreateMode.ZERO_STORE) {
        WhisperCreateMode.ZERO_STORE
    } else {
        WhisperCreateMode.BUFFERED
    }
    isProcessingProtectedChat.value = true
    try {
        provisionWhisperExchangeRoom(container, room.first, room.second, mode)
        // This clean-up runs only if provisioning returns normally. If it throws, the pending
        // state is kept and the error passes to the caller.
        whisperExchangeOpen.value = false
        whisperPendingPeerSeed.value = null
        whisperPendingPeerMode.value = null
        whisperPendingPairCode.value = null
        noticeMessage.value = FindMeL10n.e2eChatCreated()
    } finally {
        isProcessingProtectedChat.value = false
    }
}
