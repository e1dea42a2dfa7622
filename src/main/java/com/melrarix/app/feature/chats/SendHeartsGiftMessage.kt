/*
 * Sends a hearts gift message to a group chat through the container's API. The text is built from
 * the hearts count.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.layout.BoxScope
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.SendGroupMessageRequest
import java.util.Locale

internal suspend fun sendHeartsGiftMessage(
    boxScope: BoxScope,
    container: AppContainer,
    chat: GroupDto,
    heartsCount: Int,
) {
    // Failures are swallowed; the result is not used.
    runCatching {
        // The text is formatted with the device's default locale at send time and addressed by
        // chat.id.
        container.api.sendGroupMessage(
            chat.id,
            SendGroupMessageRequest(
                buildHeartsGiftMessageText(heartsCount, Locale.getDefault()),
            ),
        )
    }
}
