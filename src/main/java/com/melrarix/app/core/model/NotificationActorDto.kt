/*
 * Holds an id, username, name and avatar, each nullable with a null default.
 */
package com.melrarix.app.core.model

data class NotificationActorDto(
    val id: Int? = null,
    val username: String? = null,
    val name: String? = null,
    val avatar: String? = null,
)
