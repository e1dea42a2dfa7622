/*
 * Suspend function that, when run, writes the top value given at construction into shared int
 * state; scope is unused.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope

private class ComposerTopInRootPxUpdater(
    private val newTop: Int,
    private val composerTopInRootPxDelegate: MutableIntState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        composerTopInRootPxDelegate.intValue = newTop
    }
}
