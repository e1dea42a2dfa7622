/*
 * Loads gifts only for channel chats by delegating to loadChannelGifts without setting force. The
 * caller's state holders are passed through unchanged.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ChannelGiftItemDto
import com.melrarix.app.core.model.GroupDto

internal suspend fun loadChannelGiftsIfChannel(
    chat: GroupDto,
    isLoadingChannelGifts: MutableState<Boolean>,
    hasLoadedChannelGifts: MutableState<Boolean>,
    container: AppContainer,
    channelGifts: MutableState<List<ChannelGiftItemDto>>,
    channelGiftsCount: MutableState<Int>,
    localNotice: MutableState<String>,
) {
    // The match ignores case, so "channel" and "Channel" also pass. Any other type returns at
    // once, and no state is touched.
    if (chat.type.equals("CHANNEL", ignoreCase = true)) {
        loadChannelGifts(
            chat = chat,
            isLoadingChannelGifts = isLoadingChannelGifts,
            hasLoadedChannelGifts = hasLoadedChannelGifts,
            container = container,
            channelGifts = channelGifts,
            channelGiftsCount = channelGiftsCount,
            localNotice = localNotice,
        )
    }
}
