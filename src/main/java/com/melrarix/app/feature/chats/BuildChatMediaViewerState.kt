/*
 * Turns a chat message and a tapped attachment into media-viewer state, or null when the tap can't
 * open there. The message's visual attachments become the pages, the tapped one's position sets
 * the start page, and each page prefers a locally resolved URI over the remote URL.
 */
@file:JvmName("ChatMediaViewerStateKt")

package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.model.MessageAttachmentDto

internal fun buildChatMediaViewerState(
    message: ChatMessageDto,
    openedAttachment: MessageAttachmentDto,
    currentUserId: Int,
    resolveLocalUri: (MessageAttachmentDto) -> String?
): ChatMediaViewerState? {
    val visualAttachments = message.attachments.orEmpty().filter(::isVisualAttachment)
    if (visualAttachments.isEmpty() || !isVisualAttachment(openedAttachment)) return null
    // Matched by id; -1 means no visual attachment in this message has that id, so no viewer
    // opens.
    val initialIndex = visualAttachments.indexOfFirst { it.id == openedAttachment.id }
    if (initialIndex == -1) return null

    // Falls back from profile name to username, then to a fixed label chosen by whether the sender
    // is the current user.
    val senderName = message.sender.profile?.name
        ?: message.sender.profile?.username
        ?: if (message.sender.id == currentUserId) "You" else "Author"

    val items = visualAttachments.map { attachment ->
        val localUri = resolveLocalUri(attachment)
        // Either a case-insensitive VIDEO type or a video/ MIME prefix marks the page as video.
        val isVideo = attachment.type.equals("VIDEO", ignoreCase = true) || attachment.mimeType?.startsWith("video/") == true
        ChatMediaViewerItem(
            attachmentId = attachment.id,
            remoteUrl = attachment.url,
            localUri = localUri,
            displayUrl = localUri ?: attachment.url,
            isVideo = isVideo,
            width = attachment.width,
            height = attachment.height,
            durationSec = attachment.durationSec,
            fileName = attachment.fileName,
            thumbnailUrl = attachment.thumbnailUrl,
            senderName = senderName,
            createdAt = message.createdAt,
            isMine = message.sender.id == currentUserId
        )
    }

    return ChatMediaViewerState(
        messageId = message.id,
        items = items,
        initialIndex = initialIndex
    )
}
