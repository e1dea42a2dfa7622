/*
 * Builds the viewer's dispose handler: once the effect leaves composition, it waits a frame and
 * then reports the source as not hidden.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun DisposableEffectScope.chatFullscreenMediaViewerDialogOnDispose(
    scope: CoroutineScope,
    onSourceHiddenChange: (Boolean) -> Unit,
): DisposableEffectResult =
    onDispose {
        // onDispose cannot suspend, so the frame wait is launched in the caller's scope.
        scope.launch {
            hideSourceAfterFrame(onSourceHiddenChange)
        }
    }
