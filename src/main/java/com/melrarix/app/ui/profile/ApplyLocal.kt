/*
 * Maps the server's publish settings onto the device store and then onto the screen's Compose
 * states. Both receive the same values from one call, so what is persisted and what the fields
 * show match.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.model.PublishSettingsDto
import com.melrarix.app.core.settings.AppSettingsStore

/** Writes publish defaults as the server holds them into the device store and the screen's fields. */
internal fun applyLocal(
    appSettingsStore: AppSettingsStore,
    audience: MutableState<String>,
    showInProfile: MutableState<Boolean>,
    allowLikes: MutableState<Boolean>,
    allowComments: MutableState<Boolean>,
    allowReposts: MutableState<Boolean>,
    settings: PublishSettingsDto,
) {
    // Any audience other than "followers" or "private" falls back to "everyone"; for example,
    // "public" becomes "everyone".
    val localAudience = when (settings.audience) {
        "followers" -> "followers"
        "private" -> "private"
        else -> "everyone"
    }
    appSettingsStore.updatePublishDefaultAudience(localAudience)
    appSettingsStore.updatePublishShowInProfile(settings.showInProfile)
    appSettingsStore.updatePublishAllowLikes(settings.allowLikes)
    appSettingsStore.updatePublishAllowComments(settings.allowComments)
    appSettingsStore.updatePublishAllowReposts(settings.allowReposts)
    // The screen gets the normalised audience that was just stored, not the raw server string.
    audience.value = localAudience
    showInProfile.value = settings.showInProfile
    allowLikes.value = settings.allowLikes
    allowComments.value = settings.allowComments
    allowReposts.value = settings.allowReposts
}
