/*
 * Pairs a value of any type with a label; the badge count defaults to zero.
 */
package com.melrarix.app.feature.chats

private data class AdaptiveSegmentItem<T>(
    val value: T,
    val label: String,
    val badgeCount: Int = 0
)
