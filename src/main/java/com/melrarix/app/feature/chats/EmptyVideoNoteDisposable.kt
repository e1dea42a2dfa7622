/*
 * A DisposableEffectResult whose dispose does nothing, for effects needing no cleanup.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.DisposableEffectResult

internal class EmptyVideoNoteDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
