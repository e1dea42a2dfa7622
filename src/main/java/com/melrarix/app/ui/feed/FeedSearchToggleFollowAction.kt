/*
 * A no-argument function that passes its stored search result to the follow-toggle callback.
 */
package com.melrarix.app.ui.feed

// Extracted from inline lambda
internal class FeedSearchToggleFollowAction(private val onToggleFollow: (FeedSearchUserResult) -> Unit, private val item: FeedSearchUserResult) : () -> Unit {
    override fun invoke() {
                                onToggleFollow(item)
                            }
}
