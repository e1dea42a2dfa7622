/*
 * Keeps a per-user local copy of the chat list and each group's recent messages, converting
 * between network DTOs and the flat entities held by two DAOs. Every call reads the active user id
 * set through setActiveUserId; while it is null, reads return empty lists and writes and clears do
 * nothing. Nested parts such as peer, last message and sender profile are flattened into separate
 * columns and rebuilt on read. Reply references and attachments are stored as JSON text through
 * Gson.
 */
package com.melrarix.app.core.cache

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.model.ChatMessageReferenceDto
import com.melrarix.app.core.model.ChatMessageSenderDto
import com.melrarix.app.core.model.ChatMessageSenderProfileDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.GroupLastMessageDto
import com.melrarix.app.core.model.GroupPeerDto
import com.melrarix.app.core.model.MessageAttachmentDto
import java.time.OffsetDateTime

class ChatCacheStore(
    private val chatSummaryDao: ChatSummaryDao,
    private val chatMessageDao: ChatMessageDao
) {
    private val gson = Gson()
    /**
     * A reflected type is needed because a plain List class literal loses the element type, and
     * Gson would then build generic maps instead of attachment objects.
     */
    private val attachmentsType = object : TypeToken<List<MessageAttachmentDto>>() {}.type
    /**
     * Volatile so that a user switch made on one thread is seen by coroutines running on another;
     * each method copies it into a local once, so a single call uses one owner throughout.
     */
    @Volatile private var activeUserId: Int? = null

    fun setActiveUserId(userId: Int?) {
        activeUserId = userId
    }

    suspend fun readChatSummaries(): List<GroupDto> {
        val userId = activeUserId ?: return emptyList()
        return chatSummaryDao.getAll(userId).map { entity ->
            GroupDto(
                id = entity.groupId,
                isDm = entity.isDm,
                unread = entity.unread,
                name = entity.name,
                avatar = entity.avatar,
                type = entity.type,
                role = entity.role,
                pinnedAt = entity.pinnedAt,
                mutedAt = entity.mutedAt,
                peer = entity.peerId?.let {
                    // A peer is rebuilt only when a peer id was stored; its other columns may
                    // still be null.
                    GroupPeerDto(
                        id = it,
                        username = entity.peerUsername,
                        avatar = entity.peerAvatar,
                        email = entity.peerEmail
                    )
                },
                lastMessage = entity.lastMessageId?.let {
                    // A last message exists only when its id column is set; missing content or
                    // timestamp become empty strings and a missing sender id becomes 0, so a
                    // partly filled row still yields a DTO.
                    GroupLastMessageDto(
                        id = it,
                        content = entity.lastMessageContent.orEmpty(),
                        createdAt = entity.lastMessageCreatedAt.orEmpty(),
                        readCount = entity.lastMessageReadCount,
                        senderId = entity.lastMessageSenderId ?: 0,
                        senderName = entity.lastMessageSenderName
                    )
                }
            )
        }
    }

    suspend fun writeChatSummaries(chats: List<GroupDto>) {
        val userId = activeUserId ?: return
        // The whole list goes to the DAO in one call with the owner id; an empty list is passed on
        // as is.
        chatSummaryDao.replaceAll(
            ownerUserId = userId,
            items = chats.map { chat ->
                ChatSummaryEntity(
                    ownerUserId = userId,
                    groupId = chat.id,
                    name = chat.name,
                    avatar = chat.avatar,
                    role = chat.role,
                    isDm = chat.isDm,
                    type = chat.type,
                    unread = chat.unread,
                    pinnedAt = chat.pinnedAt,
                    mutedAt = chat.mutedAt,
                    peerId = chat.peer?.id,
                    peerUsername = chat.peer?.username,
                    peerAvatar = chat.peer?.avatar,
                    peerEmail = chat.peer?.email,
                    lastMessageId = chat.lastMessage?.id,
                    lastMessageContent = chat.lastMessage?.content,
                    lastMessageCreatedAt = chat.lastMessage?.createdAt,
                    lastMessageSenderId = chat.lastMessage?.senderId,
                    lastMessageSenderName = chat.lastMessage?.senderName,
                    lastMessageReadCount = chat.lastMessage?.readCount
                )
            }
        )
    }

    suspend fun readMessages(groupId: Int): List<ChatMessageDto> {
        val userId = activeUserId ?: return emptyList()
        // Fetches at most RECENT_CHAT_MESSAGES_LIMIT rows for this owner and group, then flips the
        // DAO's order with a reversed view rather than a copy.
        return chatMessageDao.getRecentForGroup(userId, groupId, RECENT_CHAT_MESSAGES_LIMIT)
            .asReversed()
            .map { row ->
                ChatMessageDto(
                    id = row.messageId,
                    clientMessageId = row.clientMessageId,
                    groupId = row.groupId,
                    chatId = row.chatId,
                    channelPostId = row.channelPostId,
                    commentsCount = row.commentsCount,
                    content = row.content,
                    createdAt = row.createdAt,
                    updatedAt = row.updatedAt,
                    readCount = row.readCount,
                    readByMe = row.readByMe,
                    kind = row.kind,
                    sender = ChatMessageSenderDto(
                        id = row.senderId,
                        email = row.senderEmail,
                        profile = ChatMessageSenderProfileDto(
                            name = row.senderProfileName,
                            username = row.senderProfileUsername,
                            avatar = row.senderProfileAvatar
                        )
                    ),
                    replyTo = row.replyJson?.let { runCatching { gson.fromJson(it, ChatMessageReferenceDto::class.java) }.getOrNull() },
                    attachments = row.attachmentsJson?.let {
                        // Malformed JSON gives null attachments instead of failing the whole read;
                        // replyTo on the line above is handled the same way.
                        runCatching { gson.fromJson<List<MessageAttachmentDto>>(it, attachmentsType) }.getOrNull()
                    }
                )
            }
    }

    /**
     * Each row is forced onto the given group whatever group the DTO carried, unlike
     * upsertMessages, which first drops rows tagged with another group.
     */
    suspend fun replaceMessages(groupId: Int, messages: List<ChatMessageDto>) {
        val userId = activeUserId ?: return
        chatMessageDao.replaceGroup(
            ownerUserId = userId,
            groupId = groupId,
            items = messages.map { mapMessage(userId, it).copy(groupId = groupId) }
        )
    }

    suspend fun upsertMessages(groupId: Int, messages: List<ChatMessageDto>) {
        val userId = activeUserId ?: return
        // Messages tagged with another group are dropped. Untagged ones are kept and stored under
        // the given group.
        val filtered = messages.filter { it.groupId == null || it.groupId == groupId }
        // Skips the DAO call when nothing is left to store.
        if (filtered.isEmpty()) return
        chatMessageDao.upsertAll(filtered.map { mapMessage(userId, it).copy(groupId = groupId) })
    }

    suspend fun clearMessages(groupId: Int) {
        val userId = activeUserId ?: return
        chatMessageDao.clearGroup(userId, groupId)
    }

    suspend fun clearAll() {
        // Both clears are limited to the active user, so rows cached for other users stay.
        val userId = activeUserId ?: return
        chatMessageDao.clearAll(userId)
        chatSummaryDao.clearAll(userId)
    }

    /**
     * groupId falls back to 0 when the DTO has none; both callers then overwrite it with copy. For
     * stableId, a client id "abc" is used as is, while a null or blank client id with server id 57
     * gives "server-57".
     */
    private fun mapMessage(ownerUserId: Int, message: ChatMessageDto): ChatMessageEntity {
        return ChatMessageEntity(
            ownerUserId = ownerUserId,
            groupId = message.groupId ?: 0,
            // Row key: the client id when present, otherwise derived from the server id
            stableId = message.clientMessageId?.takeIf { it.isNotBlank() } ?: "server-${message.id}",
            messageId = message.id,
            clientMessageId = message.clientMessageId,
            chatId = message.chatId,
            channelPostId = message.channelPostId,
            commentsCount = message.commentsCount,
            content = message.content,
            createdAt = message.createdAt,
            createdAtEpochMs = parseEpochMillis(message.createdAt),
            updatedAt = message.updatedAt,
            readCount = message.readCount,
            readByMe = message.readByMe,
            kind = message.kind,
            senderId = message.sender.id,
            senderEmail = message.sender.email,
            senderProfileName = message.sender.profile?.name,
            senderProfileUsername = message.sender.profile?.username,
            senderProfileAvatar = message.sender.profile?.avatar,
            replyJson = message.replyTo?.let { gson.toJson(it) },
            attachmentsJson = message.attachments?.let { gson.toJson(it) }
        )
    }

    private fun parseEpochMillis(raw: String): Long {
        // Text that OffsetDateTime cannot parse, such as a timestamp without an offset, is stored
        // as 0 instead of throwing.
        return runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }.getOrDefault(0L)
    }

    private companion object {
        /**
         * Number of messages readMessages returns per group.
         */
        const val RECENT_CHAT_MESSAGES_LIMIT = 24
    }
}
