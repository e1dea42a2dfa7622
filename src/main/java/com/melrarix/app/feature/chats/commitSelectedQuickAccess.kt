package com.melrarix.app.feature.chats

import android.net.Uri
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Hands the picked gallery items to the composer, clears the pick and closes the sheet. */
internal fun commitSelectedQuickAccess(
    selectedGalleryUris: MutableState<Set<String>>,
    onAttachUris: (List<Uri>, Boolean) -> Unit,
    replaceExisting: Boolean,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    sheetState: SheetState,
) {
    val uris = selectedGalleryUris.value.map(Uri::parse)
    if (uris.isEmpty()) return
    onAttachUris(uris, replaceExisting)
    selectedGalleryUris.value = emptySet()
    scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() }
}
