/*
 * Reports whether a buffered message has something to display; text kinds need non-blank content,
 * media and voice accept content or attachments.
 */
@file:JvmName("WhisperMessageStoreKt")

package com.melrarix.app.core.whisper

import java.util.Locale

fun WhisperBufferedMessage.isUserVisible(): Boolean {
    return when (kind.trim().uppercase(Locale.ROOT)) {
        "TEXT" -> !content.isNullOrBlank()
        "MEDIA" -> !content.isNullOrBlank() || !attachments.isNullOrEmpty()
        "VOICE" -> !content.isNullOrBlank() || !attachments.isNullOrEmpty()
        else -> false
    }
}
