/*
 * Lists the folder choices the chats list can be filtered by.
 */
package com.melrarix.app.feature.chats

internal enum class ChatsFolderFilter {
    All,
    Chats,
    Channels,
    Groups,
}
