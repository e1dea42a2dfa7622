/*
 * Pairs folder visibility with the selected folder filter as one immutable value.
 */
package com.melrarix.app.feature.chats

internal data class ChatsFoldersUiSnapshot(
    val visible: Boolean,
    val selectedFolder: ChatsFolderFilter
)
