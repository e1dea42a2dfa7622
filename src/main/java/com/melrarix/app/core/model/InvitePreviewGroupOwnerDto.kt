/*
 * Owner name, username and avatar nested in a group preview, all optional.
 */
package com.melrarix.app.core.model

data class InvitePreviewGroupOwnerDto(
    val name: String? = null,
    val username: String? = null,
    val avatar: String? = null
)
