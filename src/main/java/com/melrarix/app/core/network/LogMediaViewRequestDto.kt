package com.melrarix.app.core.network

/**
 * Request data for one playback view: watched milliseconds, completion flag, device and optional
 * source.
 */
data class LogMediaViewRequestDto(
    val playbackUUID: String,
    val watchedMs: Int,
    val completed: Boolean,
    val deviceId: String,
    val source: String? = null
)
