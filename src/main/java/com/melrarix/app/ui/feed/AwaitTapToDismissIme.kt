/*
 * Waits for one press and its release within a single gesture, then passes the keyboard padding,
 * focus manager, controller and last-dismiss timestamp to dismissImeIfVisible; a gesture that ends
 * without a plain release calls nothing.
 */
package com.melrarix.app.ui.feed

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.melrarix.app.feature.chats.dismissImeIfVisible

internal suspend fun AwaitPointerEventScope.awaitTapToDismissIme(
    imeBottomPadding: Float,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    lastImeDismissAtMs: MutableLongState,
) {
    // With requireUnconsumed = false, a press that a child has already consumed still counts, so
    // taps on clickable content can also reach the dismissal.
    awaitFirstDown(requireUnconsumed = false)
    val up = waitForUpOrCancellation()
    // A null result means the press was cancelled or consumed instead of released, so no dismissal
    // runs.
    if (up == null) return
    dismissImeIfVisible(imeBottomPadding, focusManager, keyboardController, lastImeDismissAtMs)
}
