/*
 * Names two display modes for the chats folders header, private to this file.
 */
package com.melrarix.app.feature.chats

private enum class ChatsFoldersHeaderMode {
    RevealOnPull,
    PinnedToHeader,
}
