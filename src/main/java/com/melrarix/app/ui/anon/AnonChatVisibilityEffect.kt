/*
 * Marks the anonymous chat as not visible on the view model when the effect is disposed.
 */
package com.melrarix.app.ui.anon

import androidx.compose.runtime.DisposableEffectResult

internal class AnonChatVisibilityEffect(private val viewModel: AnonConversationViewModel) :
    DisposableEffectResult {
    override fun dispose() { viewModel.setChatVisible(false) }
}
