/*
 * The four admin permission flags default to true when omitted, while groupId and isOwner default
 * to null.
 */
package com.melrarix.app.core.model

data class GroupAdminPermissionsDto(
    val groupId: Int? = null,
    val adminCanDeleteMessages: Boolean = true,
    val adminCanMuteUsers: Boolean = true,
    val adminCanBlockUsers: Boolean = true,
    val adminCanRemoveUsers: Boolean = true,
    val isOwner: Boolean? = null
)
