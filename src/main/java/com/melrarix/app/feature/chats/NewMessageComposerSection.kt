/*
 * A titled group of composer actions, kept in list order.
 */
package com.melrarix.app.feature.chats

internal data class NewMessageComposerSection(
    val title: String,
    val actions: List<NewMessageComposerAction>,
)
