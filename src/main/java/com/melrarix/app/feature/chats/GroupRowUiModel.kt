/*
 * Immutable display data for one row; the unread count and hasUnread flag are set separately.
 */
package com.melrarix.app.feature.chats

internal data class GroupRowUiModel(
    val title: String,
    val preview: String,
    val timestamp: String?,
    val deliveryGlyph: DeliveryGlyphKind,
    val isSystemContact: Boolean,
    val unread: Int,
    val hasUnread: Boolean,
)
