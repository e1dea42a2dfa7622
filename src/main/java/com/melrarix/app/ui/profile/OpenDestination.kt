package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState

/**
 * Pushes a settings screen onto the host's stack (destination names, Root at the bottom) and marks
 * the move as forward so the host animates it that way.
 */
internal fun openDestination(
    navigatingForward: MutableState<Boolean>,
    navigationStack: MutableState<List<String>>,
    destination: ProfileSettingsDestination,
) {
    navigatingForward.value = true
    navigationStack.value = navigationStack.value + destination.name
}
