/*
 * Forwards a tapped notification row to openActivity along with the scope, container, profile and
 * media state holders, chats, chat callback and context captured when the opener was built.
 * Because it implements (NotificationItemDto) -> Unit, the screen can hand it to a row as the
 * row's click handler.
 */
package com.melrarix.app.ui.notifications

import com.melrarix.app.core.model.NotificationItemDto

/** Forwards a tapped notification row to [openActivity] with the screen's captured state. */
internal class ActivityRowOpener(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val activities: androidx.compose.runtime.MutableState<List<NotificationItemDto>>,
    private val container: com.melrarix.app.core.AppContainer,
    private val profileData: androidx.compose.runtime.MutableState<com.melrarix.app.core.model.PublicProfileDto?>,
    private val profileCommunity: androidx.compose.runtime.MutableState<com.melrarix.app.core.model.PublicProfileCommunityDto?>,
    private val profileStats: androidx.compose.runtime.MutableState<com.melrarix.app.core.model.UserStatsResponse?>,
    private val profileMedia: androidx.compose.runtime.MutableState<List<com.melrarix.app.core.model.ProfileMediaItemDto>>,
    private val profileMediaError: androidx.compose.runtime.MutableState<String?>,
    private val profileUserId: androidx.compose.runtime.MutableState<Int?>,
    private val profileRoute: androidx.compose.runtime.MutableState<NotificationProfileRoute?>,
    private val mediaRoute: androidx.compose.runtime.MutableState<NotificationMediaRoute?>,
    private val profileNotice: androidx.compose.runtime.MutableState<String?>,
    private val availableChats: List<com.melrarix.app.core.model.GroupDto>,
    private val onOpenChat: (com.melrarix.app.core.model.GroupDto) -> Unit,
    private val context: android.content.Context,
) : (NotificationItemDto) -> Unit {
    /**
     * Runs once per tap with that row's item and keeps no result, so every tap is a fresh call.
     */
    override fun invoke(item: NotificationItemDto) {
        // The MutableState holders themselves are passed, so openActivity sees each holder's
        // current value at tap time. availableChats is a plain list fixed at construction, so
        // later chat changes reach this call only if a new opener is built.
        openActivity(scope, activities, container, profileData, profileCommunity, profileStats, profileMedia, profileMediaError, profileUserId, profileRoute, mediaRoute, profileNotice, availableChats, onOpenChat, context, item)
    }
}
