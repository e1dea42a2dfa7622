/*
 * Describes one attachment sent with a message. Only type and url are required, and every other
 * field defaults to null. Waveform is a plain list of integers, and size, dimensions and duration
 * get no range checks here.
 */
package com.melrarix.app.core.model

data class SendMessageAttachmentDto(
    val attachmentId: Int? = null,
    val type: String,
    val url: String,
    val storageKey: String? = null,
    val thumbnailUrl: String? = null,
    val thumbnailKey: String? = null,
    val fileName: String? = null,
    val fileSize: Long? = null,
    val mimeType: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val durationSec: Int? = null,
    val waveform: List<Int>? = null,
    val sourceHash: String? = null,
    val encodeProfile: String? = null
)
