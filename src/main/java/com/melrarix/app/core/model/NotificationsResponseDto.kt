/*
 * Wraps a list of notifications, and items defaults to an empty list when it is not supplied.
 */
package com.melrarix.app.core.model

data class NotificationsResponseDto(
    val items: List<NotificationItemDto> = emptyList()
)
