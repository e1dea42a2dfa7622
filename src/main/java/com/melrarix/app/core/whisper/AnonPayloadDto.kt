/*
 * Holds the payload nested in an AnonBufferedEnvelope: profile fields, a secret, message ids,
 * attachments and reply context. Each field is nullable and null by default, so JSON that lacks a
 * key leaves that field null.
 */
package com.melrarix.app.core.whisper

import com.melrarix.app.core.model.MessageAttachmentDto

data class AnonPayloadDto(
    val type: String? = null,
    val consent: Boolean? = null,
    val contentProtectionEnabled: Boolean? = null,
    val username: String? = null,
    val avatarURL: String? = null,
    val secret: String? = null,
    val ids: List<Int>? = null,
    val attachments: List<MessageAttachmentDto>? = null,
    val replyToId: Int? = null,
    val replyToContent: String? = null,
    val replyToSenderName: String? = null,
    val replyToSenderUsername: String? = null,
    val replyToIsCurrentSender: Boolean? = null,
    val clientId: String? = null,
)
