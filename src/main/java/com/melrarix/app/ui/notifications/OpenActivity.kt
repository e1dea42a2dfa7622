package com.melrarix.app.ui.notifications

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.NotificationItemDto
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.PublicProfileCommunityDto
import com.melrarix.app.core.model.PublicProfileDto
import com.melrarix.app.core.model.UserStatsResponse
import com.melrarix.app.core.network.ApiErrorParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opens what a tapped row is about: a system or chat row opens its chat from [availableChats]
 * (a notice if it isn't there), a media row its video (comments open when the row names a
 * comment), anything else the actor's profile through [openProfile].
 */
@Suppress("UNUSED_PARAMETER")
internal fun openActivity(
    scope: CoroutineScope,
    activities: MutableState<List<NotificationItemDto>>,
    container: AppContainer,
    profileData: MutableState<PublicProfileDto?>,
    profileCommunity: MutableState<PublicProfileCommunityDto?>,
    profileStats: MutableState<UserStatsResponse?>,
    profileMedia: MutableState<List<ProfileMediaItemDto>>,
    profileMediaError: MutableState<String?>,
    profileUserId: MutableState<Int?>,
    profileRoute: MutableState<NotificationProfileRoute?>,
    mediaRoute: MutableState<NotificationMediaRoute?>,
    profileNotice: MutableState<String?>,
    availableChats: List<GroupDto>,
    onOpenChat: (GroupDto) -> Unit,
    context: Context,
    item: NotificationItemDto,
) {
    val isSystem = item.isSystem || NotificationUiCategory.fromApiValue(item.category) == NotificationUiCategory.System
    val mediaId = item.entityId.takeIf { item.entityType == "media" }
    when {
        isSystem || item.groupId != null -> {
            markActivityRead(scope, activities, container, item)
            val chat = availableChats.firstOrNull { it.id == item.groupId }
            when {
                chat != null -> onOpenChat(chat)
                isSystem -> profileNotice.value = NotificationsL10n.systemChatMissing()
                else -> profileNotice.value = NotificationsL10n.chatMissing()
            }
        }
        mediaId != null && item.ownerId != null -> {
            markActivityRead(scope, activities, container, item)
            scope.launch {
                runCatching { container.api.userMedia(item.ownerId).items.first { it.id == mediaId } }
                    .onSuccess { mediaRoute.value = NotificationMediaRoute(it, openComments = item.commentId != null, initialCommentId = item.commentId) }
                    .onFailure { profileNotice.value = ApiErrorParser.toMessage(it) }
            }
        }
        else -> openProfile(scope, activities, container, profileData, profileCommunity, profileStats, profileMedia, profileMediaError, profileUserId, profileRoute, item)
    }
}
