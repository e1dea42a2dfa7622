/*
 * Room entity caching one chat summary per owner user and group, with the group's latest message
 * flattened into columns.
 */
package com.melrarix.app.core.cache

import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key allows at most one row per owner and group; the index orders
 * lastMessageCreatedAt as text within each owner, since it is stored as a String.
 */
@Entity(
  tableName = "chat_summaries",
  primaryKeys = ["ownerUserId", "groupId"],
  indices = [Index(value = ["ownerUserId", "lastMessageCreatedAt"])],
)
data class ChatSummaryEntity(
  val ownerUserId: Int,
  val groupId: Int,
  val name: String?,
  val avatar: String?,
  val role: String?,
  val isDm: Boolean?,
  val type: String?,
  val unread: Int?,
  val pinnedAt: String?,
  val mutedAt: String?,
  val peerId: Int?,
  val peerUsername: String?,
  val peerAvatar: String?,
  val peerEmail: String?,
  // lastMessage flattened
  val lastMessageId: Int?,
  val lastMessageContent: String?,
  val lastMessageCreatedAt: String?,
  val lastMessageSenderId: Int?,
  val lastMessageSenderName: String?,
  val lastMessageReadCount: Int?,
)
