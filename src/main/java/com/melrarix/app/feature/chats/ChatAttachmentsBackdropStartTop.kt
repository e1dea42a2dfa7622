/*
 * Latches the tabs backdrop start position while the avatar is collapsed and the info is pinned,
 * and clears it to NaN otherwise.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private fun chatAttachmentsBackdropStartTop(
        tabsCurrentTopPx: Float,
        tabsPinTopPx: Float,
        heroAvatarCollapsed: MutableState<Boolean>,
        collapsedInfoPinned: State<Boolean>,
        tabsBackdropStartTopPx: MutableState<Float>,
    ) {
        when {
            heroAvatarCollapsed.value && collapsedInfoPinned.value -> {
                // NaN means unset, so only the first value sticks; with current 120 and pin 80 it
                // stores 120.
                if (tabsBackdropStartTopPx.value.isNaN()) {
                    tabsBackdropStartTopPx.value = maxOf(tabsCurrentTopPx, tabsPinTopPx)
                }
            }
            else -> tabsBackdropStartTopPx.value = Float.NaN
        }
    }
