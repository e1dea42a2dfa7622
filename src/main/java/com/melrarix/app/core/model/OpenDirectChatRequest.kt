/*
 * Identifies the peer for a direct chat by id, publicId or username; all three are optional, so an
 * instance may carry none.
 */
package com.melrarix.app.core.model

data class OpenDirectChatRequest(
    val peerId: Int? = null,
    val peerPublicId: String? = null,
    val peerUsername: String? = null
)
