/*
 * Draws one row of a lazy list of invite links. Each call takes the link at the given index from
 * items and builds copy, edit and revoke callbacks over the captured screen state. It then passes
 * the link and those callbacks to InviteLinkCard. The three callbacks are kept in composer slots
 * and rebuilt only when something they capture changes, so recomposition reuses the same
 * instances.
 */
package com.melrarix.app.feature.chats

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.InviteLinkDto
import kotlinx.coroutines.CoroutineScope

private class InviteLinkItem(
    private val items: List<InviteLinkDto>,
    private val onShowNotice: (String) -> Unit,
    private val context: Context,
    private val editorState: MutableState<InviteLinkEditorState?>,
    private val coroutineScope: CoroutineScope,
    private val isSaving: MutableState<Boolean>,
    private val container: AppContainer,
    private val group: GroupDto,
    private val links: MutableState<List<InviteLinkDto>>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Bits 1-2 of changed describe the scope. When they are 0 the composer is asked, giving 4
        // if the scope changed and 2 if not.
        var dirty = if ((changed and 0b0110) == 0) {
            (if (composer.changed(scope)) 4 else 2) or changed
        } else {
            changed
        }
        // Bits 4-5 do the same for index, giving 32 if it changed and 16 if not.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Neither the scope nor the index changed: keep the previous composition.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            // For example, changed 0x80 with the same scope and index gives 0x82 and then 0x92,
            // which is 146 after masking, so the whole group is skipped.
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
        }
        // Throws IndexOutOfBoundsException if index lies outside items.
        val link = items[index]
        // Must be matched by endReplaceGroup below. The early return above happens before this
        // call, so it leaves no group open.
        composer.startReplaceGroup(193191303)
        sourceInformation(
            composer,
            "C*230@9355L18,231@9408L18,232@9463L16,228@9269L285:InviteLinksManagementScreen.kt#etadb1"
        )

        sourceInformationMarkerStart(composer, -1517786191, "CC(remember):InviteLinksManagementScreen.kt#9igjgp")
        // The copy callback is rebuilt when the notice callback, the context or the link changes,
        // or when its slot is still empty on first composition.
        val copyChanged = composer.changed(onShowNotice) or composer.changedInstance(context) or
            composer.changed(link)
        var onCopy = composer.rememberedValue()
        if (copyChanged || onCopy === Composer.Empty) {
            onCopy = CopyLinkAction(link, onShowNotice, context)
            composer.updateRememberedValue(onCopy)
        }
        sourceInformationMarkerEnd(composer)

        // Remembered slots are read by position, so the copy, edit and revoke blocks must stay in
        // this order to get back their own values.
        sourceInformationMarkerStart(composer, -1517784495, "CC(remember):InviteLinksManagementScreen.kt#9igjgp")
        val editChanged = composer.changed(editorState) or composer.changed(link)
        var onEdit = composer.rememberedValue()
        if (editChanged || onEdit === Composer.Empty) {
            onEdit = OpenEditAction(link, editorState)
            composer.updateRememberedValue(onEdit)
        }
        sourceInformationMarkerEnd(composer)

        sourceInformationMarkerStart(composer, -1517782737, "CC(remember):InviteLinksManagementScreen.kt#9igjgp")
        // A change to any captured value, such as a new links state object, yields a fresh
        // RevokeAction.
        val revokeChanged = composer.changedInstance(coroutineScope) or composer.changed(isSaving) or
            composer.changedInstance(container) or composer.changed(group) or
            composer.changed(links) or composer.changed(onShowNotice) or
            composer.changed(link)
        var onRevoke = composer.rememberedValue()
        if (revokeChanged || onRevoke === Composer.Empty) {
            onRevoke = RevokeAction(
                link,
                coroutineScope,
                isSaving,
                container,
                group,
                links,
                onShowNotice,
            )
            composer.updateRememberedValue(onRevoke)
        }
        sourceInformationMarkerEnd(composer)

        InviteLinkCard(
            link,
            onCopy as () -> Unit,
            onEdit as () -> Unit,
            onRevoke as () -> Unit,
            !isSaving.value,
            composer,
            0
        )
        composer.endReplaceGroup()
        // Closes the trace only when tracing is on, matching the start above.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
