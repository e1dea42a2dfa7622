/*
 * Shows at most one hearts billing dialog during a call, picked from the runtime state by a when
 * with fixed priority. Dismissals are remembered in caller-held state keyed by the value that
 * raised the dialog. The same error text or the same grace end time is therefore not shown again,
 * while a new value reopens the dialog. The buttons call the runtime to accept, decline or request
 * sponsor billing.
 */
package com.melrarix.app.ui.calls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.melrarix.app.core.calls.KSMPCallBillingMode
import com.melrarix.app.core.calls.KSMPVoiceCallRuntime
import com.melrarix.app.core.calls.KSMPVoiceRuntimeState
import com.melrarix.app.ui.calls.ComposableSingletonsKSMPCallSessionOverlay as CallOverlaySingletons

/**
 * The call overlay's hearts dialogs, from the runtime's billing state: a billing error, the peer's
 * request to pay for the call, the payer's one-minute grace after the balance ran out, and the
 * payer's own request to the peer. One shows at a time, in that order.
 */
@Composable
internal fun CallBillingDialogs(
    state: KSMPVoiceRuntimeState,
    runtime: KSMPVoiceCallRuntime,
    sponsorAskOpen: MutableState<Boolean>,
    graceDismissedAt: MutableState<Long?>,
    errorDismissed: MutableState<String?>,
) {
    // Read once into locals so that every branch and its click callbacks see the same value.
    val error = state.billingError
    val graceEndsAt = state.sponsorGraceEndsAtMs
    when {
        // Shown while the current error differs from the last dismissed one. Dismissing stores the
        // error text, so that same text stays hidden until errorDismissed is cleared, as the
        // sponsor accept button does.
        error != null && errorDismissed.value != error -> Dialog(onDismissRequest = { errorDismissed.value = error }) {
            Surface(shape = RoundedCornerShape(24.dp), color = Color(0xFF1C2228), modifier = Modifier.testTag("call_billing_error")) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The close button, an outside tap and the OK button all record the same
                    // dismissal.
                    Surface(
                        onClick = { errorDismissed.value = error },
                        shape = CircleShape,
                        color = Color.White.copy(alpha = 0.12f),
                        modifier = Modifier.align(Alignment.End).size(28.dp),
                        content = CallOverlaySingletons.closeGlyph,
                    )
                    Text(error, color = Color.White)
                    Surface(
                        onClick = { errorDismissed.value = error },
                        shape = RoundedCornerShape(16.dp),
                        color = Color(0xFF3B82F6),
                        modifier = Modifier.fillMaxWidth().testTag("call_billing_error_ok"),
                        content = CallOverlaySingletons.okActionText,
                    )
                }
            }
        }
        // onDismissRequest does nothing, so a back press or an outside tap cannot close this
        // request. Only accept or decline ends it.
        state.incomingSponsorRequested -> AlertDialog(
            onDismissRequest = {},
            title = CallOverlaySingletons.continueCallTitle,
            text = { Text(pick("Собеседник просит оплатить звонок", "Your peer asks you to pay for this call")) },
            confirmButton = {
                TextButton(
                    // A closed error shows again if this try is refused too.
                    onClick = { errorDismissed.value = null; runtime.acceptSponsorBilling() },
                    modifier = Modifier.testTag("call_sponsor_accept"),
                    content = CallOverlaySingletons.continueButtonText,
                )
            },
            dismissButton = {
                TextButton(onClick = runtime::declineSponsorBilling, modifier = Modifier.testTag("call_sponsor_decline"), content = CallOverlaySingletons.declineButtonText)
            },
        )
        // Only the payer sees the grace dialog. Dismissal is keyed by graceEndsAt, so a later
        // grace period with a new end time shows the dialog again.
        graceEndsAt != null && state.billingMode == KSMPCallBillingMode.PAYER && graceDismissedAt.value != graceEndsAt -> AlertDialog(
            onDismissRequest = { graceDismissedAt.value = graceEndsAt },
            title = CallOverlaySingletons.balanceEmptyTitle,
            text = CallOverlaySingletons.continueAtPeerExpenseText,
            confirmButton = {
                TextButton(
                    onClick = { graceDismissedAt.value = graceEndsAt; runtime.requestSponsorBilling() },
                    modifier = Modifier.testTag("call_grace_continue"),
                    content = CallOverlaySingletons.continueButtonText,
                )
            },
            dismissButton = {
                TextButton(onClick = { graceDismissedAt.value = graceEndsAt }, modifier = Modifier.testTag("call_grace_decline"), content = CallOverlaySingletons.declineButtonText)
            },
        )
        // Lowest priority, and opened only from caller state. Every button and dismissal closes it
        // by clearing that flag, and only the request button also calls the runtime.
        sponsorAskOpen.value -> AlertDialog(
            onDismissRequest = { sponsorAskOpen.value = false },
            title = CallOverlaySingletons.heartsAndCallTitle,
            confirmButton = {
                TextButton(
                    onClick = { sponsorAskOpen.value = false; runtime.requestSponsorBilling() },
                    modifier = Modifier.testTag("call_sponsor_ask"),
                    content = CallOverlaySingletons.requestButtonText,
                )
            },
            dismissButton = { TextButton(onClick = { sponsorAskOpen.value = false }, content = CallOverlaySingletons.cancelButtonText) },
        )
    }
}
