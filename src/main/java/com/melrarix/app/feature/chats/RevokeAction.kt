/*
 * Holds everything a revoke needs for one link, including the scope, the saving flag, the
 * container, the group and the list state. When called with no arguments, it forwards all of this
 * to revoke.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.InviteLinkDto
import kotlinx.coroutines.CoroutineScope

private class RevokeAction(
    private val link: InviteLinkDto,
    private val coroutineScope: CoroutineScope,
    private val isSaving: MutableState<Boolean>,
    private val container: AppContainer,
    private val group: GroupDto,
    private val links: MutableState<List<InviteLinkDto>>,
    private val onShowNotice: (String) -> Unit,
) : () -> Unit {

    override fun invoke() {
        // Arguments are passed by position with the link last, so this order must follow revoke's
        // parameters.
        revoke(coroutineScope, isSaving, container, group, links, onShowNotice, link)
    }
}
