/*
 * Collects a Boolean flow. For each true value it calls dismissImeIfVisible with the stored
 * padding, focus manager, controller and timestamp, and it drops false values.
 */
package com.melrarix.app.ui.feed

import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.melrarix.app.feature.chats.dismissImeIfVisible
import kotlinx.coroutines.flow.FlowCollector

/** Скрывает клавиатуру, когда приходит `true`. */
internal class ImeDismissCollector(
    private val imeBottomPadding: Float,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val lastImeDismissAtMs: MutableLongState,
) : FlowCollector<Boolean> {
    /**
     * Each repeated true value makes its own call, because emit keeps no state between values.
     */
    override suspend fun emit(value: Boolean) {
        if (value) {
            dismissImeIfVisible(imeBottomPadding, focusManager, keyboardController, lastImeDismissAtMs)
        }
    }

}
