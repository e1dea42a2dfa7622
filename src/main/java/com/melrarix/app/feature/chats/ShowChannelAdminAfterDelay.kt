/*
 * Waits 220 milliseconds, then sets the passed state flag to true.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun showChannelAdminAfterDelay(showChannelAdmin: MutableState<Boolean>) {
    // Cancelling the coroutine during this wait leaves the flag unchanged.
    delay(220)
    showChannelAdmin.value = true
}
