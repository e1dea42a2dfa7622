/*
 * Binds one remote result to its open handler, which receives the whole result object on click.
 */
package com.melrarix.app.feature.chats

internal class NewMessageComposerRemoteResultClick(
    private val onOpenRemoteResult: (NewMessageComposerRemoteResult) -> Unit,
    private val result: NewMessageComposerRemoteResult,
) : () -> Unit {
    override fun invoke() {
        onOpenRemoteResult(result)
    }
}
