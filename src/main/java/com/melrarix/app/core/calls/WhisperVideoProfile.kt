/*
 * Holds the resolution, a bitrate range in kbps, and a frame-rate range.
 */
package com.melrarix.app.core.calls

data class WhisperVideoProfile(
    val width: Int,
    val height: Int,
    val minBitrateKbps: Int,
    val maxBitrateKbps: Int,
    val minFps: Double,
    val maxFps: Double,
)
