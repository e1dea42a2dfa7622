/*
 * Immutable pair of horizontal and vertical scale factors.
 */
package com.melrarix.app.feature.chats

data class VideoTextureTransform(
    val scaleX: Float,
    val scaleY: Float
)
