/*
 * Turns "relay" data envelopes into incoming whisper call invitations. It finds the envelope's
 * room and skips envelopes from this device's own sender tag. It then derives a signal key from
 * the room secret and decrypts the signal. The signal must have a call id and a voiceInvite or
 * videoInvite kind. The call runtime is then primed with the offer before the call coordinator is
 * told about the incoming call.
 */
package com.melrarix.app.ui.home

import androidx.compose.runtime.State
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.calls.KSMPCallKind
import com.melrarix.app.core.calls.StreamVoiceCallStartMode
import com.melrarix.app.core.network.AnonRelayEnvelope
import com.melrarix.app.core.whisper.WhisperRoomSummary
import com.melrarix.app.core.whisper.WhisperSignalCrypto
import kotlinx.coroutines.flow.FlowCollector

internal class RelaySignalCollector(
    private val container: AppContainer,
    private val latestWhisperRooms: State<List<WhisperRoomSummary>>,
) : FlowCollector<AnonRelayEnvelope> {
    override suspend fun emit(envelope: AnonRelayEnvelope) {
        if (envelope.channel != "relay" || envelope.type != "data") return
        val room = latestWhisperRooms.value.find { it.id == envelope.roomId } ?: return
        // Unlike the chat collectors, this compares the envelope's outer sender field, because the
        // check happens before any decryption.
        if (room.mySenderTag != null && envelope.sender == room.mySenderTag) return
        val payload = envelope.payload ?: return
        // The key is derived from the room secret again for every envelope.
        val key = WhisperSignalCrypto.deriveSignalKey(room.secret)
        val signal = WhisperSignalCrypto.decryptPayload(payload, key) ?: return
        val callId = signal.callId ?: return
        // The route match ignores case, so "tor" or "TOR" forces Tor. A null or any other route
        // gives AUTOMATIC.
        val mode = if (signal.callRoute?.equals("tor", ignoreCase = true) == true) {
            StreamVoiceCallStartMode.FORCE_TOR
        } else {
            StreamVoiceCallStartMode.AUTOMATIC
        }
        // Any other kind returns here, before either container call, so nothing is primed for
        // signals that are not invites.
        val kind = when (signal.kind) {
            "voiceInvite" -> KSMPCallKind.VOICE
            "videoInvite" -> KSMPCallKind.VIDEO
            else -> return
        }
        // The offer is primed first, so the runtime applies it when the ringing session starts.
        container.ksmpVoiceCallRuntime.primeIncomingWhisperOffer(callId, signal, kind)
        container.ksmpCallCoordinator.receiveWhisperIncoming(room, callId, kind, mode)
    }
}
