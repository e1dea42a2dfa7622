/*
 * Builds a no-argument callback that hands every input to safeKidPinConfirmValidateAndConfirm when
 * run. It passes the MutableState holders, not their values, so the helper sees pin, repeatPin and
 * currentPin as they are at click time.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState

internal fun safeKidPinConfirm(
    flow: SafeKidPinFlow,
    onSuccess: (SafeKidPinFlow, String) -> Unit,
    hashPin: (String) -> String,
    existingHash: String,
    errorText: MutableState<String?>,
    pin: MutableState<String>,
    repeatPin: MutableState<String>,
    currentPin: MutableState<String>,
): () -> Unit =
    {
        safeKidPinConfirmValidateAndConfirm(
            flow = flow,
            onSuccess = onSuccess,
            hashPin = hashPin,
            existingHash = existingHash,
            errorText = errorText,
            pin = pin,
            repeatPin = repeatPin,
            currentPin = currentPin,
        )
    }
