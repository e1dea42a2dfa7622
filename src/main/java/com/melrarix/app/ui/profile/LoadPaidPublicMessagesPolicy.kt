/*
 * Fetches the public message policy from the API and copies its mode and price into the settings
 * model, then moves the slider to match the loaded price. On failure it stores a localized error
 * message instead. Both paths clear isLoading.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableDoubleState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.PublicDmPolicyMode

internal suspend fun AppContainer.loadPaidPublicMessagesPolicy(
    model: PaidPublicMessagesSettingsModel,
    priceSteps: List<Int>,
    sliderIndex: MutableDoubleState,
) {
    runCatching {
        api.fetchPublicDmPolicy()
    }.onSuccess { policy ->
        model.loadedPolicy = policy
        model.selectedMode = policy.mode
        // For ALLOW_ALL the server price is replaced by 10. Other modes clamp it to at least 1, so
        // 0 becomes 1.
        model.priceHearts =
            if (policy.mode == PublicDmPolicyMode.ALLOW_ALL) {
                10
            } else {
                policy.priceHearts.coerceAtLeast(1)
            }
        model.isLoading = false
        // Runs after priceHearts is set, so the slider reads the new price.
        model.syncSliderToModel(priceSteps, sliderIndex)
    }.onFailure {
        model.loadErrorMessage =
            ProfileSettingsL10n.choose(
                ru =
                    "Не удалось загрузить настройки. Проверь подключение и попробуй ещё раз.",
                en = "Could not load settings. Check your connection and try again.",
            )
        model.isLoading = false
    }
}
