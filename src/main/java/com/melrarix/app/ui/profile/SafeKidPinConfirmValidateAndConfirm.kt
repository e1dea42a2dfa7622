package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState

/**
 * Checks the PIN fields for the flow and hands the resulting hash to onSuccess: a new PIN (Setup,
 * Change) must be 4 to 8 digits and typed the same twice; verifying (VerifyDisable, VerifyAccess)
 * and Change need the stored PIN. A failed check leaves onSuccess uncalled and says why in
 * errorText.
 */
internal fun safeKidPinConfirmValidateAndConfirm(
    flow: SafeKidPinFlow,
    onSuccess: (SafeKidPinFlow, String) -> Unit,
    hashPin: (String) -> String,
    existingHash: String,
    errorText: MutableState<String?>,
    pin: MutableState<String>,
    repeatPin: MutableState<String>,
    currentPin: MutableState<String>,
) {
    val verified = when (flow) {
        SafeKidPinFlow.Setup -> true
        SafeKidPinFlow.Change -> hashPin(currentPin.value) == existingHash
        SafeKidPinFlow.VerifyDisable, SafeKidPinFlow.VerifyAccess -> hashPin(pin.value) == existingHash
    }
    if (!verified) {
        errorText.value = t("Неверный PIN-код.", "Wrong PIN.")
        return
    }
    if (flow == SafeKidPinFlow.Setup || flow == SafeKidPinFlow.Change) {
        if (!pin.value.matches(Regex("\\d{4,8}"))) {
            errorText.value = t("PIN-код: от 4 до 8 цифр.", "The PIN must be 4 to 8 digits.")
            return
        }
        if (pin.value != repeatPin.value) {
            errorText.value = t("PIN-коды не совпадают.", "The PINs do not match.")
            return
        }
    }
    errorText.value = null
    onSuccess(flow, if (flow == SafeKidPinFlow.Setup || flow == SafeKidPinFlow.Change) hashPin(pin.value) else existingHash)
}
