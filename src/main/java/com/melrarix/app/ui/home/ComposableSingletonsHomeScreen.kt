package com.melrarix.app.ui.home

import androidx.compose.runtime.Composable

/** Holds a shared, empty composable lambda used by the home screen. */
internal object ComposableSingletonsHomeScreen {
    /**
     * Created once with the object, so every caller gets the same do-nothing instance.
     */
    val emptyContent: @Composable () -> Unit = {}
}
