/*
 * Describes the owner of a profile media item; only id is required, other fields default to null.
 */
package com.melrarix.app.core.model

data class ProfileMediaOwnerDto(
    val id: Int,
    val username: String? = null,
    val avatar: String? = null,
    val name: String? = null,
)
