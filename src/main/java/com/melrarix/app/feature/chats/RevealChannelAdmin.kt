/*
 * Shows the channel admin view after a 220 ms pause in the calling coroutine.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun revealChannelAdmin(showChannelAdmin: MutableState<Boolean>) {
    delay(220)
    showChannelAdmin.value = true
}
