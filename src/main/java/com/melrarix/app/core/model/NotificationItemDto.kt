/*
 * Holds one notification. Only id, category, title and createdAt have no defaults and must always
 * be given. Every other field is optional: the nullable ones default to null, and isSystem
 * defaults to false.
 */
package com.melrarix.app.core.model

data class NotificationItemDto(
    val id: Int,
    val category: String,
    val title: String,
    val subtitle: String? = null,
    val createdAt: String,
    val readAt: String? = null,
    val entityType: String? = null,
    val entityId: Int? = null,
    val commentId: Int? = null,
    val donationHearts: Int? = null,
    val actor: NotificationActorDto? = null,
    val isSystem: Boolean = false,
    val routeKind: String? = null,
    val groupId: Int? = null,
    val isDm: Boolean? = null,
    val ownerId: Int? = null
)
