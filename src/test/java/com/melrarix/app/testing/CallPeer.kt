/*
 * Builds the app's call stack for a second account inside the test process. The parts are wired in
 * dependency order at construction: the session preferences are seeded as soon as sessionStore
 * exists, then the tunnel, api, sockets, settings, billing, coordinator and runtime are built on
 * peerContext. start() must run before any call; it connects both sockets and feeds every
 * active-session change into runtime.syncSession. answerWhisperCalls adds a collector on the
 * anonymous socket. stop() cancels both collectors before releasing the runtime and closing the
 * sockets.
 */
package com.melrarix.app.testing

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import com.melrarix.app.core.calls.CallHeartsBillingStore
import com.melrarix.app.core.calls.KSMPCallCoordinator
import com.melrarix.app.core.calls.KSMPCallKind
import com.melrarix.app.core.calls.KSMPVoiceCallRuntime
import com.melrarix.app.core.network.AnonSocketService
import com.melrarix.app.core.network.NetworkModule
import com.melrarix.app.core.network.RealtimeSocketService
import com.melrarix.app.core.network.ReserveTunnelSessionManager
import com.melrarix.app.core.session.SessionStore
import com.melrarix.app.core.settings.WhisperCallSettingsStore
import com.melrarix.app.core.whisper.WhisperRoomSummary
import com.melrarix.app.core.whisper.WhisperSignalCrypto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * A second signed-in client in the same process: the app's own call stack (api, sockets,
 * coordinator, runtime, billing) for another account, with its preferences kept apart under a
 * prefix. Its runtime follows its coordinator's session as HomeScreen does for the app.
 */
class CallPeer(context: Context, server: StandInServer, token: String, val userId: Int, deviceId: String) {
    /**
     * Returning itself as the application context keeps components from reaching the unprefixed
     * preferences. Every name is prefixed, so for device peer-1 melrarix_android_session becomes
     * peer_peer-1_melrarix_android_session.
     */
    private val peerContext = object : ContextWrapper(context.applicationContext) {
        override fun getApplicationContext(): Context = this
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
            baseContext.getSharedPreferences("peer_${deviceId}_$name", mode)
    }
    private val sessionStore = SessionStore(peerContext).also {
        // Written through peerContext, so the reserve entry, server URL, device id and token land
        // under the prefix.
        peerContext.getSharedPreferences("melrarix_android_session", Context.MODE_PRIVATE).edit()
            .putBoolean("reserve_entry_enabled", true).putString("reserve_base_url", server.baseUrl)
            .putString("device_id", deviceId).putString("auth_token", token).commit()
    }
    private val tunnel = ReserveTunnelSessionManager(sessionStore)
    val api = NetworkModule.createApi(peerContext, sessionStore, tunnel)
    val realtime = RealtimeSocketService(sessionStore, tunnel)
    val anonSocket = AnonSocketService(sessionStore, tunnel)
    val settings = WhisperCallSettingsStore(peerContext)
    val billing = CallHeartsBillingStore(api, settings)
    val coordinator = KSMPCallCoordinator(api, realtime)
    val runtime = KSMPVoiceCallRuntime(peerContext, coordinator, realtime, anonSocket, settings, billing)
    /**
     * SupervisorJob keeps one failing collector from cancelling the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun start() {
        realtime.connect()
        anonSocket.connect()
        // Each emission, including null when a session ends, is passed to the runtime with this
        // peer's user id.
        scope.launch { coordinator.activeSession.collect { runtime.syncSession(userId, it) } }
    }

    /**
     * Joins a whisper room and answers the first call invited in it, handing the invite to the
     * coordinator and runtime as home's RelaySignalCollector does for the app.
     */
    fun answerWhisperCalls(room: WhisperRoomSummary) {
        anonSocket.join(room.id, room.authToken)
        scope.launch {
            anonSocket.relayEvents.collect { envelope ->
                if (envelope.roomId != room.id || coordinator.activeSession.value != null) return@collect
                // The key comes from the room's secret; a missing payload ends handling of the
                // envelope.
                val signal = WhisperSignalCrypto.decryptPayload(envelope.payload ?: return@collect, WhisperSignalCrypto.deriveSignalKey(room.secret))
                // Only a voiceInvite that carries a callId goes further.
                val callId = signal?.callId?.takeIf { signal.kind == "voiceInvite" } ?: return@collect
                // The offer and the auto-answer are set on the runtime before the coordinator is
                // told of the incoming call.
                runtime.primeIncomingWhisperOffer(callId, signal, KSMPCallKind.VOICE)
                runtime.requestAutoAnswer(callId)
                coordinator.receiveWhisperIncoming(room, callId, KSMPCallKind.VOICE)
            }
        }
    }

    fun stop() {
        // Cancelled first so that no collector feeds the runtime while it is being released.
        scope.cancel()
        runtime.release()
        anonSocket.disconnect()
        realtime.disconnect()
    }
}
