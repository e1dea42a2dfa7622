package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState

/** Marks the privacy screen's own sign-out as running (true) or done (false). */
internal fun privacySelfRevokeSetSelfRevoking(isSelfRevoking: MutableState<Boolean>, value: Boolean) {
    isSelfRevoking.value = value
}
