/*
 * Writes the height fixed at construction into the viewport height state each time update is
 * called.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableIntState

internal class ChatViewportHeightUpdater(
    private val newHeight: Int,
    private val chatViewportHeightPxState: MutableIntState,
) {
    fun update() {
        chatViewportHeightPxState.intValue = newHeight
    }
}
