/*
 * Defaults give a null id with empty code and label.
 */
package com.melrarix.app.feature.chats

internal data class InviteLinkEditorState(
    val inviteId: Int? = null,
    val initialCode: String = "",
    val initialLabel: String = "",
)
