/*
 * Turns a tap on a notification row into a call to openActivity. The call carries the coroutine
 * scope, the app container, the screen's profile and media state holders, the chat list, the chat
 * callback and an Android context. The class implements (NotificationItemDto) -> Unit, so an
 * instance can be passed to a row anywhere a click lambda is expected.
 */
package com.melrarix.app.ui.notifications

import com.melrarix.app.core.model.NotificationItemDto

/** Forwards a tapped notification row to [openActivity] with the screen's captured state. */
internal class ActivityMediaRowOpener(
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
     * Each tap calls this with the tapped item, and nothing from earlier taps is kept, so tapping
     * the same row twice runs openActivity twice.
     */
    override fun invoke(item: NotificationItemDto) {
        // Arguments are matched by position, with the item last. profileMediaError and
        // profileNotice are both MutableState<String?>, so swapping them here would still compile
        // but would send text to the wrong holder.
        openActivity(scope, activities, container, profileData, profileCommunity, profileStats, profileMedia, profileMediaError, profileUserId, profileRoute, mediaRoute, profileNotice, availableChats, onOpenChat, context, item)
    }
}
