/*
 * Preview height is the maximum height, rounded and at least 1. A blurred wide canvas uses a fixed
 * 0.74 width ratio. Otherwise the width follows the aspect ratio, capped at the height.
 */
package com.melrarix.app.feature.chats

import kotlin.math.roundToInt

fun computeChatMediaPreviewSizePx(
    maxVisualHeightPx: Float,
    visualAspectRatio: Float,
    useBlurredWideCanvas: Boolean
): ChatMediaPreviewSizePx {
    val safeMaxHeight = maxVisualHeightPx.coerceAtLeast(1f)
    val safeAspect = visualAspectRatio
        .takeIf { it.isFinite() && it > 0.01f }
        ?: 1f
    return if (useBlurredWideCanvas) {
        ChatMediaPreviewSizePx(
            width = (safeMaxHeight * 0.74f).coerceAtLeast(1f).roundToInt(),
            height = safeMaxHeight.roundToInt().coerceAtLeast(1)
        )
    } else {
        ChatMediaPreviewSizePx(
            width = (safeMaxHeight * safeAspect).coerceAtMost(safeMaxHeight).coerceAtLeast(1f).roundToInt(),
            height = safeMaxHeight.roundToInt().coerceAtLeast(1)
        )
    }
}
