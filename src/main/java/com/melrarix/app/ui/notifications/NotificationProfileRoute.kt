/*
 * Pairs an integer user id with a PublicProfileDto.
 */
package com.melrarix.app.ui.notifications

import com.melrarix.app.core.model.PublicProfileDto

internal data class NotificationProfileRoute(
    val userId: Int,
    val profile: PublicProfileDto,
)
