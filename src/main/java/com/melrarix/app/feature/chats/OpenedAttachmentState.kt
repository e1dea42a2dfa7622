/*
 * Holds an opened attachment with its message, plus an optional source frame Rect and a flag
 * defaulting to false.
 */
package com.melrarix.app.feature.chats

import androidx.compose.ui.geometry.Rect
import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.model.MessageAttachmentDto

internal data class OpenedAttachmentState(
    val message: ChatMessageDto,
    val attachment: MessageAttachmentDto,
    val sourceFrame: Rect? = null,
    val sourceUsesBlurredWideCanvas: Boolean = false,
)
