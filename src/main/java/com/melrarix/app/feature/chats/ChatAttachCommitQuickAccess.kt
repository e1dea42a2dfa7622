/*
 * Wraps the quick-access commit as a no-argument callback: each invoke hands the captured
 * selection state, attach callback, replace flag, coroutine scope, dismiss callback and sheet
 * state to commitSelectedQuickAccess unchanged.
 */
package com.melrarix.app.feature.chats

import android.net.Uri
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ChatAttachCommitQuickAccess(
    private val selectedGalleryUris: MutableState<Set<String>>,
    private val onAttachUris: (List<Uri>, Boolean) -> Unit,
    private val replaceExisting: Boolean,
    private val scope: CoroutineScope,
    private val onDismiss: () -> Unit,
    private val sheetState: SheetState,
) : () -> Unit {
    override fun invoke() {
        // The selection goes over as the MutableState holder, not a copy of its value, so the
        // commit reads the selection current at call time, while replaceExisting stays fixed at
        // construction.
        commitSelectedQuickAccess(
            selectedGalleryUris = selectedGalleryUris,
            onAttachUris = onAttachUris,
            replaceExisting = replaceExisting,
            scope = scope,
            onDismiss = onDismiss,
            sheetState = sheetState,
        )
    }
}
