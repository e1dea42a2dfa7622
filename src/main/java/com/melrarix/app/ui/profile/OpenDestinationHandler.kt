/*
 * Turns the two shared navigation states into a plain destination callback; each call passes both
 * states and the destination to openDestination.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState

internal class OpenDestinationHandler(
    private val navigatingForward: MutableState<Boolean>,
    private val navigationStack: MutableState<List<String>>,
) : (ProfileSettingsDestination) -> Unit {
    override fun invoke(destination: ProfileSettingsDestination) {
        openDestination(navigatingForward, navigationStack, destination)
    }
}
