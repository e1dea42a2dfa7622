/*
 * Maps an invalidation kind to a background reload: login and phone request changes trigger a
 * non-user refresh, and group invites resync group requests with forceErrorIntoUi off.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.network.SocketRequestInvalidationKind

internal class InvalidationHandler(private val viewModel: ChatsViewModel) {
    suspend operator fun invoke(kind: SocketRequestInvalidationKind) {
        when (kind) {
            SocketRequestInvalidationKind.LOGIN_REQUESTS,
            SocketRequestInvalidationKind.PHONE_REQUESTS,
            -> viewModel.refresh(userInitiated = false)

            SocketRequestInvalidationKind.GROUP_INVITES -> viewModel.syncGroupRequests(forceErrorIntoUi = false)
        }
    }
    }
