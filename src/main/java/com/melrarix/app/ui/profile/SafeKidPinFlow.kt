/*
 * Lists four SafeKid PIN flows. The enum adds no behaviour of its own.
 */
package com.melrarix.app.ui.profile

internal enum class SafeKidPinFlow {
    Setup,
    VerifyDisable,
    VerifyAccess,
    Change
}
