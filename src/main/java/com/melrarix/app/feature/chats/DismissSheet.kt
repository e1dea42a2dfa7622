package com.melrarix.app.feature.chats

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hides a sheet that refuses to be swiped away: the hide is let through for its duration, then
 * the owner stops showing the sheet.
 */
internal fun dismissSheet(
    scope: CoroutineScope,
    sheetState: SheetState,
    onDismiss: () -> Unit,
    allowProgrammaticHide: MutableState<Boolean>,
) {
    allowProgrammaticHide.value = true
    scope.launch { sheetState.hide() }.invokeOnCompletion {
        allowProgrammaticHide.value = false
        onDismiss()
    }
}
