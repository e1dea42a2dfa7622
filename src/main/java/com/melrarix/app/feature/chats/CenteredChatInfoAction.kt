/*
 * Pairs display text with a no-argument callback named onClick.
 */
package com.melrarix.app.feature.chats

data class CenteredChatInfoAction(
    val text: String,
    val onClick: () -> Unit
)
