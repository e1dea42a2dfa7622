/*
 * Describes one cached chat message row, keyed by owning user and stableId, so each user keeps a
 * separate copy of a message.
 */
package com.melrarix.app.core.cache

import androidx.room.Entity
import androidx.room.Index

/**
 * The index matches the group queries, which filter by owner and group and sort by
 * createdAtEpochMs, not by the createdAt string.
 */
@Entity(
    tableName = "chat_messages",
    primaryKeys = ["ownerUserId", "stableId"],
    indices = [Index(value = ["ownerUserId", "groupId", "createdAtEpochMs"])]
)
data class ChatMessageEntity(
    val ownerUserId: Int,
    val groupId: Int,
    val stableId: String,
    val messageId: Int,
    val clientMessageId: String?,
    val chatId: Int?,
    val channelPostId: Int?,
    val commentsCount: Int?,
    val content: String,
    val createdAt: String,
    val createdAtEpochMs: Long,
    val updatedAt: String?,
    val readCount: Int?,
    val readByMe: Boolean?,
    val kind: String?,
    val senderId: Int,
    val senderEmail: String?,
    val senderProfileName: String?,
    val senderProfileUsername: String?,
    val senderProfileAvatar: String?,
    val replyJson: String?,
    val attachmentsJson: String?
)
