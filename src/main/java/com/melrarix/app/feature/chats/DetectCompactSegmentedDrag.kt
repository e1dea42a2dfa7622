/*
 * Lets a horizontal drag choose a segment in a segmented control by matching the touch x position
 * to the nearest segment centre and reporting the second value of that segment's pair.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlin.math.abs

internal suspend fun <E> PointerInputScope.detectCompactSegmentedDrag(
    enableDragSelection: Boolean,
    items: List<Pair<E, E>>,
    density: Density,
    selected: E,
    onSelect: (E) -> Unit,
    outerPadding: Dp,
    itemSpacing: Dp,
) {
    // No detector is installed when drag selection is off or there are no segments, which also
    // keeps the later division by items.size away from zero.
    if (!enableDragSelection || items.isEmpty()) return
    // Both callbacks work out the layout again from the current width. Example: width 300, padding
    // 10, spacing 4 and three items give inner 280, segment width (280 - 8) / 3 ≈ 90.67 and
    // centres ≈ 55.3, 150 and 244.7.
    detectHorizontalDragGestures(
        onDragStart = { offset ->
            val outerPx = with(density) { outerPadding.toPx() }
            val gapPx = with(density) { itemSpacing.toPx() }
            val inner = size.width - outerPx * 2
            if (inner <= 0f) return@detectHorizontalDragGestures
            val segmentWidth = (inner - gapPx * (items.size - 1)) / items.size
            val centers = items.indices.map { index ->
                outerPx + segmentWidth / 2f + index * (gapPx + segmentWidth)
            }
            val nearest = centers.withIndex().minByOrNull { abs(it.value - offset.x) }?.index
            val value = nearest?.let { items.getOrNull(it)?.second }
            if (value != null && value != selected) onSelect(value)
        },
        onHorizontalDrag = { change, _ ->
            val outerPx = with(density) { outerPadding.toPx() }
            val gapPx = with(density) { itemSpacing.toPx() }
            val inner = size.width - outerPx * 2
            if (inner <= 0f) return@detectHorizontalDragGestures
            val segmentWidth = (inner - gapPx * (items.size - 1)) / items.size
            val centers = items.indices.map { index ->
                outerPx + segmentWidth / 2f + index * (gapPx + segmentWidth)
            }
            val nearest = centers.withIndex().minByOrNull { abs(it.value - change.position.x) }?.index
            val value = nearest?.let { items.getOrNull(it)?.second }
            if (value != null) {
                if (value != selected) onSelect(value)
                // The change is consumed whenever a segment matches, even one that is already
                // selected, so other pointer handlers see this drag as handled.
                change.consume()
            }
        },
    )
}
