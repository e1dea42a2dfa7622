/*
 * A Detach or Delete choice, each holding its lowercase apiValue string.
 */
package com.melrarix.app.feature.chats

internal enum class ChannelDeleteDiscussionAction(val apiValue: String) {
    Detach("detach"),
    Delete("delete")
}
