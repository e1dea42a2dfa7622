package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ChannelGiftItemDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.network.ApiErrorParser

/**
 * Fetches the channel's gifts once (or again with force); a load already running is not doubled.
 */
internal suspend fun loadChannelGifts(
    chat: GroupDto,
    isLoadingChannelGifts: MutableState<Boolean>,
    hasLoadedChannelGifts: MutableState<Boolean>,
    container: AppContainer,
    channelGifts: MutableState<List<ChannelGiftItemDto>>,
    channelGiftsCount: MutableState<Int>,
    localNotice: MutableState<String>,
    force: Boolean = false,
) {
    if (isLoadingChannelGifts.value || (hasLoadedChannelGifts.value && !force)) return
    isLoadingChannelGifts.value = true
    runCatching { container.api.fetchChannelGifts(chat.id) }
        .onSuccess { response ->
            channelGifts.value = response.items
            channelGiftsCount.value = response.count ?: response.total
            hasLoadedChannelGifts.value = true
        }
        .onFailure { localNotice.value = ApiErrorParser.toMessage(it) }
    isLoadingChannelGifts.value = false
}
