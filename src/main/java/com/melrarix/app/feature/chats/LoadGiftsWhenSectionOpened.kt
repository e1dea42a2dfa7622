/*
 * Starts the first gift load when the user is on the gifts section of a channel chat. It reads the
 * section and the loaded flag, then delegates to loadChannelGifts with the same state holders.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ChannelGiftItemDto
import com.melrarix.app.core.model.GroupDto

internal suspend fun loadGiftsWhenSectionOpened(
    chat: GroupDto,
    section: MutableState<ChatAttachmentsSection>,
    hasLoadedChannelGifts: MutableState<Boolean>,
    isLoadingChannelGifts: MutableState<Boolean>,
    container: AppContainer,
    channelGifts: MutableState<List<ChannelGiftItemDto>>,
    channelGiftsCount: MutableState<Int>,
    localNotice: MutableState<String>,
) {
    // All three conditions must hold. Once hasLoadedChannelGifts is true, reopening the gifts
    // section does nothing, and non-channel chats never load here.
    if (section.value == ChatAttachmentsSection.Gifts && chat.type.equals("CHANNEL", ignoreCase = true) && !hasLoadedChannelGifts.value) {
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
