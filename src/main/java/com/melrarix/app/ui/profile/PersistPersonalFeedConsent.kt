/*
 * Saves a full personal-feed consent choice through persistTargetFeedConsent: interest targeting
 * and feed slot personalization both on, and the store's current feed-ads flag passed along as it
 * is.
 */
package com.melrarix.app.ui.profile

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.settings.AppSettingsStore

internal suspend fun persistPersonalFeedConsent(
    store: AppSettingsStore,
    container: AppContainer,
    onShowNotice: (String) -> Unit,
) = persistTargetFeedConsent(
    store = store,
    container = container,
    onShowNotice = onShowNotice,
    interestTargetingEnabled = true,
    feedSlotPersonalizationEnabled = true,
    feedAdsPersonalizationDisabled = store.feedAdsPersonalizationDisabled,
)
