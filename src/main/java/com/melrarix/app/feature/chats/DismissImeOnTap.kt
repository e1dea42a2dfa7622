/*
 * Runs one tap-detection pass inside a pointer input block: it waits for a press, then for its
 * release, and only a completed release passes the keyboard handles and the shared last-dismiss
 * timestamp to dismissImeIfVisible.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.platform.SoftwareKeyboardController

// Dismisses the keyboard once a tap is completed rather than cancelled.
internal suspend fun AwaitPointerEventScope.dismissImeOnTap(
    imeBottomPadding: Float,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    lastImeDismissAtMs: MutableLongState
) {
    // requireUnconsumed = false lets the tap begin even when another handler has already consumed
    // the down event.
    awaitFirstDown(requireUnconsumed = false)
    val upEvent = waitForUpOrCancellation()
    // A null result means the gesture was cancelled, so the keyboard stays up.
    if (upEvent != null) {
        dismissImeIfVisible(
            imeBottomPadding = imeBottomPadding,
            focusManager = focusManager,
            keyboardController = keyboardController,
            lastImeDismissAtMs = lastImeDismissAtMs
        )
    }
}
