/*
 * Wires two complete KSMPVoiceCallRuntime instances, each with its own SessionStore, tunnel, API,
 * realtime socket and anon socket, sharing one WhisperCallSettingsStore. The anon sockets never
 * connect, so every relay a runtime sends stays in pendingRelayEmits. The test reads it from there
 * and hands it to the other runtime's handleRelayEnvelope. The order matters: syncSession starts
 * each side and queues its hello, the hellos are swapped, and only then is ensureDirectionalKeys
 * called before encryptVoiceData and decryptVoiceData.
 */
package com.melrarix.app.core.calls

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.melrarix.app.core.network.AnonRelayEnvelope
import com.melrarix.app.core.network.AnonSocketService
import com.melrarix.app.core.network.NetworkModule
import com.melrarix.app.core.network.RealtimeSocketService
import com.melrarix.app.core.network.ReserveTunnelSessionManager
import com.melrarix.app.core.session.SessionStore
import com.melrarix.app.core.settings.WhisperCallSettingsStore
import com.melrarix.app.core.whisper.WhisperSignalCrypto
import com.melrarix.app.core.whisper.WhisperSignalPayload
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Voice frame keys of two call runtimes (caller and callee) set up by their own hello exchange:
 * each side's first relay (its hello, queued on a socket that never connects) goes to the other
 * side's relay handler.
 */
@RunWith(RobolectricTestRunner::class)
class KSMPVoiceCallRuntimeFrameKeyTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Shared by both sides, so a crypto mode set in a test applies to caller and callee alike.
     */
    private val settings = WhisperCallSettingsStore(context)

    private class Side(val runtime: KSMPVoiceCallRuntime, val anonSocket: AnonSocketService)

    /**
     * Each call builds a separate network stack, so the two sides share no sockets or session
     * store instances.
     */
    private fun side(): Side {
        val sessionStore = SessionStore(context)
        val tunnel = ReserveTunnelSessionManager(sessionStore)
        val api = NetworkModule.createApi(context, sessionStore, tunnel)
        val realtime = RealtimeSocketService(sessionStore, tunnel)
        val anon = AnonSocketService(sessionStore, tunnel)
        val runtime = KSMPVoiceCallRuntime(
            context, KSMPCallCoordinator(api, realtime), realtime, anon, settings, CallHeartsBillingStore(api, settings),
        )
        return Side(runtime, anon)
    }

    /**
     * Both sides get the same callId, roomId and roomSecret and differ only in isIncoming, which
     * sets the caller or callee role.
     */
    private fun session(incoming: Boolean) = KSMPCallSession(
        callId = "call-1", groupId = 0, kind = KSMPCallKind.VOICE, voiceStartMode = StreamVoiceCallStartMode.AUTOMATIC,
        roomId = "room-1", roomSecret = "room-secret", isIncoming = incoming,
    )

    /** startSession sends its hello before anything else, so it is the first queued relay. */
    private fun Side.firstRelay(): AnonRelayEnvelope = anonSocket.pendingRelayEmits.first().body.let {
        // Rebuilds an envelope field by field from the queued JSON body, in the shape
        // handleRelayEnvelope takes.
        AnonRelayEnvelope(it.getString("roomId"), it.getString("channel"), it.getString("type"), it.getString("sender"), payload = it.getString("payload"))
    }

    /** A key hello is answered once a call, so the peer's answer to ours draws no echo. */
    @Test
    fun aCallKeyHelloIsAnsweredOnceACall() {
        val callee = side()
        // Only the callee is started here, and the hello below is sealed by hand rather than taken
        // from a caller runtime.
        callee.runtime.syncSession(2, session(incoming = true))
        // Sealed with a key derived from the same roomSecret the session carries, so the callee
        // can open it as a peer's signal.
        val sealed = WhisperSignalCrypto.encryptPayload(WhisperSignalPayload(kind = "callKeyHello", callId = "call-1"), WhisperSignalCrypto.deriveSignalKey("room-secret"))
        val hello = AnonRelayEnvelope("room-1", "relay", "data", "caller-tag", payload = sealed)
        // Counted after syncSession, so the callee's own start-up hello is excluded and only
        // answers are measured.
        val before = callee.anonSocket.pendingRelayEmits.size
        repeat(3) { callee.runtime.handleRelayEnvelope(hello) }
        // Three identical hellos add exactly one emit: the first one is answered and the repeats
        // are not.
        assertEquals(before + 1, callee.anonSocket.pendingRelayEmits.size)
        // Releases the runtime and disconnects the socket so neither outlives the test.
        callee.runtime.release(); callee.anonSocket.disconnect()
    }

    @Test
    fun voiceFrameOpensOnlyOnThePeerAndNotWhenTampered() {
        // PER_PACKET is set before either side is built or started, on the settings store both
        // runtimes share.
        settings.updateCallCryptoMode(WhisperCallSettingsStore.CallCryptoMode.PER_PACKET)
        val caller = side()
        val callee = side()
        caller.runtime.syncSession(1, session(incoming = false))
        callee.runtime.syncSession(2, session(incoming = true))
        // Each side's first queued relay is its hello, delivered crosswise so both have the peer's
        // hello before directional keys are ensured.
        callee.runtime.handleRelayEnvelope(caller.firstRelay())
        caller.runtime.handleRelayEnvelope(callee.firstRelay())
        caller.runtime.ensureDirectionalKeys("call-1")
        callee.runtime.ensureDirectionalKeys("call-1")

        // The contents are 160 bytes counting up from 0; only their equality after a round trip
        // matters.
        val voice = ByteArray(160) { it.toByte() }
        val up = caller.runtime.encryptVoiceData("call-1", voice)!!
        val down = callee.runtime.encryptVoiceData("call-1", voice)!!
        // The "opus+gcm" tag and 0 are the same in every decrypt call, so the results depend only
        // on which side opens which frame.
        assertArrayEquals(voice, callee.runtime.decryptVoiceData("call-1", up, "opus+gcm", 0))
        assertArrayEquals(voice, caller.runtime.decryptVoiceData("call-1", down, "opus+gcm", 0))
        // Each direction has its own key: the sender cannot open its own frame.
        assertNull(caller.runtime.decryptVoiceData("call-1", up, "opus+gcm", 0))
        // Flips the lowest bit of the last byte of a frame the callee just opened, and the same
        // frame then fails to decrypt.
        up[up.size - 1] = (up[up.size - 1].toInt() xor 1).toByte()
        assertNull(callee.runtime.decryptVoiceData("call-1", up, "opus+gcm", 0))

        listOf(caller, callee).forEach { it.runtime.release(); it.anonSocket.disconnect() }
    }
}
