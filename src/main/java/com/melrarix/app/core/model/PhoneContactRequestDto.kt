/*
 * A phone contact request with a required id and createdAt; sender details, chat mode, invite
 * token and message may be null.
 */
package com.melrarix.app.core.model

data class PhoneContactRequestDto(
    val id: Int,
    val senderPhone: String? = null,
    val senderCode: String? = null,
    val chatMode: PhoneChatMode? = null,
    val e2eInviteToken: String? = null,
    val senderName: String? = null,
    val message: String? = null,
    val createdAt: String
)
