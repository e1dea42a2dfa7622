/*
 * Hides the soft keyboard each time the observed flow emits true. It delegates to
 * dismissImeIfVisible with the IME padding captured at construction, the focus manager, the
 * optional keyboard controller and the state that holds the last dismissal time.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import kotlinx.coroutines.flow.FlowCollector

internal class ChatImeDismissCollector(
    private val imeBottomPadding: Float,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val lastImeDismissAtMsState: MutableLongState,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False emissions do nothing, so a flag turning off never reopens the keyboard.
        if (value) {
            dismissImeIfVisible(
                imeBottomPadding = imeBottomPadding,
                focusManager = focusManager,
                keyboardController = keyboardController,
                lastImeDismissAtMs = lastImeDismissAtMsState,
            )
        }
    }
}
