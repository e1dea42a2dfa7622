/*
 * Shows one phone contact request in a lazy list: it picks the request by index, builds remembered
 * accept and decline actions for it, and passes both to PhoneRequestRow. The accept action gets
 * the caller's pendingAcceptRequestId state holder itself, not its current value.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import com.melrarix.app.core.model.PhoneContactRequestDto

@Composable
internal fun LazyItemScope.PhoneRequestItemContent(
    index: Int,
    items: List<PhoneContactRequestDto>,
    pendingAcceptRequestId: MutableIntState,
    onDecline: (PhoneContactRequestDto) -> Unit,
) {
    // index must lie within items, or this lookup throws.
    val request = items[index]
    // Keyed on request, so the row gets the same actions across recompositions until it changes.
    val onAccept = remember(request) { PhoneAcceptAction(request, pendingAcceptRequestId) }
    // Also keyed on onDecline, so a new callback from the caller rebuilds the action; the wrapper
    // binds this request to it.
    val onDeclineClick = remember(onDecline, request) { PhoneDeclineAction({ onDecline(request) }, request) }
    PhoneRequestRow(
        request = request,
        onAccept = onAccept,
        onDecline = onDeclineClick,
    )
}
