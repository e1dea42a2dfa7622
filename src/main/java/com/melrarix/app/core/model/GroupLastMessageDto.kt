/*
 * Summarizes a group's latest message; content defaults to empty and readCount to null.
 */
package com.melrarix.app.core.model

data class GroupLastMessageDto(
    val id: Int,
    val content: String = "",
    val createdAt: String,
    val senderId: Int,
    val senderName: String? = null,
    /** Сколько участников прочитали. */
    val readCount: Int? = null
)
