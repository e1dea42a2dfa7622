package com.melrarix.app.ui.feed

import androidx.compose.material3.SheetState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Slides the sheet away, then tells the owner to stop showing it. */
internal fun dismissSheet(scope: CoroutineScope, sheetState: SheetState, onDismiss: () -> Unit) {
    scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() }
}
