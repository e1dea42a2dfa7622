/*
 * Carries a media item, whether to open its comments (false by default) and an optional comment id
 * (null by default).
 */
package com.melrarix.app.ui.notifications

import com.melrarix.app.core.model.ProfileMediaItemDto

internal data class NotificationMediaRoute(
    val item: ProfileMediaItemDto,
    val openComments: Boolean = false,
    val initialCommentId: Int? = null,
)
