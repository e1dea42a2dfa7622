/*
 * Sends a profile report for one user and keeps reportingUser true until the call ends. A notice
 * is shown whether the call succeeds or fails.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ReportUserRequest
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun reportPublicProfileUser(
    container: AppContainer,
    userId: Int,
    onShowNotice: (String) -> Unit,
    reportingUser: MutableState<Boolean>
) {
    reportingUser.value = true
    try {
        // The reason is always "profile". If this call throws, the success notice is skipped and
        // the error is turned into a message instead.
        container.api.reportUser(
            id = userId,
            body = ReportUserRequest(reason = "profile")
        )
        onShowNotice(ProfileEditL10n.choose("Жалоба отправлена.", "Report sent."))
    } catch (error: Throwable) {
        onShowNotice(ApiErrorParser.toMessage(error))
    } finally {
        reportingUser.value = false
    }
}
