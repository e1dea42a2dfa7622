package com.melrarix.app.feature.chats

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Hides the keyboard when it is open (the IME inset is above zero) and notes when, so a tap that
 * only closed the keyboard can be told apart from one meant for the list.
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
