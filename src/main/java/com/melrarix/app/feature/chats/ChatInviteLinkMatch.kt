/*
 * Private pair of a raw link string and its token.
 */
package com.melrarix.app.feature.chats

private data class ChatInviteLinkMatch(
    val rawLink: String,
    val token: String
)
