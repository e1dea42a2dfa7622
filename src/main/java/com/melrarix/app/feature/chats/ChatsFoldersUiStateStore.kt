/*
 * Keeps per-user folder snapshots in memory; save overwrites by user id.
 */
package com.melrarix.app.feature.chats

internal object ChatsFoldersUiStateStore {
    private val snapshots = mutableMapOf<Int, ChatsFoldersUiSnapshot>()

    fun restore(userId: Int): ChatsFoldersUiSnapshot {
        // A user never saved gets folders hidden with All selected.
        return snapshots[userId] ?: ChatsFoldersUiSnapshot(
            visible = false,
            selectedFolder = ChatsFolderFilter.All
        )
    }

    fun save(userId: Int, snapshot: ChatsFoldersUiSnapshot) {
        snapshots[userId] = snapshot
    }
}
