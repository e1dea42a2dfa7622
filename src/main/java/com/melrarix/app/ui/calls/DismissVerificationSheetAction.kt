/*
 * Packages verification-sheet dismissal as a plain () -> Unit value, so it can be passed wherever
 * a no-argument callback is expected.
 */
package com.melrarix.app.ui.calls

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DismissVerificationSheetAction(
    private val sheetScope: CoroutineScope,
    private val verificationSheetState: SheetState,
    private val showVerificationSheet: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Every call forwards the same three captured objects to dismissVerificationSheet.
     */
    override fun invoke() { dismissVerificationSheet(sheetScope, verificationSheetState, showVerificationSheet) }
}
