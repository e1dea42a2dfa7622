package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.UpdateDmTrustStateRequest
import com.melrarix.app.core.network.ApiErrorParser
import kotlinx.coroutines.flow.update

// The new state is applied locally before the request is sent; the chat list is refreshed either way.
internal suspend fun ChatsViewModel.runUpdateDmTrustState(state: String, groupId: Int, onSuccess: (() -> Unit)?) {
    // Only a recognized state is recorded as a pending override; the raw value is still applied
    // locally.
    runCatching {
        val intendedState = normalizedDmTrustState(state)
        if (intendedState != null) {
            pendingDmTrustOverrides[groupId] = intendedState
        }
        applyDmTrustStateLocally(groupId, state)
        // onSuccess runs before the request is sent, so it fires even if the request later fails.
        onSuccess?.invoke()
        api.updateDmTrustState(groupId, UpdateDmTrustStateRequest(state))
        refresh(false)
    }.onFailure { error ->
        refresh(false)
        _uiState.update { it.copy(errorMessage = ApiErrorParser.toMessage(error)) }
    }
}
