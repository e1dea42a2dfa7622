/*
 * Holds one chunk of an encoded video frame; frameId names the frame, and chunkIndex and
 * chunkTotal place this chunk among that frame's chunks.
 */
package com.melrarix.app.core.network

data class AnonCallVideoBinaryFrame(
    val roomId: String,
    val callId: String,
    val codec: String,
    val width: Int,
    val height: Int,
    val frameId: Long,
    val chunkIndex: Int,
    val chunkTotal: Int,
    val epoch: Int? = null,
    val data: ByteArray
)
