/*
 * Sends the selected mode and savePriceHearts to the API while isSaving is true. On success, the
 * model's policy, mode and price are replaced by the server's reply and a localized confirmation
 * is shown. On failure, a localized error notice is shown and those fields stay unchanged.
 */
package com.melrarix.app.ui.profile

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.PublicDmPolicyMode
import com.melrarix.app.core.model.PublicDmPolicyUpdateRequestDto

internal suspend fun PaidPublicMessagesSettingsModel.savePaidPublicMessagesPolicy(
    container: AppContainer,
    onShowNotice: (String) -> Unit,
) {
    isSaving = true
    runCatching {
        container.api.updatePublicDmPolicy(
            PublicDmPolicyUpdateRequestDto(
                mode = selectedMode,
                priceHearts = savePriceHearts,
            ),
        )
    }.onSuccess { policy ->
        loadedPolicy = policy
        selectedMode = policy.mode
        // Same rule as on load: ALLOW_ALL resets the price to 10, and other modes clamp the
        // returned price to at least 1.
        priceHearts =
            if (policy.mode == PublicDmPolicyMode.ALLOW_ALL) {
                10
            } else {
                policy.priceHearts.coerceAtLeast(1)
            }
        onShowNotice(
            ProfileSettingsL10n.choose(
                ru = "Настройки сообщений обновлены.",
                en = "Message settings updated.",
            ),
        )
    }.onFailure {
        onShowNotice(
            ProfileSettingsL10n.choose(
                ru = "Не удалось сохранить настройки сообщений.",
                en = "Could not save message settings.",
            ),
        )
    }
    // runCatching absorbs the request's failure, so this line runs after both outcomes.
    isSaving = false
}
