/*
 * Sets the shared expanded video-note key. Passing null clears it.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState

internal class VideoNoteExpandAction(
    private val expandedVideoNoteKey: MutableState<String?>
) : (String?) -> Unit {
    override fun invoke(key: String?) {
        expandedVideoNoteKey.value = key
    }
}
