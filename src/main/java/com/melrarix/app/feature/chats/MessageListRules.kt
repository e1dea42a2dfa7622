package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.model.ChatMessageReferenceDto
import com.melrarix.app.core.model.ChatMessageSenderDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.MessageAttachmentDto
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Messages of one sender within this span form one visual cluster. */
private const val CLUSTER_WINDOW_MS = 5 * 60 * 1000L

private fun messageInstant(createdAt: String): Instant? = runCatching { Instant.parse(createdAt) }.getOrNull()

private fun messageDay(createdAt: String): LocalDate? = messageInstant(createdAt)?.atZone(ZoneId.systemDefault())?.toLocalDate()

/** A day label goes above the first message and above every message that starts a new local day. */
internal fun shouldShowDateSeparator(previous: ChatMessageDto?, message: ChatMessageDto): Boolean {
    if (previous == null) return true
    return messageDay(previous.createdAt) != messageDay(message.createdAt)
}

/** Today / yesterday / the date, in the app's language. */
internal fun formatMessageDayLabel(createdAt: String): String {
    val day = messageDay(createdAt) ?: return createdAt
    val today = LocalDate.now()
    return when (day) {
        today -> ChatsL10n.choose("Сегодня", "Today")
        today.minusDays(1) -> ChatsL10n.choose("Вчера", "Yesterday")
        else -> day.format(DateTimeFormatter.ofPattern(if (day.year == today.year) "d MMMM" else "d MMMM yyyy", ChatsL10n.appLocale()))
    }
}

/** Two neighbours belong together when one sender wrote both on the same day within a few minutes. */
internal fun belongsToSameCluster(first: ChatMessageDto?, second: ChatMessageDto?): Boolean {
    if (first == null || second == null) return false
    if (first.sender.id != second.sender.id || shouldShowDateSeparator(first, second)) return false
    val a = messageInstant(first.createdAt) ?: return false
    val b = messageInstant(second.createdAt) ?: return false
    return kotlin.math.abs(b.toEpochMilli() - a.toEpochMilli()) <= CLUSTER_WINDOW_MS
}

/** In a group, others' messages name their sender at the start of each cluster. */
internal fun shouldShowSenderLabel(previous: ChatMessageDto?, message: ChatMessageDto, selfUserId: Int, groupMode: Boolean): Boolean {
    if (!groupMode || message.sender.id == selfUserId) return false
    return !belongsToSameCluster(previous, message)
}

/** Video notes and inline videos play while on screen, so their messages report visibility. */
internal fun messageNeedsVisibilityTracking(attachments: List<MessageAttachmentDto>): Boolean =
    attachments.any { isVideoNoteAttachment(it) || it.type.equals("VIDEO", ignoreCase = true) || it.mimeType?.startsWith("video/") == true }

internal fun isChannelRootChat(chat: GroupDto): Boolean =
    chat.type.equals("channel", ignoreCase = true)

/** A channel's text posts carry a comment bar; posts that are pure media show a badge instead. */
internal fun shouldShowCommentBar(chat: GroupDto, message: ChatMessageDto): Boolean =
    isChannelRootChat(chat) && message.channelPostId == null && !isVisualOnlyPost(message)

internal fun shouldShowVisualCommentBadge(chat: GroupDto, message: ChatMessageDto): Boolean =
    isChannelRootChat(chat) && message.channelPostId == null && isVisualOnlyPost(message)

private fun isVisualOnlyPost(message: ChatMessageDto): Boolean =
    message.content.isBlank() && message.attachments.orEmpty().let { list -> list.isNotEmpty() && list.all(::isVisualAttachment) }

internal fun commentBarTitle(message: ChatMessageDto): String {
    val count = message.commentsCount ?: 0
    return if (count > 0) ChatScreenL10n.commentsCountLabel(count) else ChatScreenL10n.commentsTitle()
}

internal fun isVisualAttachment(attachment: MessageAttachmentDto): Boolean =
    attachment.type.equals("IMAGE", ignoreCase = true) || attachment.type.equals("VIDEO", ignoreCase = true) ||
        attachment.mimeType?.startsWith("image/") == true || attachment.mimeType?.startsWith("video/") == true

/** What a reply points at: the server id, and the sender and text to tell it apart when ids differ. */
/** The reply as the origin message holds it; the origin's own id plays no part in the lookup. */
@Suppress("UNUSED_PARAMETER")
internal fun jumpReferenceFor(origin: ChatMessageDto, reply: ChatMessageReferenceDto): ChatMessageReferenceDto = reply

/** The server id decides; a reference without one (a pending reply) matches by sender and text. */
internal fun isSameJumpReference(candidate: ChatMessageDto, reference: ChatMessageReferenceDto): Boolean =
    if (reference.id > 0) candidate.id == reference.id
    else candidate.sender.id == reference.sender.id && candidate.content == reference.content

/** The sender's handle for opening the profile. */
internal val ChatMessageSenderDto.username: String
    get() = profile?.username.orEmpty()

/** A message's identity towards reaction handlers. */
internal val ChatMessageDto.publicId: String
    get() = id.toString()
