/*
 * Every field is nullable and defaults to null, so readers must handle chatId, id and group all
 * being absent.
 */
package com.melrarix.app.core.model

data class OpenDirectChatResponse(
    val chatId: Int? = null,
    val id: Int? = null,
    val group: GroupDto? = null
)
