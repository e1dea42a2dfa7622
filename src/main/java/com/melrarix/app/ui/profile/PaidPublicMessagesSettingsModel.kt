/*
 * Holds Compose-observable editing state for a public DM policy and compares the chosen mode and
 * price against a loaded policy, which is set separately, to decide whether saving is allowed.
 * ALLOW_ALL always saves with price 0, and other modes save at least 1 heart.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.melrarix.app.core.model.PublicDmPolicy
import com.melrarix.app.core.model.PublicDmPolicyMode

internal class PaidPublicMessagesSettingsModel(initialPolicy: PublicDmPolicy = PublicDmPolicy()) {
    var selectedMode by mutableStateOf(initialPolicy.mode)

    /**
     * ALLOW_ALL starts the editable price at 10 rather than its stored value; other modes clamp
     * the stored price, so 0 becomes 1.
     */
    var priceHearts by mutableStateOf(
        if (initialPolicy.mode == PublicDmPolicyMode.ALLOW_ALL) {
            10
        } else {
            initialPolicy.priceHearts.coerceAtLeast(1)
        },
    )

    var loadedPolicy by mutableStateOf<PublicDmPolicy?>(null)

    var isLoading by mutableStateOf(true)

    var isSaving by mutableStateOf(false)

    var loadErrorMessage by mutableStateOf<String?>(null)

    val savePriceHearts: Int
        get() = if (selectedMode == PublicDmPolicyMode.ALLOW_ALL) {
            0
        } else {
            priceHearts.coerceAtLeast(1)
        }

    val hasChanges: Boolean
        get() {
            // Until loadedPolicy is assigned, nothing counts as changed.
            val policy = loadedPolicy ?: return false
            return policy.mode != selectedMode || policy.priceHearts != savePriceHearts
        }

    val canSave: Boolean
        get() = !isLoading &&
            !isSaving &&
            hasChanges &&
            (selectedMode == PublicDmPolicyMode.ALLOW_ALL || priceHearts > 0)
}
