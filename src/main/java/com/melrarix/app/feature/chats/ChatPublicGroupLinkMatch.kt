/*
 * Pairs a public group link's raw text with its extracted identifier.
 */
package com.melrarix.app.feature.chats

private data class ChatPublicGroupLinkMatch(
    val rawLink: String,
    val identifier: String
)
