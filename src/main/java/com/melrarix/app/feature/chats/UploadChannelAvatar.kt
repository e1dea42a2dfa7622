package com.melrarix.app.feature.chats

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto

/** Channels are groups on the server, so their avatar goes up the same way. */
internal suspend fun uploadChannelAvatar(container: AppContainer, channelId: Int, jpeg: ByteArray): GroupDto =
    uploadGroupAvatar(container, channelId, jpeg)
