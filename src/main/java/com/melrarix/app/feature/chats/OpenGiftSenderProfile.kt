/*
 * Opens the public profile sheet for a gift's sender, then fills it in three steps: profile, then
 * stats, then media. Each step is awaited in turn. Every opened-gift state is reset before the
 * sheet opens, so nothing from the previous sender is left showing.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ChannelGiftItemDto
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.PublicProfileCommunityDto
import com.melrarix.app.core.model.PublicProfileDto
import com.melrarix.app.core.model.UserStatsResponse
import com.melrarix.app.core.network.ApiErrorParser

/**
 * Opens the public profile of a gift's sender and fills it as it loads; an anonymous gift names
 * no one, so nothing opens.
 */
internal suspend fun openGiftSenderProfile(
    container: AppContainer,
    selectedChannelGift: MutableState<ChannelGiftItemDto?>,
    openedGiftProfileUserId: MutableState<Int?>,
    openedGiftProfile: MutableState<PublicProfileDto?>,
    openedGiftProfileCommunity: MutableState<PublicProfileCommunityDto?>,
    openedGiftProfileStats: MutableState<UserStatsResponse?>,
    openedGiftProfileMedia: MutableState<List<ProfileMediaItemDto>>,
    openedGiftProfileMediaLoading: MutableState<Boolean>,
    openedGiftProfileMediaError: MutableState<String>,
    openedGiftProfileFollowLoading: MutableState<Boolean>,
    giftPublicProfileOpen: MutableState<Boolean>,
    localNotice: MutableState<String>,
    sender: ChannelGiftItemDto,
) {
    // The sender must be named and must have a positive id. An anonymous gift, or an id of 0,
    // returns before any state changes.
    val userId = sender.sender.id.takeIf { !sender.isAnonymous && it > 0 } ?: return
    selectedChannelGift.value = sender
    openedGiftProfileUserId.value = userId
    // Clearing these before opening the sheet means it starts empty instead of showing the
    // previous sender's data.
    openedGiftProfile.value = null
    openedGiftProfileCommunity.value = null
    openedGiftProfileStats.value = null
    openedGiftProfileMedia.value = emptyList()
    openedGiftProfileFollowLoading.value = false
    // The sheet opens before any call, and the fields fill in as each reply arrives.
    giftPublicProfileOpen.value = true
    // The lookup uses the username when it is not blank, and otherwise the id as text, for example
    // "42". A failure puts the parsed error in localNotice and leaves the profile null.
    runCatching { container.api.publicProfile(sender.sender.username?.takeIf(String::isNotBlank) ?: userId.toString()) }
        .onSuccess {
            openedGiftProfile.value = it.profile
            openedGiftProfileCommunity.value = it.community
        }
        .onFailure { localNotice.value = ApiErrorParser.toMessage(it) }
    // A failed stats call just leaves the stats null, with no notice.
    openedGiftProfileStats.value = runCatching { container.api.userStats(userId) }.getOrNull()
    // The media error is reset to "" before loading. The loading flag is cleared whether the media
    // call succeeds or fails.
    openedGiftProfileMediaLoading.value = true
    openedGiftProfileMediaError.value = ""
    runCatching { container.api.userMedia(userId).items }
        .onSuccess { openedGiftProfileMedia.value = it }
        .onFailure { openedGiftProfileMediaError.value = ApiErrorParser.toMessage(it) }
    openedGiftProfileMediaLoading.value = false
}
