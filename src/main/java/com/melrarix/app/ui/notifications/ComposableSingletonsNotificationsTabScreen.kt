/*
 * Keeps one composable lambda for RowScope button content that shows the text from
 * NotificationsL10n.ok() each time it composes, so every caller shares the same instance.
 */
package com.melrarix.app.ui.notifications

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsNotificationsTabScreen {
    internal val okButtonContent: @Composable RowScope.() -> Unit = {
        Text(NotificationsL10n.ok())
    }
}
