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
    val request = items[index]
    // Keyed on request, so the row gets the same lambda across recompositions until the request
    // changes.
    val onAccept =
        remember(request) {
            {
                // Skips the write when this id is already pending, so repeated taps leave the
                // state untouched.
                if (pendingAcceptRequestId.intValue != request.id) {
                    pendingAcceptRequestId.intValue = request.id
                }
            }
        }
    val onDeclineClick = remember(onDecline, request) { { onDecline(request) } }
    PhoneRequestRow(
        request = request,
        onAccept = onAccept,
        onDecline = onDeclineClick,
    )
}
