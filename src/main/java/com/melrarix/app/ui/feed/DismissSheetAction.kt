/*
 * Wraps the sheet-dismiss call as a () -> Unit, so that invoking it hands the scope, sheet state
 * and onDismiss to dismissSheet.
 */
package com.melrarix.app.ui.feed

import androidx.compose.material3.SheetState
import kotlinx.coroutines.CoroutineScope

internal class DismissSheetAction(
    private val scope: CoroutineScope,
    private val sheetState: SheetState,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        dismissSheet(scope, sheetState, onDismiss)
    }
}
