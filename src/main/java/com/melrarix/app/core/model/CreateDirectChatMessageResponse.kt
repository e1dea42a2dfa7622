/*
 * Holds the result of creating a direct chat message; every field is nullable and defaults to
 * null, so any may be absent.
 */
package com.melrarix.app.core.model

data class CreateDirectChatMessageResponse(
    val chatId: Int? = null,
    val group: GroupDto? = null,
    val groupId: Int? = null,
    val messageId: Int? = null,
    val charged: Boolean? = null,
    val chargedAmount: Int? = null,
    val policyMode: PublicDmPolicyMode? = null
)
