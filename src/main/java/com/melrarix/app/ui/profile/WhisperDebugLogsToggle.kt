/*
 * A function object that saves each toggle value as the chat debug logs setting in the settings
 * store.
 */
package com.melrarix.app.ui.profile

import com.melrarix.app.core.settings.AppSettingsStore

internal class WhisperDebugLogsToggle(
    private val receiver: AppSettingsStore
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        receiver.updateChatDebugLogsEnabled(value)
    }
}
