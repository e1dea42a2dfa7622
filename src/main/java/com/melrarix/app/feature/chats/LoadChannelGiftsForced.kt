/*
 * Reloads a chat's gifts by delegating to loadChannelGifts with force set to true. It forwards the
 * same chat, container and state holders, so results, counts, loading flags and notices land in
 * the caller's state.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ChannelGiftItemDto
import com.melrarix.app.core.model.GroupDto

internal suspend fun loadChannelGiftsForced(
    chat: GroupDto,
    isLoadingChannelGifts: MutableState<Boolean>,
    hasLoadedChannelGifts: MutableState<Boolean>,
    container: AppContainer,
    channelGifts: MutableState<List<ChannelGiftItemDto>>,
    channelGiftsCount: MutableState<Int>,
    localNotice: MutableState<String>,
) {
    // Unlike the other shown callers, this one makes no chat type check and sets force.
    loadChannelGifts(
        chat = chat,
        isLoadingChannelGifts = isLoadingChannelGifts,
        hasLoadedChannelGifts = hasLoadedChannelGifts,
        container = container,
        channelGifts = channelGifts,
        channelGiftsCount = channelGiftsCount,
        localNotice = localNotice,
        force = true,
    )
}
