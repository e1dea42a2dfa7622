package com.melrarix.app.ui.calls

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Hides the verification sheet with its animation first, then drops it from composition. */
internal fun dismissVerificationSheet(
    sheetScope: CoroutineScope,
    verificationSheetState: SheetState,
    showVerificationSheet: MutableState<Boolean>,
) {
    sheetScope.launch {
        verificationSheetState.hide()
        showVerificationSheet.value = false
    }
}
