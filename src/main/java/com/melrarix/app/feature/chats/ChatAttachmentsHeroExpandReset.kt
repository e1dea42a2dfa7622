/*
 * Drops the fresh-pull requirement for hero expansion: at once when the avatar is expanded, or
 * else after a short wait if it is collapsed with the hero mini at top.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.delay

private suspend fun chatAttachmentsHeroExpandReset(
        heroAvatarCollapsed: MutableState<Boolean>,
        heroExpandRequiresFreshPull: MutableState<Boolean>,
        heroMiniAtTop: State<Boolean>,
    ) {
        if (!heroAvatarCollapsed.value) {
            heroExpandRequiresFreshPull.value = false
            return
        }
        // Leave the flag unless it is set and the hero mini sits at top.
        if (!heroExpandRequiresFreshPull.value || !heroMiniAtTop.value) return
        delay(18L)
        // Only clear the flag if the state still holds after the short wait.
        if (heroAvatarCollapsed.value && heroExpandRequiresFreshPull.value && heroMiniAtTop.value) {
            heroExpandRequiresFreshPull.value = false
        }
    }
