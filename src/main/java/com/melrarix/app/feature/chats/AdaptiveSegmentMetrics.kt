/*
 * Holds two float lists, segment widths and positions, both in pixels.
 */
package com.melrarix.app.feature.chats

private data class AdaptiveSegmentMetrics(
    val widthsPx: List<Float>,
    val positionsPx: List<Float>
)
