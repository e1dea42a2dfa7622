/*
 * Wraps content in MaterialTheme with the Melrarix colors, shapes and typography, picking light or
 * dark by a flag that defaults to the system setting. The same flag is published through
 * LocalMelrarixDarkTheme for melrarixIsDarkTheme and drives the status bar appearance.
 */
package com.melrarix.app.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Exposes whether the active composition is showing the dark Melrarix theme.
 */
val LocalMelrarixDarkTheme = staticCompositionLocalOf { false }

/** @see LocalMelrarixDarkTheme */
@Composable
fun melrarixIsDarkTheme(): Boolean = LocalMelrarixDarkTheme.current

@Composable
fun MelrarixTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) MelrarixDarkColorScheme else MelrarixLightColorScheme
    val view = LocalView.current

    // Previews in edit mode have no Activity window, so this step is skipped there; elsewhere the
    // cast of the view's context to Activity must succeed.
    if (!view.isInEditMode) {
        // Runs after each successful composition, setting light-status-bar appearance to the
        // inverse of darkTheme.
        SideEffect {
            (view.context as Activity).window.let { window ->
                WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
            }
        }
    }

    CompositionLocalProvider(LocalMelrarixDarkTheme provides darkTheme) {
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = MelrarixShapes,
            typography = MelrarixTypography,
            content = content
        )
    }
}
