/*
 * Process-wide chat logging switch; @Volatile makes writes visible across threads without locking.
 */
package com.melrarix.app.core.settings

object ChatDebugSettings {
    @Volatile
    private var chatLogsEnabled: Boolean = false

    fun setChatLogsEnabled(value: Boolean) {
        chatLogsEnabled = value
    }

    fun areChatLogsEnabled(): Boolean = chatLogsEnabled
}
