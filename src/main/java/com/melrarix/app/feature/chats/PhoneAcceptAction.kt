/*
 * Click handler that records the phone contact request's id in a shared int state, marking it
 * pending acceptance.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableIntState
import com.melrarix.app.core.model.PhoneContactRequestDto

internal class PhoneAcceptAction(
    private val request: PhoneContactRequestDto,
    private val state: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        state.intValue = request.id
    }
}
