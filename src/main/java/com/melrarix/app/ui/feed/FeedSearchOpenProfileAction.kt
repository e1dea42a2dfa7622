/*
 * A no-argument function that passes its stored search result to the open-profile callback.
 */
package com.melrarix.app.ui.feed

// Extracted from inline lambda
internal class FeedSearchOpenProfileAction(private val onOpenProfile: (FeedSearchUserResult) -> Unit, private val item: FeedSearchUserResult) : () -> Unit {
    override fun invoke() {
                                onOpenProfile(item)
                            }
}
