/*
 * Draws one row of the group-invite list, called once per index. It first decides whether the row
 * can be skipped. Otherwise it takes the request at that index and builds the accept and decline
 * handlers through composer.cache, so they are reused while their inputs stay equal. Accept writes
 * to the shared pendingAcceptRequestId state, and decline calls onDecline directly. Groups must
 * open and close in pairs, and the cache calls must keep their order, because the composer matches
 * slots by position.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.melrarix.app.core.model.GroupInviteRequestDto

class GroupRequestsItemContent(
    private val items: List<GroupInviteRequestDto>,
    private val onDecline: (Int) -> Unit,
    private val pendingAcceptRequestId: MutableIntState,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits under mask 6 carry the scope's state from the caller; when they are zero the
        // composer decides, with 4 for changed and 2 for same.
        if ((changed and 6) == 0) {
            dirty = dirty or
                if (composer.changed(scope)) 4 else 2
        }
        // Index works the same way under mask 48, with 32 for changed and 16 for same.
        if ((changed and 48) == 0) {
            dirty = dirty or
                if (composer.changed(index)) 32 else 16
        }
        // Skip the row when neither the scope nor the index changed.
        if ((dirty and 147) == 146 && composer.skipping) {
            // The test also needs the caller to set the bit worth 128 and leave bit 1 clear. For
            // example, changed 128 with scope and index unchanged gives 128|2|16 = 146.
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // An index outside items throws here.
        val request = items[index]
        composer.startReplaceGroup(
            @Suppress("ktlint:standard:chain-method-continuation")
            -90846814
        )
        sourceInformation(composer, "C*469@19666L39,470@19743L25,467@19565L226:PhoneRequestsScreen.kt#etadb1")
        sourceInformationMarkerStart(composer, -557116826, "CC(remember):PhoneRequestsScreen.kt#9igjgp")
        // Rebuilt only when the request differs; the action keeps the state object, so each click
        // writes the live state.
        val onClick = composer.cache(invalid = composer.changed(request)) {
            GroupInviteAcceptAction(
                request = request,
                state = pendingAcceptRequestId,
            )
        }
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerStart(composer, -557114376, "CC(remember):PhoneRequestsScreen.kt#9igjgp")
        // Rebuilt when either the callback or the request differs, so a new onDecline is always
        // used.
        val onDeclineClick = composer.cache(composer.changed(onDecline) or composer.changed(request)) {
            GroupInviteDeclineAction(
                onDecline = onDecline,
                request = request,
            )
        }
        sourceInformationMarkerEnd(composer)
        GroupInviteRequestRow(
            request,
            onClick,
            onDeclineClick,
            composer,
            0,
        )
        // Closes the replace group opened above; unpaired groups corrupt the slot table.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
