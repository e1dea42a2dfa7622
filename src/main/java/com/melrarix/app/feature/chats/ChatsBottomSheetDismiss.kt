/*
 * Bundles a coroutine scope, sheet state, dismiss callback and hide flag into a no-argument
 * function that passes all four to dismissSheet when called.
 */
package com.melrarix.app.feature.chats

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ChatsBottomSheetDismiss(
    private val scope: CoroutineScope,
    private val sheetState: SheetState,
    private val onDismiss: () -> Unit,
    private val allowProgrammaticHide: MutableState<Boolean>
) : () -> Unit {
  public override fun invoke() = dismissSheet(
      scope, sheetState,
      onDismiss, allowProgrammaticHide)
}
