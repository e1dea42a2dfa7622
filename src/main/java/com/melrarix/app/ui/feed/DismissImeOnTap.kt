/*
 * Listens for taps on a pointer input scope. awaitEachGesture runs its block again after every
 * gesture ends, and each pass runs awaitTapToDismissIme. Every completed tap may therefore hide
 * the keyboard, while cancelled gestures are skipped and the listening continues.
 */
package com.melrarix.app.ui.feed

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController

/** По каждому завершённому тапу скрывает клавиатуру, если она видна. */
internal suspend fun PointerInputScope.dismissImeOnTap(
    imeBottomPadding: Float,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    lastImeDismissAtMs: MutableLongState,
) {
    awaitEachGesture {
        awaitTapToDismissIme(
            imeBottomPadding = imeBottomPadding,
            focusManager = focusManager,
            keyboardController = keyboardController,
            lastImeDismissAtMs = lastImeDismissAtMs,
        )
    }
}
