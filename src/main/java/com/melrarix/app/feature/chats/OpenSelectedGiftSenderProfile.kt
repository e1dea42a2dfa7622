/*
 * Opens the public profile of a gift's sender by handing the gift, as sender, to
 * openGiftSenderProfile. The caller's state holders are shared with that function. They cover the
 * selected gift, the opened user id, profile, community, stats, media with its loading and error
 * flags, the follow loading flag, the open flag and the notice text.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ChannelGiftItemDto
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.PublicProfileCommunityDto
import com.melrarix.app.core.model.PublicProfileDto
import com.melrarix.app.core.model.UserStatsResponse

/**
 * selectedChannelGift is passed separately from gift. The sender shown therefore comes from gift,
 * not necessarily from the current selection.
 */
internal suspend fun openSelectedGiftSenderProfile(
    gift: ChannelGiftItemDto,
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
) {
    // Named arguments bind gift to the callee's sender parameter. Every other value is forwarded
    // as is.
    openGiftSenderProfile(
        container = container,
        selectedChannelGift = selectedChannelGift,
        openedGiftProfileUserId = openedGiftProfileUserId,
        openedGiftProfile = openedGiftProfile,
        openedGiftProfileCommunity = openedGiftProfileCommunity,
        openedGiftProfileStats = openedGiftProfileStats,
        openedGiftProfileMedia = openedGiftProfileMedia,
        openedGiftProfileMediaLoading = openedGiftProfileMediaLoading,
        openedGiftProfileMediaError = openedGiftProfileMediaError,
        openedGiftProfileFollowLoading = openedGiftProfileFollowLoading,
        giftPublicProfileOpen = giftPublicProfileOpen,
        localNotice = localNotice,
        sender = gift,
    )
}
