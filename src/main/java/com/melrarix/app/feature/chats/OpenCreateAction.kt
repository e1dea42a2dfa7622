/*
 * No-argument callable that calls openCreate with the captured editor state.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState

private class OpenCreateAction(
    private val editorState: MutableState<InviteLinkEditorState?>,
) : () -> Unit {

    override fun invoke() {
        openCreate(editorState)
    }
}
