/*
 * Holds one peer record; id is required, and every other field defaults to null.
 */
package com.melrarix.app.core.model

data class GroupPeerDto(
    val id: Int,
    val publicId: String? = null,
    val username: String? = null,
    val avatar: String? = null,
    val email: String? = null,
)
