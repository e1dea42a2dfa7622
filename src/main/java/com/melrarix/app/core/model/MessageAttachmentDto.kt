package com.melrarix.app.core.model

/**
 * Only id, type and url are required; every other field defaults to null when absent.
 */
data class MessageAttachmentDto(
    val id: Int,
    val type: String,
    val url: String,
    val storageKey: String? = null,
    val thumbnailUrl: String? = null,
    val thumbnailKey: String? = null,
    val fileName: String? = null,
    val fileSize: Int? = null,
    val mimeType: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val durationSec: Int? = null,
    val waveform: List<Int>? = null,
    val encodeProfile: String? = null,
    // Set on the app side to the downloaded copy; the server never sends it.
    val localUri: String? = null,
)
