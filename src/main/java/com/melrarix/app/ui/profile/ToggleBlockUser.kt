/*
 * Blocks or unblocks a user depending on blockedByMe, and keeps blockingUser true until the
 * request finishes or fails.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun toggleBlockUser(
    container: AppContainer,
    userId: Int,
    onShowNotice: (String) -> Unit,
    blockingUser: MutableState<Boolean>,
    blockedByMe: MutableState<Boolean?>,
    followOverride: MutableState<Boolean?>
) {
    blockingUser.value = true
    try {
        // Only a value known to be true leads to unblocking. Null and false both take the block
        // path.
        if (blockedByMe.value == true) {
            val response = container.api.unblockUser(userId)
            // The stored state comes from the server reply rather than being flipped locally.
            blockedByMe.value = response.blocked
            onShowNotice(ProfileEditL10n.choose("Пользователь разблокирован.", "User unblocked."))
        } else {
            val response = container.api.blockUser(userId)
            blockedByMe.value = response.blocked
            // Blocking also forces the follow state to false. Unblocking leaves followOverride
            // unchanged.
            followOverride.value = false
            onShowNotice(ProfileEditL10n.choose("Пользователь заблокирован.", "User blocked."))
        }
    } catch (error: Throwable) {
        onShowNotice(ApiErrorParser.toMessage(error))
    } finally {
        blockingUser.value = false
    }
}
