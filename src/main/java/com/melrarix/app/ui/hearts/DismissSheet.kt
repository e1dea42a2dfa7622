package com.melrarix.app.ui.hearts

import androidx.compose.material3.SheetState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Slides the sheet away, tells the owner to stop showing it, then runs afterHide (a notice). */
internal fun dismissSheet(scope: CoroutineScope, onDismiss: () -> Unit, sheetState: SheetState, afterHide: () -> Unit) {
    scope.launch { sheetState.hide() }.invokeOnCompletion {
        onDismiss()
        afterHide()
    }
}
