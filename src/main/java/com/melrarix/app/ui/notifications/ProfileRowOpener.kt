/*
 * Forwards a tapped notification row to openProfile with the scope, container and profile state
 * holders captured when the opener was built. It implements (NotificationItemDto) -> Unit, so it
 * can serve as a row's click handler.
 */
package com.melrarix.app.ui.notifications

import com.melrarix.app.core.model.NotificationItemDto

/** Forwards a tapped notification row to [openProfile] with the screen's captured state. */
internal class ProfileRowOpener(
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
) : (NotificationItemDto) -> Unit {
    /**
     * Called once per tap with the tapped item, and no state from earlier taps is kept here.
     */
    override fun invoke(item: NotificationItemDto) {
        // Arguments are positional with the item last, and each holder is passed as is, so
        // openProfile works with its current value.
        openProfile(scope, activities, container, profileData, profileCommunity, profileStats, profileMedia, profileMediaError, profileUserId, profileRoute, item)
    }
}
