/*
 * Computes per-axis scale factors so that video fills its container and the overflow is cropped,
 * then applies them as a centred TextureView matrix.
 */
package com.melrarix.app.feature.chats

import android.graphics.Matrix
import android.view.TextureView

fun computeInlineVideoFillTransform(
    videoAspect: Float?,
    containerWidthPx: Float,
    containerHeightPx: Float
): VideoTextureTransform? {
    // A null, non-finite or near-zero aspect yields null, and the caller then clears the
    // transform.
    val safeAspect = videoAspect?.takeIf { it.isFinite() && it > 0.01f } ?: return null
    if (containerWidthPx <= 0f || containerHeightPx <= 0f) return null
    val containerAspect = containerWidthPx / containerHeightPx
    // For example, 16:9 video (1.778) in a square container (1.0) gives scaleX 1.778 and scaleY 1,
    // which widens the frame and crops the sides.
    return if (safeAspect > containerAspect) {
        VideoTextureTransform(
            scaleX = safeAspect / containerAspect,
            scaleY = 1f
        )
    } else {
        VideoTextureTransform(
            scaleX = 1f,
            scaleY = containerAspect / safeAspect
        )
    }
}

fun applyInlineVideoFillTransform(
    textureView: TextureView,
    videoAspect: Float?,
    containerWidthPx: Float,
    containerHeightPx: Float
) {
    val transform = computeInlineVideoFillTransform(
        videoAspect = videoAspect,
        containerWidthPx = containerWidthPx,
        containerHeightPx = containerHeightPx
    )
    if (transform == null) {
        textureView.setTransform(null)
        return
    }
    // The pivot is the container centre, so equal amounts are cropped from both edges.
    val matrix = Matrix().apply {
        setScale(
            transform.scaleX,
            transform.scaleY,
            containerWidthPx / 2f,
            containerHeightPx / 2f
        )
    }
    textureView.setTransform(matrix)
}
