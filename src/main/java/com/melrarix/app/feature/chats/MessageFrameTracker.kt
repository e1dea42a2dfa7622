/*
 * Receives a message's measured bounds and keeps the shared key-to-Rect map in step. It stores the
 * frame while tracking is on and removes the entry when tracking is off. It also refreshes
 * actionMessageFrame when this message is the current action target.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import com.melrarix.app.core.model.ChatMessageDto

internal class MessageFrameTracker(
    private val shouldTrackFrame: Boolean,
    private val messageFrames: SnapshotStateMap<String, Rect>,
    private val messageKey: String,
    private val message: ChatMessageDto,
    private val actionMessage: MutableState<ChatMessageDto?>,
    private val actionMessageFrame: MutableState<Rect?>
) : (Rect) -> Unit {
    override fun invoke(frame: Rect) {
        if (shouldTrackFrame) {
            messageFrames[messageKey] = frame
            // Keep the action overlay anchored to the message it was opened for.
            if (actionMessage.value?.id == message.id) {
                actionMessageFrame.value = frame
            }
        } else {
            // Removing the entry, rather than just skipping the store, stops a stale frame from
            // staying in the map after tracking ends.
            messageFrames.remove(messageKey)
        }
    }
}
