/*
 * Binds one action to the click handler so that a click reports that action's key.
 */
package com.melrarix.app.feature.chats

internal class NewMessageComposerActionCallback(
    private val onActionClick: (String) -> Unit,
    private val action: NewMessageComposerAction,
) : () -> Unit {
    override fun invoke() {
        onActionClick(action.key)
    }
}
