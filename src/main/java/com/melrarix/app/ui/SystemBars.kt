/*
 * Colors the status bar of the window that hosts the current view and picks its icon appearance
 * from how dark the color is. A dialog's window is used when the view's parent provides one.
 * Otherwise the Activity window is used, found by walking the context chain. The update runs after
 * every successful composition.
 */
package com.melrarix.app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import com.melrarix.app.ui.style.melrarixIsDarkColor

// Walks the ContextWrapper chain until an Activity is found.
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

@Composable
fun MelrarixSystemStatusBar(color: Color) {
    val view = LocalView.current
    // Edit mode has no real window to change.
    if (view.isInEditMode) return

    // The closure is rebuilt only when color or view change.
    val update: () -> Unit = remember(color, view) {
        {
            val parent = view.parent
            val provider = parent as? DialogWindowProvider

            var window = provider?.window

            // If the view is not in a dialog, fall back to the Activity; with neither, nothing
            // changes.
            if (window == null) {
                val activity = view.context.findActivity()
                window = activity?.window
            }

            if (window != null) {
                window.statusBarColor = color.toArgb()
                val insetsController = WindowCompat.getInsetsController(window, view)
                // A light color sets this to true, asking for icons readable on a light bar.
                insetsController.isAppearanceLightStatusBars = !melrarixIsDarkColor(color)
            }
        }
    }

    SideEffect(update)
}
