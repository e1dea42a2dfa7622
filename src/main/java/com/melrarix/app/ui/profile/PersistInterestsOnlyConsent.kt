/*
 * Saves an interests-only consent choice through persistTargetFeedConsent: interest targeting on,
 * feed slot personalization off, and the store's current feed-ads flag passed along as it is.
 */
package com.melrarix.app.ui.profile

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.settings.AppSettingsStore

internal suspend fun persistInterestsOnlyConsent(
    store: AppSettingsStore,
    container: AppContainer,
    onShowNotice: (String) -> Unit,
) = persistTargetFeedConsent(
    store = store,
    container = container,
    onShowNotice = onShowNotice,
    interestTargetingEnabled = true,
    feedSlotPersonalizationEnabled = false,
    feedAdsPersonalizationDisabled = store.feedAdsPersonalizationDisabled,
)
