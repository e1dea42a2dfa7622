/*
 * Click handler that records the invite request's id in a shared int state, marking it pending
 * rather than accepting it.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableIntState
import com.melrarix.app.core.model.GroupInviteRequestDto

internal class GroupInviteAcceptAction(
    private val request: GroupInviteRequestDto,
    private val state: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        state.intValue = request.id
    }
}
