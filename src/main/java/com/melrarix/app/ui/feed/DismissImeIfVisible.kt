package com.melrarix.app.ui.feed

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Hides the keyboard and drops focus from the comment field when the keyboard takes space
 * (imeBottomPadding above zero); the time of the dismissal is kept in lastImeDismissAtMs.
 */
internal fun dismissImeIfVisible(
    imeBottomPadding: Float,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    lastImeDismissAtMs: MutableLongState,
) {
    if (imeBottomPadding <= 0f) return
    focusManager.clearFocus()
    keyboardController?.hide()
    lastImeDismissAtMs.longValue = SystemClock.uptimeMillis()
}
