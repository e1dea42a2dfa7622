/*
 * Delegates to the billing store's balance prefetch, suspending until it returns.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.calls.CallHeartsBillingStore

internal suspend fun chatAttachmentsPrefetchBalance(store: CallHeartsBillingStore) {
        store.prefetchBalanceIfPossible()
    }
