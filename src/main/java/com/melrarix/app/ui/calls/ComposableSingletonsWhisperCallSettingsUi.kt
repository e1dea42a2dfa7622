/*
 * Holds one shared no-op composable lambda for content slots that show nothing.
 */
package com.melrarix.app.ui.calls

import androidx.compose.runtime.Composable

@Suppress("UNUSED", "UnusedReceiverParameter")
internal object ComposableSingletonsWhisperCallSettingsUi {
    @JvmField
    val emptyContent: @Composable () -> Unit = {  }
}
