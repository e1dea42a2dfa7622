/*
 * Turns a tap on a notification row into a call to openProfile. It passes the coroutine scope, the
 * app container, the activities holder and the profile state holders, together with the tapped
 * item. Implementing (NotificationItemDto) -> Unit lets an instance stand in directly for a row's
 * click lambda.
 */
package com.melrarix.app.ui.notifications

import com.melrarix.app.core.model.NotificationItemDto

/** Forwards a tapped notification row to [openProfile] with the screen's captured state. */
internal class ProfileMediaRowOpener(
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
     * Each tap forwards straight through and nothing is cached, so tapping the same item twice
     * calls openProfile twice.
     */
    override fun invoke(item: NotificationItemDto) {
        // State holders are passed rather than their values, so openProfile reads what each holds
        // at tap time, not at construction.
        openProfile(scope, activities, container, profileData, profileCommunity, profileStats, profileMedia, profileMediaError, profileUserId, profileRoute, item)
    }
}
