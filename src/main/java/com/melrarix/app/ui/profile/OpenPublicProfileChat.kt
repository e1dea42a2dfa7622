/*
 * Opens a chat with another user from their public profile and keeps openingChat true for the
 * whole attempt. If the DM policy is still unknown, it is filled in once and then passed to
 * resolvePublicProfileCloudChat. A resulting chat is published through openedChat, while a null
 * result or a thrown error becomes a notice.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.PublicDmPolicy
import com.melrarix.app.core.model.PublicProfileDto
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun openPublicProfileChat(
    currentUserId: Int,
    userId: Int,
    container: AppContainer,
    profile: PublicProfileDto?,
    onShowNotice: (String) -> Unit,
    openingChat: MutableState<Boolean>,
    publicDmPolicy: MutableState<PublicDmPolicy?>,
    openedChat: MutableState<GroupDto?>
) {
    openingChat.value = true
    try {
        if (publicDmPolicy.value == null && currentUserId != userId) {
            // runCatching discards a failed lookup, so the chat attempt still goes ahead with a
            // null policy. A reply without a policy leaves the state untouched.
            val fetched = runCatching {
                container.api.publicProfile(
                    profile?.username?.takeIf(String::isNotBlank) ?: userId.toString()
                )
            }.getOrNull()
            fetched?.publicDmPolicy?.let { publicDmPolicy.value = it }
        }
        val opened = resolvePublicProfileCloudChat(
            container = container,
            userId = userId,
            profileHint = profile,
            publicDmPolicy = publicDmPolicy.value
        )
        if (opened != null) {
            openedChat.value = opened
        } else {
            onShowNotice("Не удалось открыть чат.")
        }
    } catch (error: Throwable) {
        onShowNotice(ApiErrorParser.toMessage(error))
    } finally {
        openingChat.value = false
    }
}
