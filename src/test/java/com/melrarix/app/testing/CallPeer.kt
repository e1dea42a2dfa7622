package com.melrarix.app.testing

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import com.melrarix.app.core.calls.CallHeartsBillingStore
import com.melrarix.app.core.calls.KSMPCallCoordinator
import com.melrarix.app.core.calls.KSMPVoiceCallRuntime
import com.melrarix.app.core.network.AnonSocketService
import com.melrarix.app.core.network.NetworkModule
import com.melrarix.app.core.network.RealtimeSocketService
import com.melrarix.app.core.network.ReserveTunnelSessionManager
import com.melrarix.app.core.session.SessionStore
import com.melrarix.app.core.settings.WhisperCallSettingsStore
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
    private val peerContext = object : ContextWrapper(context.applicationContext) {
        override fun getApplicationContext(): Context = this
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
            baseContext.getSharedPreferences("peer_${deviceId}_$name", mode)
    }
    private val sessionStore = SessionStore(peerContext).also {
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
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun start() {
        realtime.connect()
        anonSocket.connect()
        scope.launch { coordinator.activeSession.collect { runtime.syncSession(userId, it) } }
    }

    fun stop() {
        scope.cancel()
        runtime.release()
        anonSocket.disconnect()
        realtime.disconnect()
    }
}
