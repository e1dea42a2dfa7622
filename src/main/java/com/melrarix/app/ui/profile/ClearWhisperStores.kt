/*
 * Empties the whisper room, message and verification stores in turn, suspending on each clear.
 */
package com.melrarix.app.ui.profile

import com.melrarix.app.core.AppContainer

internal suspend fun clearWhisperStores(container: AppContainer) {
    container.whisperRoomStore.clearAll()
    container.whisperMessageStore.clearAll()
    container.whisperVerificationStore.clearAll()
}
