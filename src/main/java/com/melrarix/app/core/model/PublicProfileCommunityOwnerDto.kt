/*
 * Describes a community's owner; name, username and avatar all default to null.
 */
package com.melrarix.app.core.model

data class PublicProfileCommunityOwnerDto(
    val name: String? = null,
    val username: String? = null,
    val avatar: String? = null
)
