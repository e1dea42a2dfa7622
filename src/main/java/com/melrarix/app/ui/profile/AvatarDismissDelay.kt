/*
 * Waits a fixed 140 milliseconds, then invokes the dismiss callback.
 */
package com.melrarix.app.ui.profile

import kotlinx.coroutines.delay

internal suspend fun avatarDismissDelay(onDismiss: () -> Unit) {
    delay(140)
    onDismiss()
}
