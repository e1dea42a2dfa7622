/*
 * Click handler that records the group's id in a shared int state, marking it pending promotion.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableIntState
import com.melrarix.app.core.model.GroupDto

internal class NicknamePromoteAction(
    private val request: GroupDto,
    private val state: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        state.intValue = request.id
    }
}
