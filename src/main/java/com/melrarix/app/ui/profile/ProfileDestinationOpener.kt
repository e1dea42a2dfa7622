/*
 * Function-object form of openDestination that holds both navigation states, so callers supply
 * only the destination.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState

/**
 * 指定された設定画面の遷移先を開く。
 */
internal class ProfileDestinationOpener(
    private val navigatingForward: MutableState<Boolean>,
    private val navigationStack: MutableState<List<String>>,
) : (ProfileSettingsDestination) -> Unit {
    /**
     * Passes the held MutableState references themselves, so any change openDestination makes is
     * seen by every holder of that state.
     */
    override fun invoke(destination: ProfileSettingsDestination) =
        openDestination(navigatingForward, navigationStack, destination)
}
