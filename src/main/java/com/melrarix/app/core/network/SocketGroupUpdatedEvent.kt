/*
 * Carries a group id together with the group data for it.
 */
package com.melrarix.app.core.network

import com.melrarix.app.core.model.GroupDto

data class SocketGroupUpdatedEvent(
    val groupId: Int,
    val group: GroupDto
)
