/*
 * Turns one saved custom referral code on or off by its id through the API, reloads on success and
 * reports failures through onError.
 */
package com.melrarix.app.ui.profile

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ReferralCustomCodeActiveRequestDto
import com.melrarix.app.core.model.ReferralCustomCodeItemDto

internal suspend fun setReferralCustomCodeActive(
    container: AppContainer,
    code: ReferralCustomCodeItemDto,
    newValue: Boolean,
    onError: (String?) -> Unit,
    onTogglingCodeId: (Int?) -> Unit,
    refresh: suspend () -> Unit,
) {
    runCatching {
        container.api.setReferralCustomCodeActive(
            ReferralCustomCodeActiveRequestDto(
                id = code.id,
                active = newValue,
            ),
        )
    }.onSuccess {
        // Awaited before the marker is cleared, so the row stays marked as toggling until the
        // reload ends.
        refresh()
    }.onFailure {
        onError(
            it.message
                ?: t("Не удалось обновить активный код.", "Failed to update active code."),
        )
    }
    // Clears the toggling marker after both outcomes. This function only clears it, and setting it
    // to the code's id is left to the caller.
    onTogglingCodeId(null)
}
