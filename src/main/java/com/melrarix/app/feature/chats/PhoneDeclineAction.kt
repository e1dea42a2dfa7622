/*
 * Click handler that passes the phone contact request's id straight to the decline callback.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.PhoneContactRequestDto

internal class PhoneDeclineAction(
    private val onDecline: (Int) -> Unit,
    private val request: PhoneContactRequestDto,
) : () -> Unit {
    override fun invoke() {
        onDecline(request.id)
    }
}
