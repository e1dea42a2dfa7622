/*
 * Draws one row of the nickname list, called once per index, and uses the same skip check as the
 * other request rows. It caches an open-chat handler, and a promote handler only when
 * isTrustedByLogin accepts the group, then passes both to NicknameRequestRow. Promotion only
 * writes the group id into pendingPromoteGroupId. The two branches open differently keyed replace
 * groups, so when a group's trust changes between compositions the composer replaces that region
 * instead of misreading a slot that exists in only one branch.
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
import com.melrarix.app.core.model.GroupDto

class NicknameRequestsItemContent(
    private val items: List<GroupDto>,
    private val onOpenChat: (GroupDto) -> Unit,
    private val pendingPromoteGroupId: MutableIntState,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Mask 6 holds the scope's state from the caller; when it is zero the composer decides,
        // with 4 for changed and 2 for same.
        if ((changed and 6) == 0) {
            dirty = dirty or
                if (composer.changed(scope)) 4 else 2
        }
        // Index uses mask 48 the same way, with 32 for changed and 16 for same.
        if ((changed and 48) == 0) {
            dirty = dirty or
                if (composer.changed(index)) 32 else 16
        }
        // Skip the row when neither the scope nor the index changed.
        if ((dirty and 147) == 146 && composer.skipping) {
            // This needs the bit worth 128 from the caller and bit 1 clear; for example, 128|2|16
            // = 146 passes the test.
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // An index outside items throws here.
        val group = items[index]
        composer.startReplaceGroup(
            @Suppress("ktlint:standard:chain-method-continuation")
            1215945780
        )
        sourceInformation(composer, "C*330@14116L23,328@14020L371:PhoneRequestsScreen.kt#etadb1")
        sourceInformationMarkerStart(composer, 1840342099, "CC(remember):PhoneRequestsScreen.kt#9igjgp")
        // Rebuilt when the callback or the group differs, so the row never opens a chat for an
        // earlier group.
        val onOpen = composer.cache(invalid = composer.changed(onOpenChat) or composer.changed(group)) {
            NicknameOpenChatAction(
                onOpenChat = onOpenChat,
                request = group,
            )
        }
        sourceInformationMarkerEnd(composer)
        // Only groups trusted by login can be promoted.
        var onPromoteOrNull: (() -> Unit)? = null
        if (isTrustedByLogin(group)) {
            // The cache slot exists only inside this keyed group, so its position cannot clash
            // with the else branch.
            composer.startReplaceGroup(1216123688)
            sourceInformation(composer, "332@14238L38")
            sourceInformationMarkerStart(composer, 1840346018, "CC(remember):PhoneRequestsScreen.kt#9igjgp")
            // Keyed only on the group; the state object is held directly, so each click writes its
            // current value.
            val onPromote = composer.cache(composer.changed(group)) {
                NicknamePromoteAction(
                    request = group,
                    state = pendingPromoteGroupId,
                )
            }
            onPromoteOrNull = onPromote
            sourceInformationMarkerEnd(composer)
            composer.endReplaceGroup()
        } else {
            // An empty group with its own key keeps the structure balanced when the row has no
            // promote slot.
            composer.startReplaceGroup(1216221834)
            composer.endReplaceGroup()
        }
        NicknameRequestRow(
            group,
            onOpen,
            onPromoteOrNull,
            composer,
            0,
        )
        // Closes the outer replace group; each start needs exactly one end.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
