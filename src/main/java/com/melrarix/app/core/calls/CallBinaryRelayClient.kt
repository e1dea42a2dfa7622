/*
 * Keeps one OkHttp WebSocket to a relay, passing each received binary frame to onBinary and each
 * lifecycle change to onStateChange as a ConnectionState snapshot. connect opens the socket once
 * and records the URL and routes that every later snapshot repeats. send only passes data on after
 * onOpen has set isReady. disconnect tears the socket and client down and clears the field, so
 * connect can run again. While a socket is current, close and failure callbacks from any other
 * socket are dropped. The companion maps codec names to and from the one-byte kind_id.
 */
package com.melrarix.app.core.calls

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * WebSocket binary relay client (OkHttp).
 *
 * kind_id:  1=opus16, 2=opus48, 3=opus48u, 0=pcm16
 */
class CallBinaryRelayClient(
    private val roomId: String,
    private val callId: String,
    private val onBinary: (ByteArray) -> Unit,
    private val onStateChange: (ConnectionState) -> Unit,
) {
    enum class Phase { CONNECTING, OPEN, CLOSED, FAILED }

    data class ConnectionState(
        val phase: Phase,
        val relayUrl: String?,
        val requestedRoute: String,
        val effectiveRoute: String,
        val message: String? = null,
    )

    /**
     * Volatile because the listener callbacks run on OkHttp's own threads while connect, send and
     * disconnect run on the caller's thread.
     */
    @Volatile private var socket: WebSocket? = null
    private var client: OkHttpClient? = null
    private var currentUrl: String? = null
    private var requestedRoute: String = "direct"
    private var effectiveRoute: String = "direct"
    /**
     * Only onOpen sets this true; close, failure and disconnect all reset it.
     */
    @Volatile var isReady: Boolean = false
        private set

    fun connect(urlString: String, requestedRoute: String, effectiveRoute: String) {
        // A closed or failed socket still blocks this, because only disconnect clears the field,
        // so call disconnect before reconnecting.
        if (socket != null) return
        currentUrl = urlString
        this.requestedRoute = requestedRoute
        this.effectiveRoute = effectiveRoute
        emitState(Phase.CONNECTING, "Opening relay websocket")

        client = OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()

        val req = Request.Builder().url(urlString).build()
        // newWebSocket returns at once and the handshake finishes later, so send keeps returning
        // false until onOpen fires.
        socket = client?.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                isReady = true
                emitState(Phase.OPEN, "WebSocket opened")
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Only binary frames are handled; text frames reach the base listener's empty
                // handler and are ignored.
                onBinary.invoke(bytes.toByteArray())
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Only a stale socket returns here; with the field null after disconnect, the old
                // socket's callbacks still emit state.
                if (socket != null && socket !== webSocket) return
                isReady = false
                emitState(Phase.CLOSED, reason.ifBlank { "Closing ($code)" })
                // Echoing the close completes the closing handshake from this side.
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (socket != null && socket !== webSocket) return
                isReady = false
                emitState(Phase.CLOSED, reason.ifBlank { "Closed ($code)" })
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (socket != null && socket !== webSocket) return
                isReady = false
                emitState(Phase.FAILED, t.localizedMessage ?: "Relay error")
            }
        })
    }

    fun disconnect() {
        isReady = false
        // Code 1000 is the WebSocket normal-closure status.
        socket?.close(1000, "manual_stop")
        socket = null
        // Each connect builds its own client, so its dispatcher threads are shut down here rather
        // than left running.
        client?.dispatcher?.executorService?.shutdown()
        client = null
        emitState(Phase.CLOSED, "Relay stopped")
    }

    fun send(data: ByteArray): Boolean {
        val ws = socket ?: return false
        // Returns false before onOpen; OkHttp's own send also returns false once the socket is
        // closing or its outgoing queue is full.
        if (!isReady) return false
        return ws.send(ByteString.of(*data))
    }

    private fun emitState(phase: Phase, message: String? = null) {
        onStateChange(
            ConnectionState(
                phase = phase,
                relayUrl = currentUrl,
                requestedRoute = requestedRoute,
                effectiveRoute = effectiveRoute,
                message = message,
            )
        )
    }

    /**
     * Both mappings are lossy: "opus" encodes to 1 and decodes back as "opus16", and any unknown
     * name or byte falls back to pcm16 (0).
     */
    companion object {
        /** Map base kind → wire `kind_id` byte. */
        fun kindIdForBaseKind(kind: String): Byte = when (kind.lowercase()) {
            "opus16", "opus" -> 1
            "opus48" -> 2
            "opus48u" -> 3
            else -> 0 // pcm16
        }

        /** Map wire `kind_id` byte → base kind string. */
        fun baseKindForKindId(id: Byte): String = when (id) {
            1.toByte() -> "opus16"
            2.toByte() -> "opus48"
            3.toByte() -> "opus48u"
            else -> "pcm16"
        }
    }
}
