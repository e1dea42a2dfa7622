package com.melrarix.app.feature.chats

import kotlinx.coroutines.flow.update

// Mirrors the realtime socket's connection flag into the UI state.
internal suspend fun ChannelCommentsViewModel.observeRealtimeReadState(connected: Boolean) {
            // Only isRealtimeConnected changes; every other state field is kept.
            _uiState.update { state ->
                state.copy(isRealtimeConnected = connected)
            }
        }
