/*
 * Carries HTTP requests, one primary realtime channel, per-room anonymous realtime channels,
 * call-relay token lookups and binary call-relay media over a single OkHttp WebSocket, with each
 * logical stream identified by an integer stream id. ensureConnected opens the socket and attaches
 * a listener that sends a hello. The server's hello_ack marks the tunnel ready. When the server
 * offers multiplexing, a probe stream on id 1 must answer a ping with a pong before callers
 * waiting on the connection are released. One lock guards every mutable field, and pending work is
 * held as CompletableDeferred values that the text and binary handlers complete. Both disconnect
 * and socket loss fail all pending work and drop every stream context, and callbacks run on an
 * IO-backed coroutine scope.
 */
package com.melrarix.app.core.network

import com.melrarix.app.core.session.ReserveCustomProxyProtocol
import com.melrarix.app.core.session.ReserveV2ProxySource
import com.melrarix.app.core.session.SessionStore
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

/**
 * Owns at most one tunnel socket at a time. socketUrl and socketToken record which endpoint and
 * token the current socket belongs to. Every listener callback compares its own captured pair
 * against them to decide whether its socket is still the current one.
 */
class ReserveTunnelSessionManager(
    private val sessionStore: SessionStore
) {
    /**
     * Published through state. Idle is only the initial value. Connecting is set when
     * ensureConnected starts a socket, and Ready is set on hello_ack, before the multiplex probe
     * finishes, so Ready alone does not mean streams can be opened. Failed or Closed is set when
     * the socket goes down, and Closed("manual") by disconnect.
     */
    sealed interface State {
        data object Idle : State
        data object Connecting : State
        data class Ready(val sessionId: String) : State
        data class Failed(val reason: String) : State
        data class Closed(val reason: String?) : State
    }

    /**
     * Result of an http_request_v1 stream. status falls back to 500 when the server omits it, and
     * headers keep one string value per name. body is empty when no bodyBase64 is sent or it fails
     * to decode.
     */
    data class HttpForwardResponse(
        val status: Int,
        val headers: Map<String, String>,
        val body: ByteArray
    )

    /**
     * Every failure Result in this class carries one of these. reason is a short code such as
     * tunnel_not_ready, reconnect or manual_disconnect, or the server's own code or reason text.
     */
    data class TunnelRequestError(val reason: String) : Throwable(reason)

    /**
     * Built only from a call_relay_token payload in which all six fields are present. A payload
     * missing any of them, exp included, yields a failure instead of defaults.
     */
    data class CallRelayTokenResponse(
        val url: String,
        val roomId: String,
        val callId: String,
        val exp: Int,
        val deviceId: String,
        val sig: String
    )

    /**
     * Per-room state for an anon_realtime_v1 stream, stored under anonRoomKey(roomId) and found in
     * reverse through anonRoomKeysByStreamId. A second openAnonRoom for the same room swaps the
     * callbacks without opening a new stream.
     */
    private data class AnonRoomContext(
        val streamId: Int,
        val roomId: String,
        val onEvent: (String, Any?) -> Unit,
        val onClosed: (String?) -> Unit
    )

    /**
     * Per-call state for a call_relay_media stream, keyed by mediaStreamKey(roomId, callId).
     * onBinary receives the payload of every binary frame whose header carries this streamId.
     */
    private data class MediaStreamContext(
        val streamId: Int,
        val roomId: String,
        val callId: String,
        val onBinary: (ByteArray) -> Unit,
        val onClosed: (String?) -> Unit
    )

    /**
     * What disconnect gathers under the lock, so that closing the socket and running every
     * onClosed callback can happen after the lock is released.
     */
    private data class DisconnectSnapshot(
        val socket: WebSocket?,
        val primaryClosed: ((String?) -> Unit)?,
        val anonContexts: List<AnonRoomContext>,
        val mediaContexts: List<MediaStreamContext>
    )

    /**
     * SupervisorJob keeps the failure of one launched coroutine from cancelling the scope and its
     * other coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A read timeout of 0 turns off OkHttp's read timeout, so a quiet but open tunnel is not
     * dropped between heartbeats. Only the connect phase is limited to 20 seconds.
     */
    private val baseClient = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .connectTimeout(20, TimeUnit.SECONDS)
        .build()
    /**
     * Guards every var and map below. sendJson takes it again from inside other synchronized
     * blocks, which works because JVM monitors are reentrant.
     */
    private val lock = Any()
    /**
     * Ids start at 10, so allocated streams never reach the probe id 1. allocateStreamId wraps
     * back to 10 after 1_000_000.
     */
    private val nextStreamId = AtomicInteger(10)

    // Reserved stream used to verify that the server supports multiplexing.
    private val probeStreamId = 1

    /**
     * ensureConnected replaces it as a whole, and disconnect and handleSocketClosed set it to
     * null. Readers copy it under the lock and then send outside it.
     */
    private var socket: WebSocket? = null
    private var socketUrl: String? = null
    private var socketToken: String? = null
    private var sessionId: String? = null
    /**
     * disconnect sets it and only ensureConnected clears it. handleSocketClosed reads it to choose
     * Closed over Failed and to skip the delayed reopen job.
     */
    private var manualDisconnect = false
    /**
     * hello_ack sets ready, and only the probe pong sets multiplexReady. ensureConnected's fast
     * path, openAnonRoom, fetchCallRelayToken and openCallRelayMedia all need both.
     */
    private var ready = false
    private var multiplexReady = false
    /**
     * Taken from hello_ack's authenticated flag. fetchCallRelayToken and openCallRelayMedia refuse
     * to open streams while it is false. The Available flags below mirror the features object of
     * the same message.
     */
    private var isAuthenticated = false
    private var httpForwardAvailable = false
    private var primaryRealtimeAvailable = false
    private var anonRealtimeAvailable = false
    private var callRelayControlAvailable = false
    private var callRelayMediaAvailable = false
    /**
     * Seconds between a pong and the next ping. It is at least 10 once a hello_ack has been
     * handled.
     */
    private var heartbeatSec = 25
    private var heartbeatJob: Job? = null
    private var reconnectJob: Job? = null
    /**
     * The single in-flight connect result, so concurrent ensureConnected calls for the same url
     * and token await the same instance. completeConnect clears it only on success.
     */
    private var connectDeferred: CompletableDeferred<Result<Unit>>? = null
    /**
     * Keyed by stream id. An entry is completed by a response or error op, a stream close, socket
     * loss, reconnect or disconnect. Those last three replace the map with a new empty one.
     */
    private var pendingHttpRequests = mutableMapOf<Int, CompletableDeferred<Result<HttpForwardResponse>>>()
    private var pendingCallRelayRequests = mutableMapOf<Int, CompletableDeferred<Result<CallRelayTokenResponse>>>()
    /**
     * Stream id of the primary realtime channel, set as soon as openPrimaryRealtime allocates it.
     * primaryRealtimeOpenDeferred stays non-null until the server sends stream_opened, so an id
     * with no deferred means a confirmed stream.
     */
    private var primaryRealtimeStreamId: Int? = null
    private var primaryRealtimeListener: ((String, Any?) -> Unit)? = null
    private var primaryRealtimeClosed: ((String?) -> Unit)? = null
    /**
     * An intent flag that survives socket loss. While true, the primary stream is reopened after
     * hello_ack, after the probe pong, after a server-side stream close and by the delayed job
     * after a socket close.
     */
    private var wantsPrimaryRealtime = false
    private var primaryRealtimeOpenDeferred: CompletableDeferred<Result<Unit>>? = null
    /**
     * Two maps kept in step: anon contexts by room key, and room key by stream id. Inbound frames
     * carry only a stream id, so the second map is how they find their room.
     */
    private var anonRoomContextsByKey = mutableMapOf<String, AnonRoomContext>()
    private var anonRoomKeysByStreamId = mutableMapOf<Int, String>()
    private var pendingAnonRoomOpenCompletions = mutableMapOf<Int, CompletableDeferred<Result<Unit>>>()
    private var mediaStreamContextsByKey = mutableMapOf<String, MediaStreamContext>()
    private var mediaStreamKeysByStreamId = mutableMapOf<Int, String>()
    private var pendingMediaOpenCompletions = mutableMapOf<Int, CompletableDeferred<Result<Unit>>>()

    /**
     * Backing flow for state. Every write to it happens under the lock.
     */
    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Tears down when the store reports no tunnel path. Otherwise it starts ensureConnected in the
     * background and discards its result, so a failure shows only through state.
     */
    fun prepareIfNeeded(forceReconnect: Boolean = false) {
        if (!sessionStore.usesAnyReserveTunnelPath()) {
            disconnect()
            return
        }
        scope.launch {
            ensureConnected()
        }
    }

    /**
     * Suspends until the server answers on a fresh http_request_v1 stream with a response or error
     * op, or until the stream or socket fails. The order is: connect, register the deferred, send
     * stream_open, then one stream_data carrying the request. The reply handler closes the stream.
     */
    suspend fun requestHttp(
        method: String,
        path: String,
        headers: Map<String, String>,
        body: ByteArray?
    ): Result<HttpForwardResponse> {
        val connectResult = ensureConnected()
        if (connectResult.isFailure) {
            return Result.failure(connectResult.exceptionOrNull() ?: TunnelRequestError("tunnel_not_ready"))
        }

        // The deferred is registered before stream_open is sent, so a reply that arrives
        // immediately on the listener thread still finds it.
        val streamId = allocateStreamId()
        val deferred = CompletableDeferred<Result<HttpForwardResponse>>()
        synchronized(lock) {
            pendingHttpRequests[streamId] = deferred
        }

        val openResult = sendJson(
            JSONObject()
                .put("type", "stream_open")
                .put("streamId", streamId)
                .put("channel", "http_request_v1")
        )
        // A failed send removes the pending entry, so nothing is left waiting on a stream the
        // server never saw. The same holds after a failed stream_data below.
        if (openResult.isFailure) {
            synchronized(lock) { pendingHttpRequests.remove(streamId) }
            return Result.failure(openResult.exceptionOrNull() ?: TunnelRequestError("stream_open_failed"))
        }

        // headers become a JSON object of name to value. A null or empty body sends no bodyBase64
        // at all, so a GET with an empty array carries only op, method, path and headers.
        val requestPayload = JSONObject()
            .put("op", "request")
            .put("method", method)
            .put("path", path)
            .put("headers", JSONObject(headers))
        if (body != null && body.isNotEmpty()) {
            requestPayload.put("bodyBase64", body.toByteString().base64())
        }
        val dataResult = sendJson(
            JSONObject()
                .put("type", "stream_data")
                .put("streamId", streamId)
                .put("payload", requestPayload)
        )
        if (dataResult.isFailure) {
            synchronized(lock) { pendingHttpRequests.remove(streamId) }
            return Result.failure(dataResult.exceptionOrNull() ?: TunnelRequestError("stream_data_failed"))
        }

        // No timeout applies here. The await ends only when a stream handler, socket loss,
        // reconnect or disconnect completes the deferred.
        return deferred.await()
    }

    /**
     * The listener and close callback are stored, and wantsPrimaryRealtime is set, before
     * connecting. This lets reopenPrimaryRealtimeIfNeeded repeat the call with the same callbacks
     * after reconnects. A second call replaces the callbacks of the first.
     */
    fun openPrimaryRealtime(
        onEvent: (String, Any?) -> Unit,
        onClosed: (String?) -> Unit = {},
        completion: (Result<Unit>) -> Unit
    ) {
        synchronized(lock) {
            wantsPrimaryRealtime = true
            primaryRealtimeListener = onEvent
            primaryRealtimeClosed = onClosed
        }
        scope.launch {
            val connectResult = ensureConnected()
            if (connectResult.isFailure) {
                completion(Result.failure(connectResult.exceptionOrNull() ?: TunnelRequestError("tunnel_not_ready")))
                return@launch
            }
            // null means the stream already exists and is confirmed, which is reported as success
            // at once. Otherwise an existing id and pending deferred are reused, and stream_open
            // is sent again for that id. A send failure fails the shared deferred, so every caller
            // waiting on it sees the failure.
            val pending = synchronized(lock) {
                // Stream already open and confirmed: nothing to wait for.
                if (primaryRealtimeStreamId != null && primaryRealtimeOpenDeferred == null) {
                    return@synchronized null
                }
                val streamId = primaryRealtimeStreamId ?: allocateStreamId().also { primaryRealtimeStreamId = it }
                val deferred = primaryRealtimeOpenDeferred ?: CompletableDeferred<Result<Unit>>().also { primaryRealtimeOpenDeferred = it }
                val openResult = sendJson(
                    JSONObject()
                        .put("type", "stream_open")
                        .put("streamId", streamId)
                        .put("channel", "primary_realtime_v1")
                )
                if (openResult.isFailure && !deferred.isCompleted) {
                    deferred.complete(Result.failure(openResult.exceptionOrNull() ?: TunnelRequestError("primary_open_failed")))
                }
                deferred
            }
            if (pending == null) {
                completion(Result.success(Unit))
            } else {
                completion(pending.await())
            }
        }
    }

    /**
     * Sends one stream_data frame on the primary stream, made of op plus the payload entries. It
     * fails with primary_rt_not_open only when no id is allocated; an id still awaiting
     * stream_opened is used anyway. The completion reports whether the frame was queued, not any
     * server reply.
     */
    fun sendPrimaryRealtimeOperation(
        op: String,
        payload: Map<String, Any?> = emptyMap(),
        completion: ((Result<Unit>) -> Unit)? = null
    ) {
        scope.launch {
            val streamId = synchronized(lock) { primaryRealtimeStreamId }
            if (streamId == null) {
                completion?.invoke(Result.failure(TunnelRequestError("primary_rt_not_open")))
                return@launch
            }
            val result = sendJson(
                JSONObject()
                    .put("type", "stream_data")
                    .put("streamId", streamId)
                    .put(
                        "payload",
                        JSONObject().apply {
                            put("op", op)
                            // Payload entries are put after op, so a key named op replaces it.
                            // Values go to JSONObject.put as given, without the JSONObject.wrap
                            // used by sendAnonRoomOperation.
                            payload.forEach { (key, value) -> put(key, value) }
                        }
                    )
            )
            completion?.invoke(result)
        }
    }

    /**
     * Clears the intent flag, so a later server close does not trigger the delayed reopen. A
     * pending open fails with reason, or "closed" when reason is null, and stream_close is sent
     * only if an id existed. The stored callbacks stay set, and primaryRealtimeClosed is not
     * called here.
     */
    fun closePrimaryRealtime(reason: String? = null) {
        val streamId = synchronized(lock) {
            wantsPrimaryRealtime = false
            primaryRealtimeStreamId.also {
                primaryRealtimeStreamId = null
                primaryRealtimeOpenDeferred?.let { deferred ->
                    if (!deferred.isCompleted) deferred.complete(Result.failure(TunnelRequestError(reason ?: "closed")))
                }
                primaryRealtimeOpenDeferred = null
            }
        }
        if (streamId != null) {
            sendStreamClose(streamId, reason)
        }
    }

    /**
     * Opens or joins an anon_realtime_v1 stream for roomId, sending roomId and secret in the
     * stream_open payload. Unlike requestHttp, it checks ready, multiplexReady and the server's
     * anonRealtimeV1 feature. When one is missing it returns an already-failed deferred, and the
     * first missing condition names the failure.
     */
    fun openAnonRoom(
        roomId: String,
        secret: String,
        onEvent: (String, Any?) -> Unit,
        onClosed: (String?) -> Unit = {},
        completion: (Result<Unit>) -> Unit
    ) {
        scope.launch {
            val connectResult = ensureConnected()
            if (connectResult.isFailure) {
                completion(Result.failure(connectResult.exceptionOrNull() ?: TunnelRequestError("tunnel_not_ready")))
                return@launch
            }
            val pending = synchronized(lock) {
                if (!ready) {
                    return@synchronized CompletableDeferred<Result<Unit>>().apply {
                        complete(Result.failure(TunnelRequestError("tunnel_not_ready")))
                    }
                }
                if (!multiplexReady) {
                    return@synchronized CompletableDeferred<Result<Unit>>().apply {
                        complete(Result.failure(TunnelRequestError("tunnel_multiplex_not_ready")))
                    }
                }
                if (!anonRealtimeAvailable) {
                    return@synchronized CompletableDeferred<Result<Unit>>().apply {
                        complete(Result.failure(TunnelRequestError("tunnel_anon_rt_unavailable")))
                    }
                }
                val key = anonRoomKey(roomId)
                // A room that already has a context keeps its stream, and only its callbacks are
                // replaced. The pending open is returned if there is one. Once stream_opened has
                // removed it, null is returned, which the caller turns into immediate success.
                anonRoomContextsByKey[key]?.let { existing ->
                    anonRoomContextsByKey[key] = existing.copy(onEvent = onEvent, onClosed = onClosed)
                    return@synchronized pendingAnonRoomOpenCompletions[existing.streamId]
                }
                // The context and the reverse key are stored before stream_open is sent, so
                // stream_opened, stream_data or stream_closed for the new id always finds the
                // room.
                val streamId = allocateStreamId()
                val deferred = CompletableDeferred<Result<Unit>>()
                anonRoomContextsByKey[key] = AnonRoomContext(
                    streamId = streamId,
                    roomId = roomId,
                    onEvent = onEvent,
                    onClosed = onClosed
                )
                anonRoomKeysByStreamId[streamId] = key
                pendingAnonRoomOpenCompletions[streamId] = deferred
                val openResult = sendJson(
                    JSONObject()
                        .put("type", "stream_open")
                        .put("streamId", streamId)
                        .put("channel", "anon_realtime_v1")
                        .put(
                            "payload",
                            JSONObject()
                                .put("roomId", roomId)
                                .put("secret", secret)
                        )
                )
                // After a failed send, the context stays in both maps; only the open deferred is
                // failed.
                if (openResult.isFailure && !deferred.isCompleted) {
                    deferred.complete(Result.failure(openResult.exceptionOrNull() ?: TunnelRequestError("anon_open_failed")))
                }
                deferred
            }
            if (pending == null) {
                completion(Result.success(Unit))
            } else {
                completion(pending.await())
            }
        }
    }

    /**
     * Sends one op on the room's stream. The completion gets anon_room_not_open when the room has
     * no context; otherwise it reports whether the frame was queued.
     */
    fun sendAnonRoomOperation(
        roomId: String,
        op: String,
        payload: Map<String, Any?> = emptyMap(),
        completion: ((Result<Unit>) -> Unit)? = null
    ) {
        scope.launch {
            val context = synchronized(lock) { anonRoomContextsByKey[anonRoomKey(roomId)] }
            if (context == null) {
                completion?.invoke(Result.failure(TunnelRequestError("anon_room_not_open")))
                return@launch
            }
            val result = sendJson(
                JSONObject()
                    .put("type", "stream_data")
                    .put("streamId", context.streamId)
                    .put(
                        "payload",
                        JSONObject().apply {
                            put("op", op)
                            // Payload entries are put after "op", so a payload key named "op"
                            // replaces it. A map or list value (a relay's body) goes as JSON.
                            payload.forEach { (key, value) -> put(key, JSONObject.wrap(value)) }
                        }
                    )
            )
            completion?.invoke(result)
        }
    }

    /**
     * Removes the room from both maps and fails any pending open with reason, or "closed" when
     * reason is null. Then it sends stream_close and runs onClosed outside the lock. A room with
     * no context is ignored, so two calls run onClosed only once.
     */
    fun closeAnonRoom(roomId: String, reason: String? = null) {
        val context = synchronized(lock) {
            val key = anonRoomKey(roomId)
            anonRoomContextsByKey.remove(key)?.also { removed ->
                anonRoomKeysByStreamId.remove(removed.streamId)
                pendingAnonRoomOpenCompletions.remove(removed.streamId)?.let { deferred ->
                    if (!deferred.isCompleted) deferred.complete(Result.failure(TunnelRequestError(reason ?: "closed")))
                }
            }
        }
        if (context != null) {
            sendStreamClose(context.streamId, reason)
            context.onClosed(reason)
        }
    }

    /**
     * Opens a call_relay_control stream and sends fetch_token with roomId, callId and, when not
     * blank, relayPool. Both frames are sent while the lock is held. A failure of either removes
     * the pending entry and fails the deferred at once. The answer arrives through the
     * call_relay_token branch of stream_data and is handed to completion.
     */
    fun fetchCallRelayToken(
        roomId: String,
        callId: String,
        relayPool: String?,
        completion: (Result<CallRelayTokenResponse>) -> Unit
    ) {
        scope.launch {
            val connectResult = ensureConnected()
            if (connectResult.isFailure) {
                completion(Result.failure(connectResult.exceptionOrNull() ?: TunnelRequestError("tunnel_not_ready")))
                return@launch
            }
            val deferred = synchronized(lock) {
                // The checks run in a fixed order, so the failure names the first missing
                // condition: ready, then multiplex, then authenticated, then the callRelayControl
                // feature.
                if (!ready) {
                    return@synchronized CompletableDeferred<Result<CallRelayTokenResponse>>().apply {
                        complete(Result.failure(TunnelRequestError("tunnel_not_ready")))
                    }
                }
                if (!multiplexReady) {
                    return@synchronized CompletableDeferred<Result<CallRelayTokenResponse>>().apply {
                        complete(Result.failure(TunnelRequestError("tunnel_multiplex_not_ready")))
                    }
                }
                if (!isAuthenticated) {
                    return@synchronized CompletableDeferred<Result<CallRelayTokenResponse>>().apply {
                        complete(Result.failure(TunnelRequestError("tunnel_not_authenticated")))
                    }
                }
                if (!callRelayControlAvailable) {
                    return@synchronized CompletableDeferred<Result<CallRelayTokenResponse>>().apply {
                        complete(Result.failure(TunnelRequestError("tunnel_call_relay_control_unavailable")))
                    }
                }

                val streamId = allocateStreamId()
                val deferred = CompletableDeferred<Result<CallRelayTokenResponse>>()
                // The entry is registered before stream_open and inside the lock. A reply handled
                // on the listener thread waits for the lock and then finds it.
                pendingCallRelayRequests[streamId] = deferred

                val openResult = sendJson(
                    JSONObject()
                        .put("type", "stream_open")
                        .put("streamId", streamId)
                        .put("channel", "call_relay_control")
                )
                if (openResult.isFailure) {
                    pendingCallRelayRequests.remove(streamId)
                    deferred.complete(Result.failure(openResult.exceptionOrNull() ?: TunnelRequestError("call_relay_control_open_failed")))
                    return@synchronized deferred
                }

                val dataResult = sendJson(
                    JSONObject()
                        .put("type", "stream_data")
                        .put("streamId", streamId)
                        .put(
                            "payload",
                            JSONObject()
                                .put("op", "fetch_token")
                                .put("roomId", roomId)
                                .put("callId", callId)
                                .apply {
                                    if (!relayPool.isNullOrBlank()) {
                                        put("relayPool", relayPool)
                                    }
                                }
                        )
                )
                if (dataResult.isFailure) {
                    pendingCallRelayRequests.remove(streamId)
                    deferred.complete(Result.failure(dataResult.exceptionOrNull() ?: TunnelRequestError("call_relay_control_send_failed")))
                    return@synchronized deferred
                }
                deferred
            }
            completion(deferred.await())
        }
    }

    /**
     * Opens or joins a call_relay_media stream for the roomId and callId pair. It uses
     * fetchCallRelayToken's guard order but checks the callRelayMediaV1 feature. As in
     * openAnonRoom, an existing context only gets new callbacks, and the returned pending open is
     * null once stream_opened has confirmed the stream.
     */
    fun openCallRelayMedia(
        roomId: String,
        callId: String,
        relayPool: String? = null,
        onBinary: (ByteArray) -> Unit,
        onClosed: (String?) -> Unit = {},
        completion: (Result<Unit>) -> Unit
    ) {
        scope.launch {
            val connectResult = ensureConnected()
            if (connectResult.isFailure) {
                completion(Result.failure(connectResult.exceptionOrNull() ?: TunnelRequestError("tunnel_not_ready")))
                return@launch
            }
            val pending = synchronized(lock) {
                if (!ready) {
                    return@synchronized CompletableDeferred<Result<Unit>>().apply {
                        complete(Result.failure(TunnelRequestError("tunnel_not_ready")))
                    }
                }
                if (!multiplexReady) {
                    return@synchronized CompletableDeferred<Result<Unit>>().apply {
                        complete(Result.failure(TunnelRequestError("tunnel_multiplex_not_ready")))
                    }
                }
                if (!isAuthenticated) {
                    return@synchronized CompletableDeferred<Result<Unit>>().apply {
                        complete(Result.failure(TunnelRequestError("tunnel_not_authenticated")))
                    }
                }
                if (!callRelayMediaAvailable) {
                    return@synchronized CompletableDeferred<Result<Unit>>().apply {
                        complete(Result.failure(TunnelRequestError("tunnel_call_relay_media_unavailable")))
                    }
                }
                val key = mediaStreamKey(roomId, callId)
                mediaStreamContextsByKey[key]?.let { existing ->
                    mediaStreamContextsByKey[key] = existing.copy(onBinary = onBinary, onClosed = onClosed)
                    return@synchronized pendingMediaOpenCompletions[existing.streamId]
                }
                val streamId = allocateStreamId()
                val deferred = CompletableDeferred<Result<Unit>>()
                mediaStreamContextsByKey[key] = MediaStreamContext(
                    streamId = streamId,
                    roomId = roomId,
                    callId = callId,
                    onBinary = onBinary,
                    onClosed = onClosed
                )
                // Both media maps are filled before stream_open, so stream_opened and inbound
                // binary frames for this id find the context.
                mediaStreamKeysByStreamId[streamId] = key
                pendingMediaOpenCompletions[streamId] = deferred
                val openResult = sendJson(
                    JSONObject()
                        .put("type", "stream_open")
                        .put("streamId", streamId)
                        .put("channel", "call_relay_media")
                        .put(
                            "payload",
                            JSONObject()
                                .put("roomId", roomId)
                                .put("callId", callId)
                                .apply {
                                    if (!relayPool.isNullOrBlank()) {
                                        put("relayPool", relayPool)
                                    }
                                }
                        )
                )
                if (openResult.isFailure && !deferred.isCompleted) {
                    deferred.complete(Result.failure(openResult.exceptionOrNull() ?: TunnelRequestError("call_relay_media_open_failed")))
                }
                deferred
            }
            if (pending == null) {
                completion(Result.success(Unit))
            } else {
                completion(pending.await())
            }
        }
    }

    /**
     * Frames data with the context's stream id and sends it as a binary message. Returns false
     * when the pair has no context, when there is no socket, or when OkHttp's send does not
     * enqueue the frame. A confirmed open is not required, so frames may go out before
     * stream_opened arrives.
     */
    fun sendCallRelayMedia(roomId: String, callId: String, data: ByteArray): Boolean {
        val context = synchronized(lock) { mediaStreamContextsByKey[mediaStreamKey(roomId, callId)] }
            ?: return false
        // The frame is built outside the lock. The socket is then read in a second lock block, so
        // whatever socket is stored at that moment is the one used.
        val frame = encodeMediaFrame(context.streamId, data)
        val webSocket = synchronized(lock) { socket } ?: return false
        return webSocket.send(frame.toByteString())
    }

    /**
     * Removes the context from both media maps and drops its pending open. Then it sends
     * stream_close and runs onClosed outside the lock. A pair with no context is ignored.
     */
    fun closeCallRelayMedia(roomId: String, callId: String, reason: String? = null) {
        val context = synchronized(lock) {
            val key = mediaStreamKey(roomId, callId)
            mediaStreamContextsByKey.remove(key)?.also { removed ->
                mediaStreamKeysByStreamId.remove(removed.streamId)
                pendingMediaOpenCompletions.remove(removed.streamId)
            }
        }
        if (context != null) {
            sendStreamClose(context.streamId, reason)
            context.onClosed(reason)
        }
    }

    /**
     * Ends the tunnel on request. Every pending deferred, including the connect one, fails with
     * manual_disconnect, all stream state is discarded, every flag is cleared and state becomes
     * Closed("manual"). manualDisconnect stays true until the next ensureConnected.
     */
    fun disconnect() {
        val snapshot = synchronized(lock) {
            manualDisconnect = true
            heartbeatJob?.cancel()
            heartbeatJob = null
            reconnectJob?.cancel()
            reconnectJob = null
            val primaryClosed = primaryRealtimeClosed
            primaryRealtimeClosed = null
            primaryRealtimeListener = null
            wantsPrimaryRealtime = false
            pendingHttpRequests.values.forEach { deferred ->
                if (!deferred.isCompleted) {
                    deferred.complete(Result.failure(TunnelRequestError("manual_disconnect")))
                }
            }
            pendingHttpRequests = mutableMapOf()
            pendingCallRelayRequests.values.forEach { deferred ->
                if (!deferred.isCompleted) {
                    deferred.complete(Result.failure(TunnelRequestError("manual_disconnect")))
                }
            }
            pendingCallRelayRequests = mutableMapOf()
            // socketUrl and socketToken are nulled along with the socket. A late onClosed or
            // onFailure from the old listener then fails the url check in handleSocketClosed and
            // is ignored.
            val webSocket = socket
            socket = null
            socketUrl = null
            socketToken = null
            sessionId = null
            ready = false
            multiplexReady = false
            isAuthenticated = false
            httpForwardAvailable = false
            primaryRealtimeAvailable = false
            anonRealtimeAvailable = false
            callRelayControlAvailable = false
            callRelayMediaAvailable = false
            primaryRealtimeStreamId = null
            primaryRealtimeOpenDeferred?.let { deferred ->
                if (!deferred.isCompleted) {
                    deferred.complete(Result.failure(TunnelRequestError("manual_disconnect")))
                }
            }
            primaryRealtimeOpenDeferred = null
            // Contexts are copied to lists before the maps are replaced, so their onClosed
            // callbacks can still run after the lock is released.
            val anonContexts = anonRoomContextsByKey.values.toList()
            anonRoomContextsByKey = mutableMapOf()
            anonRoomKeysByStreamId = mutableMapOf()
            pendingAnonRoomOpenCompletions.values.forEach { deferred ->
                if (!deferred.isCompleted) {
                    deferred.complete(Result.failure(TunnelRequestError("manual_disconnect")))
                }
            }
            pendingAnonRoomOpenCompletions = mutableMapOf()
            val mediaContexts = mediaStreamContextsByKey.values.toList()
            mediaStreamContextsByKey = mutableMapOf()
            mediaStreamKeysByStreamId = mutableMapOf()
            pendingMediaOpenCompletions.values.forEach { deferred ->
                if (!deferred.isCompleted) {
                    deferred.complete(Result.failure(TunnelRequestError("manual_disconnect")))
                }
            }
            pendingMediaOpenCompletions = mutableMapOf()
            connectDeferred?.let { deferred ->
                if (!deferred.isCompleted) {
                    deferred.complete(Result.failure(TunnelRequestError("manual_disconnect")))
                }
            }
            connectDeferred = null
            _state.value = State.Closed("manual")
            DisconnectSnapshot(
                socket = webSocket,
                primaryClosed = primaryClosed,
                anonContexts = anonContexts,
                mediaContexts = mediaContexts
            )
        }
        // Close code 1000 is the WebSocket normal-closure code. The callbacks run after this call,
        // outside the lock, and each receives "manual".
        snapshot.socket?.close(1000, "manual")
        snapshot.primaryClosed?.invoke("manual")
        snapshot.anonContexts.forEach { it.onClosed("manual") }
        snapshot.mediaContexts.forEach { it.onClosed("manual") }
    }

    /**
     * Three outcomes. It returns at once when a ready, multiplexed socket for the current url and
     * token exists. It joins an in-flight attempt for the same pair. Otherwise it drops the old
     * socket, fails all pending work with reconnect, and opens a new socket whose listener
     * completes the new deferred. Example: after a token change socketToken differs, so neither
     * shortcut applies and a new socket opens with the new token.
     */
    private suspend fun ensureConnected(): Result<Unit> {
        val url = sessionStore.reserveTunnelWebSocketUrl()
            ?: return Result.failure(TunnelRequestError("reserve_tunnel_url_missing"))
        // The token is trimmed before comparison, so a token that differs only in surrounding
        // whitespace does not force a reconnect.
        val token = sessionStore.token?.trim()
        val pending = synchronized(lock) {
            if (!sessionStore.usesAnyReserveTunnelPath()) {
                return@synchronized CompletableDeferred<Result<Unit>>().apply {
                    complete(Result.failure(TunnelRequestError("reserve_tunnel_mode_inactive")))
                }
            }
            // The fast path needs multiplexReady, which only the probe pong sets. With a server
            // that sends no multiplexV1, this shortcut never applies.
            if (ready && multiplexReady && socket != null && socketUrl == url && socketToken == token) {
                return@synchronized CompletableDeferred<Result<Unit>>().apply {
                    complete(Result.success(Unit))
                }
            }
            // Reuse an in-flight connection attempt to the same endpoint.
            connectDeferred?.takeIf {
                socketUrl == url && socketToken == token && socket != null
            }?.let { return@synchronized it }

            // An earlier attempt for another url or token is failed with reconnect before it is
            // replaced, so its waiters do not hang.
            connectDeferred?.let { deferred ->
                if (!deferred.isCompleted) {
                    deferred.complete(Result.failure(TunnelRequestError("reconnect")))
                }
            }

            heartbeatJob?.cancel()
            reconnectJob?.cancel()
            // cancel drops the old socket at once, without a close handshake. Its listener's later
            // failure is ignored by handleSocketClosed, because socket no longer refers to it.
            socket?.cancel()
            socket = null
            // url and token are recorded before newWebSocket is called, so the new socket's
            // listener callbacks match from their first event.
            socketUrl = url
            socketToken = token
            manualDisconnect = false
            sessionId = null
            ready = false
            multiplexReady = false
            isAuthenticated = false
            httpForwardAvailable = false
            primaryRealtimeAvailable = false
            anonRealtimeAvailable = false
            callRelayControlAvailable = false
            callRelayMediaAvailable = false
            primaryRealtimeStreamId = null
            primaryRealtimeOpenDeferred?.let { deferred ->
                if (!deferred.isCompleted) {
                    deferred.complete(Result.failure(TunnelRequestError("reconnect")))
                }
            }
            primaryRealtimeOpenDeferred = null
            pendingHttpRequests.values.forEach { deferred ->
                if (!deferred.isCompleted) {
                    deferred.complete(Result.failure(TunnelRequestError("reconnect")))
                }
            }
            pendingHttpRequests = mutableMapOf()
            pendingCallRelayRequests.values.forEach { deferred ->
                if (!deferred.isCompleted) {
                    deferred.complete(Result.failure(TunnelRequestError("reconnect")))
                }
            }
            pendingCallRelayRequests = mutableMapOf()
            anonRoomContextsByKey = mutableMapOf()
            anonRoomKeysByStreamId = mutableMapOf()
            pendingAnonRoomOpenCompletions.values.forEach { deferred ->
                if (!deferred.isCompleted) {
                    deferred.complete(Result.failure(TunnelRequestError("reconnect")))
                }
            }
            pendingAnonRoomOpenCompletions = mutableMapOf()
            mediaStreamContextsByKey = mutableMapOf()
            mediaStreamKeysByStreamId = mutableMapOf()
            pendingMediaOpenCompletions.values.forEach { deferred ->
                if (!deferred.isCompleted) {
                    deferred.complete(Result.failure(TunnelRequestError("reconnect")))
                }
            }
            pendingMediaOpenCompletions = mutableMapOf()

            val deferred = CompletableDeferred<Result<Unit>>()
            connectDeferred = deferred
            _state.value = State.Connecting

            // The device id and tunnel mode go as request headers. The auth token is sent only
            // later, inside the hello message.
            val request = Request.Builder()
                .url(url)
                .header("X-Device-Id", sessionStore.getOrCreateDeviceId())
                .header("X-Melrarix-Tunnel-Mode", "reserve_tunnel")
                .build()
            // newWebSocket returns at once and connects in the background. The assignment happens
            // inside the lock, so any listener callback that takes the lock waits until socket is
            // set.
            socket = socketClientForCurrentRoute().newWebSocket(request, createListener(url, token))
            deferred
        }
        // The await happens outside the lock, so the listener can take it to complete the
        // deferred.
        return pending.await()
    }

    /**
     * Each socket gets its own listener holding the url and token it was created for. The handlers
     * use that pair to tell the current socket's events from a replaced one's.
     */
    private fun createListener(expectedUrl: String, expectedToken: String?): WebSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // The hello goes out on the socket passed to the callback, not on the stored field.
            sendHello(webSocket, expectedToken)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            handleTextMessage(text, expectedUrl, expectedToken)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            handleBinaryMessage(bytes.toByteArray(), expectedUrl, expectedToken)
        }

        // Failure reasons are prefixed with "failed:". Normal closes with no reason text fall back
        // to "closed:" plus the code, for example closed:1000.
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            handleSocketClosed(
                reason = "failed:" + (t.message ?: ""),
                closedSocket = webSocket,
                expectedUrl = expectedUrl,
                expectedToken = expectedToken
            )
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            handleSocketClosed(
                reason = reason.ifBlank { "closed:$code" },
                closedSocket = webSocket,
                expectedUrl = expectedUrl,
                expectedToken = expectedToken
            )
        }
    }

    /**
     * Lists all client capabilities and passes the token as authToken. The server's answer is the
     * hello_ack handled in handleTextMessage. The result of send is not checked.
     */
    private fun sendHello(webSocket: WebSocket, token: String?) {
        val payload = JSONObject()
            .put("type", "hello")
            .put("version", 1)
            .put("mode", "reserve_tunnel")
            .put("deviceId", sessionStore.getOrCreateDeviceId())
            .put("authToken", token)
            .put(
                "capabilities",
                JSONArray()
                    .put("hello-v1")
                    .put("heartbeat-v1")
                    .put("multiplex-v1")
                    .put("primary-realtime-v1")
                    .put("http-request-v1")
                    .put("anon-realtime-v1")
                    .put("call-relay-control-v1")
                    .put("call-relay-media-v1")
            )
        webSocket.send(payload.toString())
    }

    /**
     * Uses the shared client unless the store reports the v2 tunnel path with a CUSTOM proxy
     * source and a proxy config is present. HTTPS_CONNECT maps to an HTTP proxy and SOCKS5 to a
     * SOCKS proxy. newBuilder keeps the base client's timeouts.
     */
    private fun socketClientForCurrentRoute(): OkHttpClient {
        if (!sessionStore.usesReserveV2TunnelPath()) return baseClient
        if (sessionStore.reserveV2ProxySource != ReserveV2ProxySource.CUSTOM) return baseClient
        val proxy = sessionStore.reserveCustomProxyConfig() ?: return baseClient
        val builder = baseClient.newBuilder()
        val proxyType = when (proxy.protocol) {
            ReserveCustomProxyProtocol.HTTPS_CONNECT -> Proxy.Type.HTTP
            ReserveCustomProxyProtocol.SOCKS5 -> Proxy.Type.SOCKS
        }
        builder.proxy(Proxy(proxyType, InetSocketAddress(proxy.host, proxy.port)))
        // Basic proxy credentials are added only for HTTPS_CONNECT with a non-blank username. A
        // null password becomes an empty string.
        if (proxy.protocol == ReserveCustomProxyProtocol.HTTPS_CONNECT && !proxy.username.isNullOrBlank()) {
            builder.proxyAuthenticator { _, response ->
                if (response.request.header("Proxy-Authorization") != null) return@proxyAuthenticator null
                response.request.newBuilder()
                    .header("Proxy-Authorization", Credentials.basic(proxy.username, proxy.password.orEmpty()))
                    .build()
            }
        }
        return builder.build()
    }

    /**
     * Dispatches one server JSON message by its type. Text that is not a JSON object, and unknown
     * types, are dropped. Within this method, only hello_ack checks that the message belongs to
     * the current socket's url and token.
     */
    private fun handleTextMessage(text: String, expectedUrl: String, expectedToken: String?) {
        val message = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (message.optString("type")) {
            "hello_ack" -> {
                val features = message.optJSONObject("features")
                val supportsMultiplex = features?.optBoolean("multiplexV1") == true
                synchronized(lock) {
                    if (socketUrl != expectedUrl || socketToken != expectedToken) {
                        return
                    }
                    // A blank sessionId is replaced with a random UUID, so pings always carry a
                    // value. heartbeatSec has a floor of 10: a sent 5 becomes 10, and a missing
                    // value gives 25.
                    sessionId = message.optString("sessionId").ifBlank { UUID.randomUUID().toString() }
                    heartbeatSec = max(10, message.optInt("heartbeatSec", 25))
                    ready = true
                    isAuthenticated = message.optBoolean("authenticated", false)
                    httpForwardAvailable = features?.optBoolean("httpRequestV1") == true
                    primaryRealtimeAvailable = features?.optBoolean("primaryRealtimeV1") == true
                    anonRealtimeAvailable = features?.optBoolean("anonRealtimeV1") == true
                    callRelayControlAvailable = features?.optBoolean("callRelayControl") == true
                    callRelayMediaAvailable = features?.optBoolean("callRelayMediaV1") == true
                    _state.value = State.Ready(sessionId.orEmpty())
                }
                // The first ping is scheduled here, and each pong schedules the next. Pings
                // therefore continue only while pongs keep coming back.
                scheduleHeartbeat()
                // Without multiplexV1 the connect completes right away, but multiplexReady stays
                // false. The methods that check it then fail with tunnel_multiplex_not_ready.
                if (supportsMultiplex) {
                    // Connection completes once the probe stream answers with a pong.
                    sendJson(
                        JSONObject()
                            .put("type", "stream_open")
                            .put("streamId", probeStreamId)
                            .put("channel", "probe")
                    )
                    return
                }
                completeConnect(Result.success(Unit))
                reopenPrimaryRealtimeIfNeeded()
            }

            "pong" -> scheduleHeartbeat()

            "stream_opened" -> {
                // The probe's stream_opened is answered with a ping on stream 1. The pong that
                // comes back through stream_data completes the connect.
                val streamId = message.optInt("streamId", -1)
                if (streamId == probeStreamId) {
                    sendJson(
                        JSONObject()
                            .put("type", "stream_data")
                            .put("streamId", probeStreamId)
                            .put(
                                "payload",
                                JSONObject()
                                    .put("op", "ping")
                                    .put("sessionId", sessionId)
                                    .put("ts", System.currentTimeMillis())
                            )
                    )
                    return
                }
                // Opens are confirmed in this order: the primary stream, then anon rooms, then
                // media streams. A media open is completed only when the id is not an anon room's.
                // HTTP and call-relay streams have no confirmation step here.
                synchronized(lock) {
                    if (primaryRealtimeStreamId == streamId) {
                        primaryRealtimeOpenDeferred?.let { deferred ->
                            if (!deferred.isCompleted) {
                                deferred.complete(Result.success(Unit))
                            }
                        }
                        primaryRealtimeOpenDeferred = null
                    } else {
                        pendingAnonRoomOpenCompletions.remove(streamId)?.let { deferred ->
                            if (!deferred.isCompleted) {
                                deferred.complete(Result.success(Unit))
                            }
                        }
                        if (anonRoomKeysByStreamId[streamId] == null) {
                            pendingMediaOpenCompletions.remove(streamId)?.let { deferred ->
                                if (!deferred.isCompleted) {
                                    deferred.complete(Result.success(Unit))
                                }
                            }
                        }
                    }
                }
            }

            "stream_error", "stream_closed" -> {
                // The reason is the server's code, else its reason text, else stream_closed. The
                // lookups below stop at the first match, in the order probe, HTTP, call relay,
                // anon room, media, primary, so each stream id is handled by one owner.
                val streamId = message.optInt("streamId", -1)
                val finalReason = message.optString("code").ifBlank {
                    message.optString("reason").ifBlank { "stream_closed" }
                }
                // A probe failure fails the connect deferred but leaves the socket open and ready
                // set to true.
                if (streamId == probeStreamId) {
                    completeConnect(Result.failure(TunnelRequestError(finalReason)))
                    return
                }
                synchronized(lock) { pendingHttpRequests.remove(streamId) }?.let { deferred ->
                    deferred.complete(Result.failure(TunnelRequestError(finalReason)))
                    return
                }
                synchronized(lock) { pendingCallRelayRequests.remove(streamId) }?.let { deferred ->
                    deferred.complete(Result.failure(TunnelRequestError(finalReason)))
                    return
                }
                // Both the reverse and the forward entry are removed in one lock block. onClosed
                // then runs outside it with the server's reason.
                val anonContext = synchronized(lock) {
                    val key = anonRoomKeysByStreamId.remove(streamId) ?: return@synchronized null
                    pendingAnonRoomOpenCompletions.remove(streamId)?.let { deferred ->
                        if (!deferred.isCompleted) {
                            deferred.complete(Result.failure(TunnelRequestError(finalReason)))
                        }
                    }
                    anonRoomContextsByKey.remove(key)
                }
                if (anonContext != null) {
                    anonContext.onClosed(finalReason)
                    return
                }
                val mediaContext = synchronized(lock) {
                    val key = mediaStreamKeysByStreamId.remove(streamId) ?: return@synchronized null
                    pendingMediaOpenCompletions.remove(streamId)?.let { deferred ->
                        if (!deferred.isCompleted) {
                            deferred.complete(Result.failure(TunnelRequestError(finalReason)))
                        }
                    }
                    mediaStreamContextsByKey.remove(key)
                }
                if (mediaContext != null) {
                    mediaContext.onClosed(finalReason)
                    return
                }
                val closedCallback = synchronized(lock) {
                    if (primaryRealtimeStreamId != streamId) {
                        return@synchronized null
                    }
                    primaryRealtimeStreamId = null
                    primaryRealtimeOpenDeferred?.let { deferred ->
                        if (!deferred.isCompleted) {
                            deferred.complete(Result.failure(TunnelRequestError(finalReason)))
                        }
                    }
                    primaryRealtimeOpenDeferred = null
                    primaryRealtimeClosed
                }
                // After a server-side close of the primary stream, the close callback runs. If the
                // channel is still wanted, it is reopened after 250 ms. closePrimaryRealtime
                // clears both the flag and the id, so a requested close does not come back here.
                if (closedCallback != null) {
                    closedCallback(finalReason)
                    if (wantsPrimaryRealtime && sessionStore.usesAnyReserveTunnelPath()) {
                        scope.launch {
                            delay(250)
                            reopenPrimaryRealtimeIfNeeded()
                        }
                    }
                }
            }

            "stream_data" -> {
                // A frame with no payload object is dropped. The probe pong is the only message
                // that sets multiplexReady.
                val streamId = message.optInt("streamId", -1)
                val payload = message.optJSONObject("payload") ?: return
                val opName = payload.optString("op")
                if (streamId == probeStreamId && opName == "pong") {
                    synchronized(lock) { multiplexReady = true }
                    completeConnect(Result.success(Unit))
                    reopenPrimaryRealtimeIfNeeded()
                    return
                }
                // The HTTP entry is read without being removed, so ops other than response and
                // error leave the request pending and fall through to the later lookups. response
                // removes it, closes the stream with "done" and completes with the parsed reply.
                synchronized(lock) { pendingHttpRequests[streamId] }?.let { deferred ->
                    when (opName) {
                        "response" -> {
                            val status = payload.optInt("status", 500)
                            val headers = mutableMapOf<String, String>()
                            payload.optJSONObject("headers")?.let { headerJson ->
                                headerJson.keys().forEach { key ->
                                    headers[key] = headerJson.optString(key)
                                }
                            }
                            // A blank bodyBase64 gives an empty body. Text that fails to decode
                            // also gives an empty body, because okio's decodeBase64 returns null.
                            val bodyBytes = payload.optString("bodyBase64").takeIf { it.isNotBlank() }
                                ?.let { it.decodeBase64()?.toByteArray() }
                                ?: ByteArray(0)
                            synchronized(lock) { pendingHttpRequests.remove(streamId) }
                            sendStreamClose(streamId, "done")
                            deferred.complete(
                                Result.success(
                                    HttpForwardResponse(
                                        status = status,
                                        headers = headers,
                                        body = bodyBytes
                                    )
                                )
                            )
                            return
                        }

                        "error" -> {
                            // The server's code, or stream_error when it is blank, serves as both
                            // the stream_close reason and the failure reason.
                            synchronized(lock) { pendingHttpRequests.remove(streamId) }
                            val failure = payload.optString("code").ifBlank { "stream_error" }
                            sendStreamClose(streamId, failure)
                            deferred.complete(Result.failure(TunnelRequestError(failure)))
                            return
                        }
                    }
                }
                val primaryStream = synchronized(lock) { primaryRealtimeStreamId }
                // Only event ops on the primary stream reach its listener. event names the event,
                // and data is converted into Kotlin maps, lists and plain values.
                if (primaryStream != null && streamId == primaryStream && opName == "event") {
                    val event = payload.optString("event")
                    val data = payload.opt("data")
                    primaryRealtimeListener?.invoke(event, jsonValueToAny(data))
                    return
                }
                val anonContext = synchronized(lock) {
                    val key = anonRoomKeysByStreamId[streamId] ?: return@synchronized null
                    anonRoomContextsByKey[key]
                }
                // On an anon room stream, every op goes to onEvent as the event name, with data
                // converted the same way.
                if (anonContext != null) {
                    anonContext.onEvent(opName, jsonValueToAny(payload.opt("data")))
                    return
                }
                // The call-relay entry is removed before its op is examined, so any reply ends the
                // request. A complete call_relay_token succeeds; anything else fails with the
                // server's code or unexpected_payload. The stream is closed in both cases.
                synchronized(lock) { pendingCallRelayRequests.remove(streamId) }?.let { deferred ->
                    when (opName) {
                        "call_relay_token" -> {
                            val url = payload.optString("url").takeIf { it.isNotBlank() }
                            val roomId = payload.optString("roomId").takeIf { it.isNotBlank() }
                            val callId = payload.optString("callId").takeIf { it.isNotBlank() }
                            // Int.MIN_VALUE marks a missing or non-numeric exp, so an exp of
                            // exactly Int.MIN_VALUE sent by the server is also treated as missing.
                            val exp = payload.optInt("exp", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }
                            val deviceId = payload.optString("deviceId").takeIf { it.isNotBlank() }
                            val sig = payload.optString("sig").takeIf { it.isNotBlank() }
                            if (
                                url != null &&
                                roomId != null &&
                                callId != null &&
                                exp != null &&
                                deviceId != null &&
                                sig != null
                            ) {
                                sendStreamClose(streamId, "done")
                                deferred.complete(
                                    Result.success(
                                        CallRelayTokenResponse(
                                            url = url,
                                            roomId = roomId,
                                            callId = callId,
                                            exp = exp,
                                            deviceId = deviceId,
                                            sig = sig
                                        )
                                    )
                                )
                                return
                            }
                        }
                    }
                    val failure = payload.optString("code").ifBlank { "unexpected_payload" }
                    sendStreamClose(streamId, failure)
                    deferred.complete(Result.failure(TunnelRequestError(failure)))
                }
            }
        }
    }

    /**
     * Runs for every closed or failed socket. For the current socket, it clears connection state,
     * fails every pending deferred with the close reason, drops all stream contexts, and sets
     * Failed, or Closed when manualDisconnect is set. The callbacks run after the lock. When
     * manualDisconnect is clear and the tunnel path is on, a job runs one second later.
     */
    private fun handleSocketClosed(reason: String, closedSocket: WebSocket, expectedUrl: String, expectedToken: String?) {
        val snapshot = synchronized(lock) {
            // A close from a socket that ensureConnected has already replaced is ignored, so it
            // cannot tear down the newer connection, even one to the same url with the same token.
            if (socketUrl != expectedUrl || socketToken != expectedToken || (socket != null && socket !== closedSocket)) {
                return
            }
            // socketUrl, socketToken and manualDisconnect are kept. With socket null and
            // connectDeferred cleared, the next ensureConnected skips both shortcuts and opens a
            // new socket.
            socket = null
            ready = false
            multiplexReady = false
            sessionId = null
            heartbeatJob?.cancel()
            heartbeatJob = null
            pendingHttpRequests.values.forEach { deferred ->
                if (!deferred.isCompleted) {
                    deferred.complete(Result.failure(TunnelRequestError(reason)))
                }
            }
            pendingHttpRequests = mutableMapOf()
            pendingCallRelayRequests.values.forEach { deferred ->
                if (!deferred.isCompleted) {
                    deferred.complete(Result.failure(TunnelRequestError(reason)))
                }
            }
            pendingCallRelayRequests = mutableMapOf()
            primaryRealtimeOpenDeferred?.let { deferred ->
                if (!deferred.isCompleted) {
                    deferred.complete(Result.failure(TunnelRequestError(reason)))
                }
            }
            primaryRealtimeOpenDeferred = null
            primaryRealtimeStreamId = null
            val anonContexts = anonRoomContextsByKey.values.toList()
            anonRoomContextsByKey = mutableMapOf()
            anonRoomKeysByStreamId = mutableMapOf()
            pendingAnonRoomOpenCompletions.values.forEach { deferred ->
                if (!deferred.isCompleted) {
                    deferred.complete(Result.failure(TunnelRequestError(reason)))
                }
            }
            pendingAnonRoomOpenCompletions = mutableMapOf()
            val mediaContexts = mediaStreamContextsByKey.values.toList()
            mediaStreamContextsByKey = mutableMapOf()
            mediaStreamKeysByStreamId = mutableMapOf()
            pendingMediaOpenCompletions.values.forEach { deferred ->
                if (!deferred.isCompleted) {
                    deferred.complete(Result.failure(TunnelRequestError(reason)))
                }
            }
            pendingMediaOpenCompletions = mutableMapOf()
            connectDeferred?.let { deferred ->
                if (!deferred.isCompleted) {
                    deferred.complete(Result.failure(TunnelRequestError(reason)))
                }
            }
            connectDeferred = null
            _state.value = if (manualDisconnect) State.Closed(reason) else State.Failed(reason)
            // first holds the primary close callback. second says whether to schedule the delayed
            // job. third holds every anon and media onClosed callback.
            Triple(
                primaryRealtimeClosed,
                !manualDisconnect && sessionStore.usesAnyReserveTunnelPath(),
                anonContexts.map { it.onClosed } + mediaContexts.map { it.onClosed }
            )
        }
        val primaryClosed = snapshot.first
        primaryClosed?.invoke(reason)
        snapshot.third.forEach { it(reason) }
        // The delayed job only calls reopenPrimaryRealtimeIfNeeded, which reconnects through
        // openPrimaryRealtime's ensureConnected. When no primary channel is wanted, it does
        // nothing, and the tunnel stays down until another call connects it.
        if (snapshot.second) {
            reconnectJob?.cancel()
            reconnectJob = scope.launch {
                delay(1_000)
                reopenPrimaryRealtimeIfNeeded()
            }
        }
    }

    /**
     * Binary frames carry call-relay media. A frame is dropped if it fails to decode, comes from a
     * socket whose url or token no longer match, or names a stream without a media context. The
     * rest go to that context's onBinary, outside the lock.
     */
    private fun handleBinaryMessage(bytes: ByteArray, expectedUrl: String, expectedToken: String?) {
        val (streamId, payload) = decodeMediaFrame(bytes) ?: return
        val context = synchronized(lock) {
            if (socketUrl != expectedUrl || socketToken != expectedToken) {
                return
            }
            mediaStreamKeysByStreamId[streamId]?.let(mediaStreamContextsByKey::get)
        } ?: return
        context.onBinary(payload)
    }

    /**
     * Reopens only while the caller still wants the primary channel and a listener is stored. The
     * completion passed to openPrimaryRealtime ignores the result.
     */
    private fun reopenPrimaryRealtimeIfNeeded() {
        val shouldReopen = synchronized(lock) {
            wantsPrimaryRealtime && primaryRealtimeListener != null
        }
        if (!shouldReopen) return
        val listener = synchronized(lock) { primaryRealtimeListener } ?: return
        val closed = synchronized(lock) { primaryRealtimeClosed }
        openPrimaryRealtime(listener, closed ?: {}, completion = {})
    }

    /**
     * On success the field is cleared, so the next ensureConnected takes the fast path or starts
     * fresh. On failure the completed deferred stays in the field. ensureConnected for the same
     * url and token, with the socket still present, then returns that failure until something
     * replaces it.
     */
    private fun completeConnect(result: Result<Unit>) {
        val deferred = synchronized(lock) {
            val current = connectDeferred
            if (result.isSuccess) {
                connectDeferred = null
            }
            current
        }
        if (deferred != null && !deferred.isCompleted) {
            deferred.complete(result)
        }
    }

    /**
     * At most one ping is pending at a time: the previous job is cancelled before the next delay
     * starts. The ping carries the session id read at the moment it fires.
     */
    private fun scheduleHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            delay(max(10, heartbeatSec) * 1_000L)
            val currentSessionId = synchronized(lock) { sessionId }
            sendJson(
                JSONObject()
                    .put("type", "ping")
                    .put("sessionId", currentSessionId)
                    .put("ts", System.currentTimeMillis())
            )
        }
    }

    /**
     * reason is added to the frame only when it is neither null nor blank.
     */
    private fun sendStreamClose(streamId: Int, reason: String?) {
        sendJson(
            JSONObject()
                .put("type", "stream_close")
                .put("streamId", streamId)
                .apply {
                    if (!reason.isNullOrBlank()) {
                        put("reason", reason)
                    }
                }
        )
    }

    /**
     * Fails with tunnel_socket_missing when no socket is stored, and with tunnel_send_failed when
     * OkHttp's send does not enqueue the text. Success means queued, not delivered.
     */
    private fun sendJson(payload: JSONObject): Result<Unit> {
        val webSocket = synchronized(lock) { socket }
            ?: return Result.failure(TunnelRequestError("tunnel_socket_missing"))
        return if (webSocket.send(payload.toString())) {
            Result.success(Unit)
        } else {
            Result.failure(TunnelRequestError("tunnel_send_failed"))
        }
    }

    /**
     * getAndIncrement keeps ids distinct across threads. Example: when it returns 1_000_000, the
     * counter is reset to 10, so that call still gets 1_000_000 and the next one gets 10.
     */
    private fun allocateStreamId(): Int {
        val next = nextStreamId.getAndIncrement()
        if (next >= 1_000_000) {
            nextStreamId.set(10)
        }
        return next
    }

    /**
     * Example: roomId r1 and callId c2 give the key r1|c2.
     */
    private fun mediaStreamKey(roomId: String, callId: String): String = "$roomId|$callId"

    /**
     * decodeMediaFrame rejects binary frames whose first byte differs from this marker.
     */
    private val mediaFrameMarker: Byte = 0xA1.toByte()

    // Frame layout: marker byte, 4-byte big-endian stream id, then the raw payload.
    private fun encodeMediaFrame(streamId: Int, payload: ByteArray): ByteArray {
        // Example: stream id 300 is 0x0000012C, so bytes 1 to 4 are 0x00, 0x00, 0x01 and 0x2C. A
        // 3-byte payload makes an 8-byte frame.
        val framed = ByteArray(payload.size + 5)
        framed[0] = mediaFrameMarker
        framed[1] = ((streamId ushr 24) and 0xFF).toByte()
        framed[2] = ((streamId ushr 16) and 0xFF).toByte()
        framed[3] = ((streamId ushr 8) and 0xFF).toByte()
        framed[4] = (streamId and 0xFF).toByte()
        payload.copyInto(framed, destinationOffset = 5)
        return framed
    }

    /**
     * At least one payload byte must follow the 5-byte header, so frames of 5 bytes or fewer are
     * rejected. Masking with 0xFF turns each signed byte into 0..255 before the shift, so 0xFF
     * adds 255 rather than -1.
     */
    private fun decodeMediaFrame(frame: ByteArray): Pair<Int, ByteArray>? {
        if (frame.size < 6) return null
        if (frame[0] != mediaFrameMarker) return null
        val streamId =
            ((frame[1].toInt() and 0xFF) shl 24) or
                ((frame[2].toInt() and 0xFF) shl 16) or
                ((frame[3].toInt() and 0xFF) shl 8) or
                (frame[4].toInt() and 0xFF)
        return streamId to frame.copyOfRange(5, frame.size)
    }

    /**
     * Turns org.json values into Kotlin types, recursing into nested ones. JSONObject.NULL becomes
     * null, objects become maps and arrays become lists. Strings, numbers and booleans pass
     * through as they are.
     */
    private fun jsonValueToAny(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> buildMap {
            value.keys().forEach { key ->
                put(key, jsonValueToAny(value.opt(key)))
            }
        }
        is JSONArray -> buildList {
            for (index in 0 until value.length()) {
                add(jsonValueToAny(value.opt(index)))
            }
        }
        else -> value
    }

    /**
     * The room id is used unchanged as the key.
     */
    private fun anonRoomKey(roomId: String): String = roomId
}
