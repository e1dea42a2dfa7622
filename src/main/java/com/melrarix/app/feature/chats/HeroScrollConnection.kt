/*
 * Nested-scroll hook that sets a shared collapsed flag for a hero avatar from vertical pre-scroll
 * deltas. The pull distances and the fresh-pull flag live in caller-owned MutableState, so they
 * persist between gestures. Only the collapsing pull consumes scroll; every other path returns
 * Offset.Zero and lets the list scroll normally.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

/**
 * Collapses the hero avatar after an upward pull of 42px and expands it again on a downward
 * pull once the list is back near its top.
 */
class HeroScrollConnection(
    private val listState: LazyListState,
    private val heroAvatarCollapsed: MutableState<Boolean>,
    private val heroCollapsePullDistance: MutableState<Float>,
    private val heroExpandPullDistance: MutableState<Float>,
    private val heroExpandRequiresFreshPull: MutableState<Boolean>,
) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Deltas between -1 and 0 are ignored; real upward pulls while expanded are summed, so -20
        // then -25 gives 45, which passes 42 and collapses.
        if (!heroAvatarCollapsed.value && available.y < -1f) {
            heroCollapsePullDistance.value += -available.y
            if (heroCollapsePullDistance.value >= 42f) {
                heroAvatarCollapsed.value = true
                heroCollapsePullDistance.value = 0f
                heroExpandPullDistance.value = 0f
            }
            // Consuming the whole vertical delta holds the list still until the avatar has
            // collapsed.
            return Offset(0f, available.y)
        }
        if (available.y > 0f) {
            heroCollapsePullDistance.value = 0f
        }
        if (heroAvatarCollapsed.value) {
            // Counts as the top when the first item is visible with at most 24px scrolled off.
            val nearListTop = listState.firstVisibleItemIndex <= 0 && listState.firstVisibleItemScrollOffset <= 24
            if (available.y > 1f) {
                if (!nearListTop) {
                    heroExpandRequiresFreshPull.value = true
                } else {
                    // A downward pull that began away from the top set this flag, so reaching the
                    // top that way does not expand the avatar.
                    if (heroExpandRequiresFreshPull.value) return Offset.Zero
                    heroAvatarCollapsed.value = false
                    heroExpandPullDistance.value = 0f
                    heroCollapsePullDistance.value = 0f
                    return Offset.Zero
                }
            } else if (available.y < 0f || !nearListTop) {
                heroExpandPullDistance.value = 0f
            }
        }
        return Offset.Zero
    }
}
