package com.melrarix.app.feature.chats

import kotlinx.coroutines.flow.update

internal suspend fun ChatConversationViewModel.onRealtimeConnectionChanged(connected: Boolean) {
    _uiState.update { state ->
        state.copy(isRealtimeConnected = connected)
    }
    if (!connected) return
    // A reconnect after an earlier connection reloads what may have been missed meanwhile.
    if (hadRealtimeConnection && groupId > 0) {
        refresh()
        if (canObservePeerPresence()) {
            refreshPeerPresence()
        }
    }
    // Set only after the check, so the first connection skips the reload and only later reconnects
    // refresh.
    hadRealtimeConnection = true
}
