package com.melrarix.app.feature.chats

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto

/**
 * The name of another channel this user already shows in the profile, or null when the profile
 * shows none or shows this one; a failed lookup counts as none.
 */
internal suspend fun existingProfileChannelName(container: AppContainer, channel: GroupDto): String? {
    val me = container.sessionStore.cachedUser ?: return null
    val key = me.profile?.username?.takeIf(String::isNotBlank) ?: me.id.toString()
    val community = runCatching { container.api.publicProfile(key).community }.getOrNull() ?: return null
    return community.takeIf { it.id != channel.id }?.let { it.name ?: ChatsL10n.choose("Канал", "Channel") }
}
