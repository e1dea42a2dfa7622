package com.melrarix.app.ui.profile

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UpdateFeedConsentRequestDto
import com.melrarix.app.core.network.ApiErrorParser
import com.melrarix.app.core.settings.AppSettingsStore

/**
 * Sends the TargetFeed consent to the server (its flags say "disabled" where these say "enabled")
 * and stores what the server kept; a failure stores nothing and shows a notice.
 */
internal suspend fun persistTargetFeedConsent(
    store: AppSettingsStore,
    container: AppContainer,
    onShowNotice: (String) -> Unit,
    interestTargetingEnabled: Boolean,
    feedSlotPersonalizationEnabled: Boolean,
    feedAdsPersonalizationDisabled: Boolean,
) {
    runCatching {
        container.api.updateFeedConsent(
            UpdateFeedConsentRequestDto(interestTargetingEnabled, !feedSlotPersonalizationEnabled, feedAdsPersonalizationDisabled)
        )
    }.onSuccess {
        store.updateFeedConsent(it.termsAccepted, it.feedPersonalizationDisabled, it.adsPersonalizationDisabled)
    }.onFailure { onShowNotice(ApiErrorParser.toMessage(it)) }
}
