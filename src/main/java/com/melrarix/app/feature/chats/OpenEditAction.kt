/*
 * No-argument callable holding one link and the editor state. Each call hands both to openEdit as
 * named arguments.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.model.InviteLinkDto

private class OpenEditAction(
    private val link: InviteLinkDto,
    private val editorState: MutableState<InviteLinkEditorState?>,
) : () -> Unit {

    override fun invoke() {
        openEdit(editorState = editorState, link = link)
    }
}
