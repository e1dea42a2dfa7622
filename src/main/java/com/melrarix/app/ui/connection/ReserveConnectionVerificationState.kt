/*
 * Lists the outcomes of checking a reserve connection; allowsSavingEnabledState maps each one to
 * whether the enabled setting may be saved.
 */
package com.melrarix.app.ui.connection

sealed interface ReserveConnectionVerificationState {

    data object Disabled : ReserveConnectionVerificationState

    data object InvalidFormat : ReserveConnectionVerificationState

    data object Checking : ReserveConnectionVerificationState

    data object BuiltIn : ReserveConnectionVerificationState

    data object Verified : ReserveConnectionVerificationState

    data class Failed(val message: String) : ReserveConnectionVerificationState

    /**
     * The when is exhaustive, so a new state won't compile until classified here.
     */
    fun allowsSavingEnabledState(): Boolean =
        when (this) {
            Disabled,
            BuiltIn,
            Verified -> true

            InvalidFormat,
            Checking,
            is Failed -> false
        }
}
