/*
 * Marks a video note as viewed by assigning a new set that includes the key, so state readers see
 * the change. Adding a key that is already present leaves the set unchanged.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState

internal class VideoNoteViewTracker(
    private val viewedVideoNoteKeys: MutableState<Set<String>>
) : (String) -> Unit {
    override fun invoke(key: String) {
        val state = viewedVideoNoteKeys
        state.value = state.value + key
    }
}
