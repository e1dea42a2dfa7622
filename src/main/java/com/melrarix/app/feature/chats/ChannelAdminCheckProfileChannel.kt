/*
 * Decides whether turning on profile display for a channel needs confirmation: if another channel
 * name is already shown, it fills the replace prompt and raises the alert; otherwise it turns the
 * toggle on.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto

internal suspend fun checkProfileChannel(
    container: AppContainer,
    channel: GroupDto,
    replaceChannelName: MutableState<String>,
    showReplaceChannelAlert: MutableState<Boolean>,
    showInProfile: MutableState<Boolean>,
) {
    val existing = existingProfileChannelName(container = container, channel = channel)
    if (!existing.isNullOrBlank()) {
        // Another channel is already shown in the profile: ask before replacing it.
        replaceChannelName.value = existing
        showReplaceChannelAlert.value = true
    } else {
        // A null or blank existing name counts as no channel, so the toggle turns on without
        // asking.
        showInProfile.value = true
    }
}
