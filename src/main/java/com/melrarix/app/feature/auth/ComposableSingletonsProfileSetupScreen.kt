/*
 * Keeps one reusable composable label lambda, created once as an object field, that draws a Text
 * in the theme's onSurfaceVariant color.
 */
package com.melrarix.app.feature.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsProfileSetupScreen {

    @JvmField
    internal val logoutLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = "Выйти", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

}
