/*
 * Click handler that passes the invite request's id straight to the decline callback, with no
 * pending state.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.GroupInviteRequestDto

internal class GroupInviteDeclineAction(
    private val onDecline: (Int) -> Unit,
    private val request: GroupInviteRequestDto,
) : () -> Unit {
    override fun invoke() {
        onDecline(request.id)
    }
}
