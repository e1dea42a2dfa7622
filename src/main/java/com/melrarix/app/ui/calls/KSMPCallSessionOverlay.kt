package com.melrarix.app.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.calls.KSMPCallBillingMode
import com.melrarix.app.core.calls.KSMPCallCoordinator
import com.melrarix.app.core.calls.KSMPCallKind
import com.melrarix.app.core.calls.KSMPCallSession
import com.melrarix.app.core.calls.KSMPVoiceCallRuntime
import com.melrarix.app.core.calls.KSMPVoiceRuntimePhase

/**
 * The full-screen call surface over the home scaffold while the coordinator holds a session:
 * answer or decline an incoming call, hang up, mute, speaker and the verification code sheet.
 * Ending goes through the coordinator (so the server and the peer learn of it) and the runtime
 * (so the media side signals the peer and stops).
 */
@Composable
fun KSMPCallSessionOverlay(
    session: KSMPCallSession,
    coordinator: KSMPCallCoordinator,
    runtime: KSMPVoiceCallRuntime,
    modifier: Modifier = Modifier,
) {
    val state by runtime.state.collectAsState()
    val showVerificationSheet = remember { mutableStateOf(false) }
    val sheetScope = rememberCoroutineScope()
    val verificationSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val ringing = session.isIncoming && state.phase == KSMPVoiceRuntimePhase.INCOMING
    val sponsorAskOpen = remember { mutableStateOf(false) }
    // Declining the grace dialog or closing an error hides it until the runtime reports a new one.
    val graceDismissedAt = remember { mutableStateOf<Long?>(null) }
    val errorDismissed = remember { mutableStateOf<String?>(null) }
    Column(
        modifier = modifier.fillMaxSize().background(Color(0xF0101418)).padding(24.dp).testTag("call_overlay"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        Text(
            text = when {
                ringing -> pick("Входящий звонок", "Incoming call")
                state.phase == KSMPVoiceRuntimePhase.ACTIVE -> pick("Звонок идёт", "In call")
                else -> pick("Соединение…", "Connecting…")
            },
            color = Color.White,
            modifier = Modifier.testTag("call_phase"),
        )
        if (session.kind == KSMPCallKind.VIDEO && state.phase == KSMPVoiceRuntimePhase.ACTIVE) {
            CallVideoPanes(runtime)
        }
        // The side that pays may ask the other to pay instead, through the hearts dialog below.
        if (state.phase == KSMPVoiceRuntimePhase.ACTIVE && state.billingMode == KSMPCallBillingMode.PAYER) {
            TextButton(onClick = { sponsorAskOpen.value = true }, modifier = Modifier.testTag("call_sponsor_request")) {
                Text(pick("Попросить собеседника оплатить", "Ask your peer to pay"), color = Color.White)
            }
        }
        if (ringing) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = { runtime.requestAutoAnswer(session.callId) }, modifier = Modifier.testTag("call_answer")) {
                    Text(pick("Ответить", "Answer"))
                }
                OutlinedButton(
                    onClick = { coordinator.hangup("declined"); runtime.declineCurrentCall() },
                    modifier = Modifier.testTag("call_decline"),
                ) { Text(pick("Отклонить", "Decline"), color = Color.White) }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = runtime::toggleMicMuted, modifier = Modifier.testTag("call_mute")) {
                    Text(if (state.isMicMuted) pick("Включить микрофон", "Unmute") else pick("Выключить микрофон", "Mute"), color = Color.White)
                }
                OutlinedButton(onClick = runtime::toggleSpeakerEnabled, modifier = Modifier.testTag("call_speaker")) {
                    Text(if (state.isSpeakerEnabled) pick("Динамик вкл.", "Speaker on") else pick("Динамик выкл.", "Speaker off"), color = Color.White)
                }
            }
            if (state.verificationDisplayCode.isNotEmpty()) {
                TextButton(onClick = { showVerificationSheet.value = true }, modifier = Modifier.testTag("call_verify")) {
                    Text(state.verificationDisplayCode, color = Color.White)
                }
            }
            Button(onClick = { coordinator.hangup(); runtime.hangupCurrentCall() }, modifier = Modifier.testTag("call_hangup")) {
                ComposableSingletonsKSMPCallSessionOverlay.endCallButtonText(this)
            }
        }
    }
    CallBillingDialogs(state, runtime, sponsorAskOpen, graceDismissedAt, errorDismissed)
    if (showVerificationSheet.value) {
        val dismiss = remember { DismissVerificationSheetAction(sheetScope, verificationSheetState, showVerificationSheet) }
        ModalBottomSheet(
            onDismissRequest = { showVerificationSheet.value = false },
            sheetState = verificationSheetState,
            dragHandle = ComposableSingletonsKSMPCallSessionOverlay.dragHandle,
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(state.verificationDisplayCode)
                Text(state.verificationEmoji.joinToString(" "))
                Button(onClick = dismiss, content = ComposableSingletonsKSMPCallSessionOverlay.okButtonText)
            }
        }
    }
}
