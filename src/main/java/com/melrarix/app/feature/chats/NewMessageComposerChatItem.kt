/*
 * Pairs a group with its display title, subtitle and nullable avatar URL; searchKeys defaults to
 * an empty list.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.GroupDto

data class NewMessageComposerChatItem(
    val chat: GroupDto,
    val title: String,
    val subtitle: String,
    val avatarUrl: String?,
    val searchKeys: List<String> = emptyList()
)
