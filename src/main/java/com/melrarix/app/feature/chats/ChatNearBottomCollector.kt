/*
 * Copies each emitted Boolean into the wrapped mutable state, so that state always holds the
 * latest value from the flow.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

private class ChatNearBottomCollector(
    private val wasNearBottomBeforeAppendState: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        wasNearBottomBeforeAppendState.value = value
    }
}
