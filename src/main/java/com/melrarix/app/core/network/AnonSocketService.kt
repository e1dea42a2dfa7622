/*
 * Manages real-time traffic for anonymous rooms, either over a Socket.IO socket on the "/anon"
 * namespace or, when the session store reports a reserve tunnel path, through
 * ReserveTunnelSessionManager; most methods check which path applies each time they run. Callers
 * join and leave rooms with reference counting. The server's joined reply marks a room as joined
 * and records capability flags, which decide whether secrets are sent and which call-media formats
 * are allowed. That reply also flushes relay and call-media sends queued while the room was
 * unavailable. Incoming relay envelopes, chat messages, audio frames and video frames are decoded
 * and pushed to shared flows, and the connection state and call relay state are exposed as state
 * flows. For calls it also runs a per-call binary relay, either a CallBinaryRelayClient on a
 * token-signed URL or the tunnel, and packs frames with 5-byte audio or 20-byte video headers.
 */
package com.melrarix.app.core.network

import com.google.gson.Gson
import com.melrarix.app.core.calls.CallBinaryRelayClient
import com.melrarix.app.core.logging.AppLog
import com.melrarix.app.core.model.AnonChatMessageDto
import com.melrarix.app.core.session.SessionStore
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import kotlin.coroutines.resume
import kotlin.text.Charsets
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

class AnonSocketService(
    private val sessionStore: SessionStore,
    private val reserveTunnelSessionManager: ReserveTunnelSessionManager
) {
    private val gson = Gson()
    /**
     * Null until connect() builds a direct socket, and reset to null by disconnect().
     */
    private var socket: Socket? = null
    /**
     * The base URL the current socket was built for; connect() reuses the socket only while this
     * still matches the session store.
     */
    private var connectedBaseUrl: String? = null
    /**
     * Rooms the server has confirmed with a joined event. canSendToRoom depends on this set, and
     * it is cleared on every connect and disconnect, so queued sends wait for a fresh
     * confirmation.
     */
    private val joinedRooms = mutableSetOf<String>()
    /**
     * This set and the next three hold per-room capability flags copied from the joined reply's
     * caps. They are always added and cleared together with joinedRooms.
     */
    private val secretOptionalRooms = mutableSetOf<String>()
    private val callMediaV1Rooms = mutableSetOf<String>()
    private val wsBinaryV1Rooms = mutableSetOf<String>()
    private val videoBinaryV1Rooms = mutableSetOf<String>()
    /**
     * Join count per room. The room is opened on the 0→1 step and closed when the count reaches 0.
     * join, leave and rejoinRooms read and write it while holding the map's own lock.
     */
    private val roomRefs = mutableMapOf<String, Int>()
    /**
     * Latest secret for each room. It is kept after disconnects so rejoinRooms and the tunnel
     * retry in openAnonRoomViaTunnel can reopen rooms without the caller.
     */
    private val roomSecrets = mutableMapOf<String, String>()
    /**
     * True while the tunnel transport is being torn down, so room onClosed callbacks do not reopen
     * rooms; connectViaReserveTunnel clears it.
     */
    private var tunnelRoomsSuspended = false
    /**
     * Direct binary relay clients keyed by relayKey, one per room and call pair.
     */
    private val callRelayClients = mutableMapOf<String, CallBinaryRelayClient>()
    /**
     * Holds at most one full-size PCM frame per relayKey while it waits for its partner. It is
     * only touched while holding callBinaryPcmBundleLock.
     */
    private val callBinaryPcmBundlePending = mutableMapOf<String, ByteArray>()
    private val callBinaryPcmBundleLock = Any()
    /**
     * Relay bodies waiting for their room to become sendable; flushQueuedForRoom sends them in
     * queue order and removes them.
     */
    internal val pendingRelayEmits = mutableListOf<PendingRelayEmit>()
    /**
     * Socket call-media sends waiting for a joined room; they are dropped rather than sent if the
     * tunnel path is active at flush time.
     */
    private val pendingCallMediaEmits = mutableListOf<PendingCallMediaEmit>()

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    /**
     * tryEmit never suspends. With no collectors the value is not kept, because replay is zero,
     * and once 256 values are buffered for slow collectors further values are refused.
     */
    private val _relayEvents = MutableSharedFlow<AnonRelayEnvelope>(extraBufferCapacity = 256)
    val relayEvents: SharedFlow<AnonRelayEnvelope> = _relayEvents.asSharedFlow()

    private val _messages = MutableSharedFlow<AnonChatMessageDto>(extraBufferCapacity = 128)
    val messages: SharedFlow<AnonChatMessageDto> = _messages.asSharedFlow()

    private val _callEvents = MutableSharedFlow<AnonCallMediaFrame>(extraBufferCapacity = 256)
    val callEvents: SharedFlow<AnonCallMediaFrame> = _callEvents.asSharedFlow()

    private val _callVideoEvents = MutableSharedFlow<AnonCallVideoBinaryFrame>(extraBufferCapacity = 256)
    val callVideoEvents: SharedFlow<AnonCallVideoBinaryFrame> = _callVideoEvents.asSharedFlow()
    /**
     * Status of the most recently started call relay; null when none is active or after stop or
     * disconnect.
     */
    private val _callRelayStatus = MutableStateFlow<AnonCallRelayStatus?>(null)
    val callRelayStatus: StateFlow<AnonCallRelayStatus?> = _callRelayStatus.asStateFlow()

    fun usesReserveTunnelPath(): Boolean = sessionStore.usesAnyReserveTunnelPath()

    /**
     * Has three outcomes. The tunnel path delegates. A socket already built for the same base URL
     * is only reconnected if it is not connected. Otherwise everything is torn down and a new
     * socket is built. disconnect() also empties both send queues, so changing the base URL drops
     * queued sends.
     */
    fun connect() {
        if (sessionStore.usesAnyReserveTunnelPath()) {
            connectViaReserveTunnel()
            return
        }
        // Trims the URL and removes one trailing slash, so "…/" and "…" compare equal and the
        // namespace URL below gets no double slash.
        val baseUrl = sessionStore.effectiveApiBaseUrl().trim().removeSuffix("/")
        if (socket != null && connectedBaseUrl == baseUrl) {
            if (socket?.connected() == true) return
            socket?.connect()
            return
        }
        disconnect()

        // Forces a new Manager, retries reconnecting without limit using a delay between 1 and 5
        // seconds, and uses only the websocket transport.
        val options = IO.Options.builder()
            .setForceNew(true)
            .setReconnection(true)
            .setReconnectionAttempts(Int.MAX_VALUE)
            .setReconnectionDelay(1_000)
            .setReconnectionDelayMax(5_000)
            .setTransports(arrayOf("websocket"))
            .setPath("/socket.io")
            .build()
            .apply {
                // The handshake query carries the URL-encoded device id; for example, "ab c" is
                // sent as "deviceId=ab+c".
                query = buildQuery(sessionStore.getOrCreateDeviceId())
            }
        val newSocket: Socket = IO.socket("$baseUrl/anon", options)
        connectedBaseUrl = baseUrl
        // Handlers are registered on this socket before connect() at the end, so the first connect
        // event is not missed.
        socket = newSocket

        // After each (re)connect the local join state is discarded and rejoinRooms emits a join
        // for every room with a positive count. Queued relays are then flushed right after those
        // join requests, without waiting for the server's joined replies.
        newSocket.on(Socket.EVENT_CONNECT) {
            _isConnected.value = true
            joinedRooms.clear()
            secretOptionalRooms.clear()
            callMediaV1Rooms.clear()
            wsBinaryV1Rooms.clear()
            videoBinaryV1Rooms.clear()
            rejoinRooms()
            flushQueuedRelayEmitsDirect()
        }
        // Only join and capability state is cleared here; the send queues survive, so they can be
        // flushed after the automatic reconnect.
        newSocket.on(Socket.EVENT_DISCONNECT) {
            _isConnected.value = false
            joinedRooms.clear()
            secretOptionalRooms.clear()
            callMediaV1Rooms.clear()
            wsBinaryV1Rooms.clear()
            videoBinaryV1Rooms.clear()
        }
        // A failed attempt only lowers the flag; Socket.IO keeps retrying under the options above.
        newSocket.on(Socket.EVENT_CONNECT_ERROR) { _isConnected.value = false }
        // Confirms a room and records its capabilities. A missing caps object leaves every flag
        // off. Items queued for that room are then flushed.
        newSocket.on("anon:joined") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            val roomId = data.optString("roomId").trim()
            if (roomId.isNotEmpty()) {
                val caps = data.optJSONObject("caps")
                joinedRooms += roomId
                if (caps?.optBoolean("secretOptional") == true) {
                    secretOptionalRooms += roomId
                }
                if (caps?.optBoolean("callMediaV1") == true) {
                    callMediaV1Rooms += roomId
                }
                if (caps?.optBoolean("wsBinaryV1") == true) {
                    wsBinaryV1Rooms += roomId
                }
                if (caps?.optBoolean("videoBinaryV1") == true) {
                    videoBinaryV1Rooms += roomId
                }
                flushQueuedForRoom(roomId)
            }
        }
        // Malformed relays decode to null and are dropped without notice.
        newSocket.on("anon:relay") { args ->
            decodeRelay(args.firstOrNull())?.let { _relayEvents.tryEmit(it) }
        }
        newSocket.on("anon:message") { args ->
            decodeAnonMessage(args.firstOrNull())?.let { _messages.tryEmit(it) }
        }
        // Expects a JSON header in args[0] and a binary body in args[1], as ByteArray or okio
        // ByteString. Any missing id, missing kind or other body type drops the event.
        newSocket.on("anon:call") { args ->
            if (args.size < 2) return@on
            val header = args[0] as? JSONObject ?: return@on
            val roomId = header.optString("roomId").trim()
            val callId = header.optString("callId").trim()
            val kind = header.optString("kind").trim()
            if (roomId.isEmpty() || callId.isEmpty() || kind.isEmpty()) return@on
            // Int.MIN_VALUE marks a missing epoch, so an absent epoch becomes null; an actual
            // epoch of Int.MIN_VALUE is also read as null.
            val epoch = header.optInt("epoch", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }
            val bytes = when (val body = args[1]) {
                is ByteArray -> body
                is ByteString -> body.toByteArray()
                else -> null
            } ?: return@on
            _callEvents.tryEmit(AnonCallMediaFrame(roomId, callId, kind, epoch, bytes))
        }
        newSocket.connect()
    }

    /**
     * Both branches keep roomRefs and roomSecrets, so a later connect or tunnel reopen rejoins the
     * same rooms. The binary relays, held PCM frames, queues and status are discarded.
     */
    fun disconnect() {
        if (sessionStore.usesAnyReserveTunnelPath()) {
            // Closes the tunnel rooms with the suspend flag set, so their close callbacks do not
            // reopen them.
            disconnectAnonTunnelTransport()
            callRelayClients.values.forEach { it.disconnect() }
            callRelayClients.clear()
            synchronized(callBinaryPcmBundleLock) { callBinaryPcmBundlePending.clear() }
            pendingRelayEmits.clear()
            pendingCallMediaEmits.clear()
            _callRelayStatus.value = null
            _isConnected.value = false
            return
        }
        // off() removes this socket's listeners first, so its disconnect handler cannot change
        // shared state after a new socket takes over.
        socket?.off()
        socket?.disconnect()
        socket?.close()
        socket = null
        connectedBaseUrl = null
        joinedRooms.clear()
        secretOptionalRooms.clear()
        callMediaV1Rooms.clear()
        wsBinaryV1Rooms.clear()
        videoBinaryV1Rooms.clear()
        callRelayClients.values.forEach { it.disconnect() }
        callRelayClients.clear()
        synchronized(callBinaryPcmBundleLock) { callBinaryPcmBundlePending.clear() }
        pendingRelayEmits.clear()
        pendingCallMediaEmits.clear()
        _callRelayStatus.value = null
        _isConnected.value = false
    }

    /**
     * Blank input is ignored and not counted. The secret is overwritten on every call, but only
     * the first reference opens the room. Example: two joins give a count of 2 and one
     * "anon:join"; one leave then gives a count of 1 and sends nothing.
     */
    fun join(roomId: String, secret: String) {
        if (roomId.isBlank() || secret.isBlank()) return
        roomSecrets[roomId] = secret
        val nextRef = synchronized(roomRefs) {
            ((roomRefs[roomId] ?: 0) + 1).also { roomRefs[roomId] = it }
        }
        // The first reference on the tunnel path opens the room through the manager instead of
        // emitting a join.
        if (nextRef == 1 && sessionStore.usesAnyReserveTunnelPath()) {
            connectViaReserveTunnel()
            openAnonRoomViaTunnel(roomId, secret)
            return
        }
        // Runs even for extra references so the socket is (re)started. If it is not connected yet,
        // no join is sent here; the connect handler's rejoinRooms sends it, because the count is
        // already recorded.
        connect()
        if (nextRef != 1) return
        val activeSocket = socket ?: return
        if (activeSocket.connected()) {
            val payload = JSONObject()
                .put("roomId", roomId)
                .put("secret", secret)
            activeSocket.emit("anon:join", payload)
        }
    }

    /**
     * Decrements the count and cleans up only when it drops to zero or below. A room that was
     * never joined goes to -1, is removed, and still triggers the cleanup and leave.
     */
    fun leave(roomId: String) {
        if (roomId.isBlank()) return
        val nextRef = synchronized(roomRefs) {
            val next = (roomRefs[roomId] ?: 0) - 1
            if (next > 0) roomRefs[roomId] = next else roomRefs.remove(roomId)
            next
        }
        if (nextRef > 0) return
        roomSecrets.remove(roomId)
        joinedRooms.remove(roomId)
        secretOptionalRooms.remove(roomId)
        callMediaV1Rooms.remove(roomId)
        wsBinaryV1Rooms.remove(roomId)
        videoBinaryV1Rooms.remove(roomId)
        if (sessionStore.usesAnyReserveTunnelPath()) {
            reserveTunnelSessionManager.closeAnonRoom(roomId, "manual")
            return
        }
        val activeSocket = socket ?: return
        if (activeSocket.connected()) {
            activeSocket.emit("anon:leave", JSONObject().put("roomId", roomId))
        }
    }

    /**
     * Builds the relay body. The secret is omitted for rooms the server marked secretOptional.
     * counter and messageCryptoVersion are added whenever they are non-null, including 0, while
     * ratchetPub and payload are added only when they are not blank.
     */
    fun sendRelay(roomId: String, secret: String, envelope: AnonRelayEnvelope) {
        val body = JSONObject()
            .put("roomId", roomId)
            .put("channel", envelope.channel)
            .put("type", envelope.type)
            .put("sender", envelope.sender)
        if (!secretOptionalRooms.contains(roomId)) {
            body.put("secret", secret)
        }
        envelope.counter?.let { body.put("counter", it) }
        envelope.ratchetPub?.takeIf { it.isNotBlank() }?.let { body.put("ratchetPub", it) }
        envelope.payload?.takeIf { it.isNotBlank() }?.let { body.put("payload", it) }
        envelope.messageCryptoVersion?.let { body.put("messageCryptoVersion", it) }
        // On the tunnel path the relay is queued until the tunnel has reported the room joined.
        // Otherwise it is sent as a "relay" room operation with the body converted to plain maps.
        if (sessionStore.usesAnyReserveTunnelPath()) {
            connectViaReserveTunnel()
            if (!canSendToRoom(roomId)) {
                AppLog.d(
                    "WhisperCallAndroid",
                    "queueRelay roomId=${roomId} type=${envelope.type} channel=${envelope.channel} reason=reserve_room_not_joined"
                )
                pendingRelayEmits += PendingRelayEmit(roomId = roomId, body = body)
                return
            }
            AppLog.d(
                "WhisperCallAndroid",
                "emitRelay roomId=${roomId} type=${envelope.type} channel=${envelope.channel} transport=reserve"
            )
            reserveTunnelSessionManager.sendAnonRoomOperation(
                roomId,
                "relay",
                mapOf("data" to jsonToAny(body))
            )
            return
        }
        // On the direct path a relay is queued only when the socket is missing or disconnected. A
        // connected socket sends at once even before the room's joined reply, as the logged joined
        // flag shows.
        connect()
        val activeSocket = socket
        if (activeSocket == null || !activeSocket.connected()) {
            AppLog.d(
                "WhisperCallAndroid",
                "queueRelay roomId=${roomId} type=${envelope.type} channel=${envelope.channel} reason=socket_not_connected"
            )
            pendingRelayEmits += PendingRelayEmit(roomId = roomId, body = body)
            return
        }
        AppLog.d(
            "WhisperCallAndroid",
            "emitRelay roomId=${roomId} type=${envelope.type} channel=${envelope.channel} transport=direct joined=${joinedRooms.contains(roomId)}"
        )
        activeSocket.emit("anon:relay", body)
    }

    /**
     * The socket "anon:call" media path is never offered on the tunnel path, whatever the room's
     * caps say.
     */
    fun supportsCallMediaV1(roomId: String): Boolean {
        if (sessionStore.usesAnyReserveTunnelPath()) return false
        return callMediaV1Rooms.contains(roomId)
    }

    /**
     * Unlike supportsCallMediaV1 there is no path check; on the tunnel the flag comes from
     * handleTunnelAnonEvent.
     */
    fun supportsWsBinaryV1(roomId: String): Boolean {
        return wsBinaryV1Rooms.contains(roomId)
    }

    fun supportsVideoBinaryV1(roomId: String): Boolean {
        return videoBinaryV1Rooms.contains(roomId)
    }

    /**
     * Returns true once setup has started, not when the relay is open; callRelayStatus reports
     * progress. On the tunnel path the media channel is always closed and reopened. The status is
     * set to open or failed by the completion callback, and onClosed updates it only while it
     * still belongs to this room and call.
     */
    suspend fun warmupCallBinaryRelay(
        roomId: String,
        callId: String,
        preferredRoute: String = "direct"
    ): Boolean {
        if (sessionStore.usesAnyReserveTunnelPath()) {
            reserveTunnelSessionManager.closeCallRelayMedia(
                roomId = roomId,
                callId = callId,
                reason = "force_reconnect"
            )
            reserveTunnelSessionManager.openCallRelayMedia(
                roomId = roomId,
                callId = callId,
                relayPool = null,
                onBinary = { payload ->
                    handleIncomingCallRelayBinaryPayload(
                        roomId = roomId,
                        callId = callId,
                        payload = payload
                    )
                },
                onClosed = { reason ->
                    val previous = _callRelayStatus.value
                    if (previous != null && previous.roomId == roomId && previous.callId == callId) {
                        _callRelayStatus.value = previous.copy(
                            effectiveRoute = "tunnel",
                            phase = "closed",
                            relayUrl = sessionStore.reserveTunnelWebSocketUrl(),
                            message = reason ?: "Tunnel relay closed"
                        )
                    }
                },
                completion = { result ->
                    _callRelayStatus.value =
                        if (result.isSuccess) {
                            AnonCallRelayStatus(
                                roomId = roomId,
                                callId = callId,
                                preferredRoute = preferredRoute,
                                effectiveRoute = "tunnel",
                                phase = "open",
                                relayUrl = sessionStore.reserveTunnelWebSocketUrl(),
                                message = "Tunnel relay open"
                            )
                        } else {
                            AnonCallRelayStatus(
                                roomId = roomId,
                                callId = callId,
                                preferredRoute = preferredRoute,
                                effectiveRoute = "tunnel",
                                phase = "failed",
                                relayUrl = sessionStore.reserveTunnelWebSocketUrl(),
                                message = result.exceptionOrNull()?.message ?: "Tunnel relay failed"
                            )
                        }
                }
            )
            return true
        }
        // The direct path needs the wsBinaryV1 capability from the joined reply. A client that is
        // ready, or still connecting for the same room and call, is reused without a new token.
        if (!supportsWsBinaryV1(roomId)) return false
        val key = relayKey(roomId, callId)
        val currentClient = callRelayClients[key]
        val currentStatus = _callRelayStatus.value
        if (
            currentClient != null &&
            currentStatus != null &&
            currentStatus.roomId == roomId &&
            currentStatus.callId == callId &&
            (currentClient.isReady || currentStatus.phase.equals("connecting", ignoreCase = true))
        ) {
            AppLog.d(
                "WhisperCallAndroid",
                "reuseCallBinaryRelay roomId=$roomId callId=$callId phase=${currentStatus.phase} ready=${currentClient.isReady}"
            )
            return true
        }
        // Returns false when the token request yields nothing or the token lacks a required field.
        val token = requestCallRelayToken(roomId, callId) ?: return false
        val relayUrl = buildRelayUrl(token) ?: return false
        // The old client is replaced only after a usable URL exists, so a failed token fetch
        // leaves any previous client in place.
        callRelayClients.remove(key)?.disconnect()
        // Both incoming payloads and state changes are routed back into this service. Each state
        // change replaces callRelayStatus, with the phase name lowercased.
        val client = CallBinaryRelayClient(
            roomId = roomId,
            callId = callId,
            onBinary = { payload ->
                handleIncomingCallRelayBinaryPayload(
                    roomId = roomId,
                    callId = callId,
                    payload = payload
                )
            },
            onStateChange = { status ->
                _callRelayStatus.value = AnonCallRelayStatus(
                    roomId = roomId,
                    callId = callId,
                    preferredRoute = preferredRoute,
                    effectiveRoute = status.effectiveRoute,
                    phase = status.phase.name.lowercase(),
                    relayUrl = status.relayUrl,
                    message = status.message
                )
            }
        )
        callRelayClients[key] = client
        // The effective route is "tor" only for a case-insensitive "tor" preference; for example,
        // "TOR" gives "tor" and any other value gives "direct".
        client.connect(
            urlString = relayUrl,
            requestedRoute = preferredRoute,
            effectiveRoute = if (preferredRoute.equals("tor", ignoreCase = true)) "tor" else "direct"
        )
        return true
    }

    /**
     * Also discards a held PCM frame for this call. The status is cleared only if it belongs to
     * this call, so stopping an older call leaves a newer call's status alone.
     */
    fun stopCallBinaryRelay(roomId: String, callId: String) {
        if (sessionStore.usesAnyReserveTunnelPath()) {
            reserveTunnelSessionManager.closeCallRelayMedia(roomId, callId, "manual")
            synchronized(callBinaryPcmBundleLock) { callBinaryPcmBundlePending.remove(relayKey(roomId, callId)) }
            val status = _callRelayStatus.value
            if (status != null && status.roomId == roomId && status.callId == callId) {
                _callRelayStatus.value = null
            }
            return
        }
        val key = relayKey(roomId, callId)
        callRelayClients.remove(key)?.disconnect()
        synchronized(callBinaryPcmBundleLock) { callBinaryPcmBundlePending.remove(key) }
        val status = _callRelayStatus.value
        if (status != null && status.roomId == roomId && status.callId == callId) {
            _callRelayStatus.value = null
        }
    }

    /**
     * Sends call media as a Socket.IO event with a JSON header and a binary body. Blank ids, a
     * blank kind or empty data are ignored. The secret is omitted for secretOptional rooms.
     */
    fun sendCallMedia(
        roomId: String,
        secret: String,
        callId: String,
        kind: String,
        epoch: Int?,
        data: ByteArray
    ) {
        if (roomId.isBlank() || callId.isBlank() || kind.isBlank() || data.isEmpty()) return
        val meta = JSONObject()
            .put("roomId", roomId)
            .put("callId", callId)
            .put("kind", kind)
        if (!secretOptionalRooms.contains(roomId)) {
            meta.put("secret", secret)
        }
        epoch?.let { meta.put("epoch", it) }

        connect()
        val activeSocket = socket
        if (activeSocket == null || !canSendToRoom(roomId)) {
            // The data is copied, so the caller can reuse its buffer while the item waits in the
            // queue.
            pendingCallMediaEmits += PendingCallMediaEmit(roomId = roomId, meta = meta, data = data.copyOf())
            return
        }
        activeSocket.emit("anon:call", meta, data)
    }

    // Full-size PCM16 frames are held back and sent in pairs; any other frame first flushes a held one.
    private fun sendBundledCallBinaryFrame(
        senderKey: String,
        kindId: Byte,
        payloadBytes: Int,
        frame: ByteArray,
        sender: (ByteArray) -> Boolean
    ): Boolean {
        // Only kind id 0 with exactly a 1948-byte payload is bundled. The first such frame (5 +
        // 1948 = 1953 bytes) is held and reported as sent. The second is joined to it into one
        // 3906-byte message. A frame of any other kind or size first flushes a held frame, and is
        // then sent on its own.
        val isBundledPcm = kindId.toInt() == 0 && payloadBytes == WS_BINARY_PCM16_GCM_PAYLOAD_BYTES
        var flushed: ByteArray? = null
        var bundled: ByteArray
        // The lock only guards the map; both sends happen after it is released.
        synchronized(callBinaryPcmBundleLock) {
            if (isBundledPcm) {
                val pending = callBinaryPcmBundlePending.remove(senderKey)
                if (pending == null) {
                    callBinaryPcmBundlePending[senderKey] = frame
                    return true
                } else {
                    bundled = ByteArray(pending.size + frame.size)
                    pending.copyInto(bundled, 0)
                    frame.copyInto(bundled, pending.size)
                }
            } else {
                flushed = callBinaryPcmBundlePending.remove(senderKey)
                bundled = frame
            }
        }
        // If sending the flushed frame fails, false is returned at once and the current frame is
        // not sent.
        flushed?.let { pending ->
            if (!sender(pending)) return false
        }
        return sender(bundled)
    }

    /**
     * Prefixes the payload with a 5-byte header: the kind id, then the epoch as a big-endian
     * 32-bit value, with a null epoch written as 0. For example, epoch 258 gives bytes 00 00 01
     * 02.
     */
    fun sendCallBinaryMedia(
        roomId: String,
        callId: String,
        baseKind: String,
        epoch: Int?,
        data: ByteArray
    ): Boolean {
        // The tunnel path neither checks readiness nor skips empty data; the manager's return
        // value is the result.
        if (sessionStore.usesAnyReserveTunnelPath()) {
            val epochNumber = epoch ?: 0
            val frame = ByteArray(WS_BINARY_FRAME_HEADER_BYTES + data.size)
            frame[0] = CallBinaryRelayClient.kindIdForBaseKind(baseKind)
            frame[1] = ((epochNumber ushr 24) and 0xff).toByte()
            frame[2] = ((epochNumber ushr 16) and 0xff).toByte()
            frame[3] = ((epochNumber ushr 8) and 0xff).toByte()
            frame[4] = (epochNumber and 0xff).toByte()
            data.copyInto(frame, WS_BINARY_FRAME_HEADER_BYTES)
            return sendBundledCallBinaryFrame(
                senderKey = relayKey(roomId, callId),
                kindId = frame[0],
                payloadBytes = data.size,
                frame = frame
            ) { bytes ->
                reserveTunnelSessionManager.sendCallRelayMedia(roomId, callId, bytes)
            }
        }
        // The direct path returns false without a relay client for this call, while the client is
        // not ready, or for empty data.
        val key = relayKey(roomId, callId)
        val client = callRelayClients[key] ?: return false
        if (!client.isReady || data.isEmpty()) return false
        val epochNumber = epoch ?: 0
        val frame = ByteArray(WS_BINARY_FRAME_HEADER_BYTES + data.size)
        frame[0] = CallBinaryRelayClient.kindIdForBaseKind(baseKind)
        frame[1] = ((epochNumber ushr 24) and 0xff).toByte()
        frame[2] = ((epochNumber ushr 16) and 0xff).toByte()
        frame[3] = ((epochNumber ushr 8) and 0xff).toByte()
        frame[4] = (epochNumber and 0xff).toByte()
        data.copyInto(frame, WS_BINARY_FRAME_HEADER_BYTES)
        return sendBundledCallBinaryFrame(
            senderKey = key,
            kindId = frame[0],
            payloadBytes = data.size,
            frame = frame
        ) { bytes ->
            client.send(bytes)
        }
    }

    /**
     * Returns false when makeVideoBinaryFrame rejects the codec or a field range. The direct path
     * also requires a ready client, non-empty data and the videoBinaryV1 capability; the tunnel
     * path checks none of these.
     */
    fun sendCallBinaryVideoMedia(
        roomId: String,
        callId: String,
        codec: String,
        width: Int,
        height: Int,
        frameId: Long,
        chunkIndex: Int,
        chunkTotal: Int,
        epoch: Int?,
        data: ByteArray
    ): Boolean {
        if (sessionStore.usesAnyReserveTunnelPath()) {
            val frame = makeVideoBinaryFrame(
                codec = codec,
                width = width,
                height = height,
                frameId = frameId,
                chunkIndex = chunkIndex,
                chunkTotal = chunkTotal,
                epoch = epoch,
                data = data
            ) ?: return false
            return reserveTunnelSessionManager.sendCallRelayMedia(roomId, callId, frame)
        }
        val key = relayKey(roomId, callId)
        val client = callRelayClients[key] ?: return false
        if (!client.isReady || data.isEmpty() || !supportsVideoBinaryV1(roomId)) return false
        val frame = makeVideoBinaryFrame(
            codec = codec,
            width = width,
            height = height,
            frameId = frameId,
            chunkIndex = chunkIndex,
            chunkTotal = chunkTotal,
            epoch = epoch,
            data = data
        ) ?: return false
        return client.send(frame)
    }

    private fun rejoinRooms() {
        // Takes a snapshot under the lock, so join or leave calls during the loop cannot change
        // the list being walked.
        val refs = synchronized(roomRefs) { roomRefs.toList() }
        if (sessionStore.usesAnyReserveTunnelPath()) {
            refs.forEach { (roomId, count) ->
                if (count <= 0) return@forEach
                // Rooms without a stored non-blank secret are skipped.
                val secret = roomSecrets[roomId]?.takeIf { it.isNotBlank() } ?: return@forEach
                openAnonRoomViaTunnel(roomId, secret)
            }
            return
        }
        val activeSocket = socket ?: return
        refs.forEach { (roomId, count) ->
            if (count <= 0) return@forEach
            val secret = roomSecrets[roomId]?.takeIf { it.isNotBlank() } ?: return@forEach
            activeSocket.emit("anon:join", JSONObject().put("roomId", roomId).put("secret", secret))
        }
    }

    /**
     * On the tunnel path only the joined state counts; on the direct path the socket must also be
     * connected.
     */
    private fun canSendToRoom(roomId: String): Boolean {
        if (sessionStore.usesAnyReserveTunnelPath()) return joinedRooms.contains(roomId)
        return socket?.connected() == true && joinedRooms.contains(roomId)
    }

    /**
     * The gate differs per path: the tunnel needs the room joined, while direct only needs a
     * connected socket. Queued items are removed before sending, in the order they were queued.
     */
    private fun flushQueuedForRoom(roomId: String) {
        if (sessionStore.usesAnyReserveTunnelPath()) {
            if (!canSendToRoom(roomId)) return
        } else {
            val activeSocket = socket ?: return
            if (!activeSocket.connected()) return
        }

        val ready = pendingRelayEmits.filter { it.roomId == roomId }
        if (ready.isNotEmpty()) {
            pendingRelayEmits.removeAll { it.roomId == roomId }
            if (sessionStore.usesAnyReserveTunnelPath()) {
                ready.forEach { queued ->
                    reserveTunnelSessionManager.sendAnonRoomOperation(
                        roomId,
                        "relay",
                        mapOf("data" to jsonToAny(queued.body))
                    )
                }
            } else {
                val activeSocket = socket ?: return
                AppLog.d(
                    "WhisperCallAndroid",
                    "flushQueuedRelay roomId=${roomId} count=${ready.size} transport=direct joined=${joinedRooms.contains(roomId)}"
                )
                ready.forEach { queued ->
                    activeSocket.emit("anon:relay", queued.body)
                }
            }
        }

        val readyCall = pendingCallMediaEmits.filter { it.roomId == roomId }
        if (readyCall.isNotEmpty()) {
            pendingCallMediaEmits.removeAll { it.roomId == roomId }
            // Queued socket call media has no tunnel route, so it is removed here and not sent.
            if (sessionStore.usesAnyReserveTunnelPath()) return
            val activeSocket = socket ?: return
            readyCall.forEach { queued ->
                activeSocket.emit("anon:call", queued.meta, queued.data)
            }
        }
    }

    /**
     * Flushes each room that has queued relays once; queued call media for those rooms is flushed
     * in the same pass.
     */
    private fun flushQueuedRelayEmitsDirect() {
        if (sessionStore.usesAnyReserveTunnelPath()) return
        val activeSocket = socket ?: return
        if (!activeSocket.connected()) return
        val roomIds = pendingRelayEmits.map { it.roomId }.distinct()
        roomIds.forEach { flushQueuedForRoom(it) }
    }

    /**
     * Requires non-empty roomId, channel, type and sender after trimming, and returns null
     * otherwise. counter and messageCryptoVersion use an Int.MIN_VALUE sentinel for absence.
     * ratchetPub is trimmed, while payload is kept untrimmed unless it is blank.
     */
    private fun decodeRelay(raw: Any?): AnonRelayEnvelope? {
        val body = raw as? JSONObject ?: return null
        val roomId = body.optString("roomId").trim()
        val channel = body.optString("channel").trim()
        val type = body.optString("type").trim()
        val sender = body.optString("sender").trim()
        if (roomId.isEmpty() || channel.isEmpty() || type.isEmpty() || sender.isEmpty()) {
            return null
        }
        return AnonRelayEnvelope(
            roomId = roomId,
            channel = channel,
            type = type,
            sender = sender,
            counter = body.optInt("counter", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE },
            ratchetPub = body.optString("ratchetPub").trim().takeIf { it.isNotEmpty() },
            payload = body.optString("payload").takeIf { it.isNotBlank() },
            messageCryptoVersion = body.optInt("messageCryptoVersion", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }
        )
    }

    /**
     * Re-serializes the JSONObject to text for Gson; any parse failure yields null and the message
     * is dropped.
     */
    private fun decodeAnonMessage(raw: Any?): AnonChatMessageDto? {
        val body = raw as? JSONObject ?: return null
        return runCatching {
            gson.fromJson(body.toString(), AnonChatMessageDto::class.java)
        }.getOrNull()
    }

    /**
     * Tries the video header first and falls back to audio framing when it does not match.
     */
    private fun handleIncomingCallRelayBinaryPayload(
        roomId: String,
        callId: String,
        payload: ByteArray
    ) {
        parseVideoBinaryFrame(
            roomId = roomId,
            callId = callId,
            payload = payload
        )?.let {
            _callVideoEvents.tryEmit(it)
            return
        }
        if (payload.size < WS_BINARY_FRAME_HEADER_BYTES) return
        // A kind-0 payload longer than one 1953-byte PCM frame and an exact multiple of it is a
        // bundle. For example, 3906 bytes split into frames at offsets 0 and 1953. A single
        // 1953-byte frame takes the plain path below.
        if (payload[0] == 0.toByte() && payload.size > WS_BINARY_PCM16_FRAME_BYTES && payload.size % WS_BINARY_PCM16_FRAME_BYTES == 0) {
            var offset = 0
            while (offset + WS_BINARY_PCM16_FRAME_BYTES <= payload.size) {
                emitBinaryCallFrame(roomId, callId, payload, offset, offset + WS_BINARY_PCM16_FRAME_BYTES)
                offset += WS_BINARY_PCM16_FRAME_BYTES
            }
            return
        }
        emitBinaryCallFrame(roomId, callId, payload, 0, payload.size)
    }

    /**
     * Here length is an exclusive end index into payload, not a byte count.
     */
    private fun emitBinaryCallFrame(
        roomId: String,
        callId: String,
        payload: ByteArray,
        offset: Int,
        length: Int
    ) {
        if (length - offset < WS_BINARY_FRAME_HEADER_BYTES) return
        val kindId = payload[offset]
        // Rebuilds the big-endian epoch as a signed Int; for example, bytes 00 00 01 02 give 258.
        val epoch =
            ((payload[offset + 1].toInt() and 0xff) shl 24) or
                ((payload[offset + 2].toInt() and 0xff) shl 16) or
                ((payload[offset + 3].toInt() and 0xff) shl 8) or
                (payload[offset + 4].toInt() and 0xff)
        // The kind string is the base kind for the id with "+gcm" appended.
        val kind = "${CallBinaryRelayClient.baseKindForKindId(kindId)}+gcm"
        _callEvents.tryEmit(
            AnonCallMediaFrame(
                roomId = roomId,
                callId = callId,
                kind = kind,
                epoch = epoch,
                data = payload.copyOfRange(offset + WS_BINARY_FRAME_HEADER_BYTES, length)
            )
        )
    }

    /**
     * Layout, all big-endian: byte 0 is the magic value, byte 1 the version, byte 2 the codec id
     * and byte 3 zero. Bytes 4–7 hold the epoch, 8–9 the width, 10–11 the height, 12–15 the frame
     * id, 16–17 the chunk index and 18–19 the chunk total.
     */
    private fun makeVideoBinaryFrame(
        codec: String,
        width: Int,
        height: Int,
        frameId: Long,
        chunkIndex: Int,
        chunkTotal: Int,
        epoch: Int?,
        data: ByteArray
    ): ByteArray? {
        // The codec match ignores case and surrounding spaces; for example, " H264 " maps to id 2
        // and any unknown codec returns null.
        val normalized = codec.trim().lowercase()
        val codecId = when (normalized) {
            "jpeg" -> 1
            "h264" -> 2
            else -> return null
        }
        // Each value must fit its 16-bit field; width and height must be positive, and the chunk
        // total at least 1.
        if (
            width <= 0 || width > 0xffff ||
            height <= 0 || height > 0xffff ||
            chunkIndex < 0 || chunkIndex >= 0x10000 ||
            chunkTotal < 1 || chunkTotal >= 0x10000
        ) {
            return null
        }
        // A null or negative epoch is written as 0.
        val epochNumber = (epoch ?: 0).coerceAtLeast(0)
        val frame = ByteArray(VIDEO_BINARY_HEADER_BYTES + data.size)
        frame[0] = VIDEO_BINARY_MAGIC.toByte()
        frame[1] = VIDEO_BINARY_VERSION.toByte()
        frame[2] = codecId.toByte()
        frame[3] = 0
        frame[4] = ((epochNumber ushr 24) and 0xff).toByte()
        frame[5] = ((epochNumber ushr 16) and 0xff).toByte()
        frame[6] = ((epochNumber ushr 8) and 0xff).toByte()
        frame[7] = (epochNumber and 0xff).toByte()
        frame[8] = ((width ushr 8) and 0xff).toByte()
        frame[9] = (width and 0xff).toByte()
        frame[10] = ((height ushr 8) and 0xff).toByte()
        frame[11] = (height and 0xff).toByte()
        // Only the low 32 bits of frameId are written; for example, 0x1_0000_0005 arrives as 5.
        frame[12] = ((frameId ushr 24) and 0xff).toByte()
        frame[13] = ((frameId ushr 16) and 0xff).toByte()
        frame[14] = ((frameId ushr 8) and 0xff).toByte()
        frame[15] = (frameId and 0xff).toByte()
        frame[16] = ((chunkIndex ushr 8) and 0xff).toByte()
        frame[17] = (chunkIndex and 0xff).toByte()
        frame[18] = ((chunkTotal ushr 8) and 0xff).toByte()
        frame[19] = (chunkTotal and 0xff).toByte()
        data.copyInto(frame, VIDEO_BINARY_HEADER_BYTES)
        return frame
    }

    /**
     * Returns null whenever the payload is not a well-formed video frame, which sends the caller
     * to audio parsing. Byte 3 is not read.
     */
    private fun parseVideoBinaryFrame(
        roomId: String,
        callId: String,
        payload: ByteArray
    ): AnonCallVideoBinaryFrame? {
        if (payload.size < VIDEO_BINARY_HEADER_BYTES) return null
        if ((payload[0].toInt() and 0xff) != VIDEO_BINARY_MAGIC) return null
        if ((payload[1].toInt() and 0xff) != VIDEO_BINARY_VERSION) return null
        val codec = when (payload[2].toInt() and 0xff) {
            1 -> "jpeg"
            2 -> "h264"
            else -> return null
        }
        val epoch =
            ((payload[4].toInt() and 0xff) shl 24) or
                ((payload[5].toInt() and 0xff) shl 16) or
                ((payload[6].toInt() and 0xff) shl 8) or
                (payload[7].toInt() and 0xff)
        val width =
            ((payload[8].toInt() and 0xff) shl 8) or
                (payload[9].toInt() and 0xff)
        val height =
            ((payload[10].toInt() and 0xff) shl 8) or
                (payload[11].toInt() and 0xff)
        // The frame id is read into a Long so values of 2^31 and above stay positive.
        val frameId =
            ((payload[12].toLong() and 0xffL) shl 24) or
                ((payload[13].toLong() and 0xffL) shl 16) or
                ((payload[14].toLong() and 0xffL) shl 8) or
                (payload[15].toLong() and 0xffL)
        val chunkIndex =
            ((payload[16].toInt() and 0xff) shl 8) or
                (payload[17].toInt() and 0xff)
        val chunkTotal =
            ((payload[18].toInt() and 0xff) shl 8) or
                (payload[19].toInt() and 0xff)
        // A chunk index equal to or above the total, or a zero width, height or total, rejects the
        // frame.
        if (width <= 0 || height <= 0 || chunkTotal <= 0 || chunkIndex >= chunkTotal) return null
        return AnonCallVideoBinaryFrame(
            roomId = roomId,
            callId = callId,
            codec = codec,
            width = width,
            height = height,
            frameId = frameId,
            chunkIndex = chunkIndex,
            chunkTotal = chunkTotal,
            epoch = epoch,
            data = payload.copyOfRange(VIDEO_BINARY_HEADER_BYTES, payload.size)
        )
    }

    /**
     * Bridges the callback or ack into a suspend call. A failed tunnel fetch gives null, and the
     * direct path gives null when there is no socket. If the ack never arrives the call stays
     * suspended until it is cancelled. The isCancelled checks skip resuming a cancelled
     * continuation.
     */
    private suspend fun requestCallRelayToken(roomId: String, callId: String): AnonCallRelayToken? {
        if (sessionStore.usesAnyReserveTunnelPath()) {
            return suspendCancellableCoroutine { continuation ->
                reserveTunnelSessionManager.fetchCallRelayToken(
                    roomId = roomId,
                    callId = callId,
                    relayPool = null
                ) { result ->
                    if (continuation.isCancelled) return@fetchCallRelayToken
                    continuation.resume(
                        result.getOrNull()?.let { value ->
                            AnonCallRelayToken(
                                ok = true,
                                url = value.url,
                                roomId = value.roomId,
                                callId = value.callId,
                                exp = value.exp,
                                deviceId = value.deviceId,
                                sig = value.sig,
                                error = null
                            )
                        }
                    )
                }
            }
        }
        val activeSocket = socket ?: return null
        return suspendCancellableCoroutine { continuation ->
            activeSocket.emit(
                "anon:callRelayToken",
                JSONObject()
                    .put("roomId", roomId)
                    .put("callId", callId),
                Ack { args ->
                    if (continuation.isCancelled) return@Ack
                    continuation.resume(parseCallRelayToken(args.firstOrNull()))
                }
            )
        }
    }

    /**
     * Needs ok plus non-blank url, roomId, callId and sig and a non-null exp, and returns null
     * otherwise. deviceId may be empty. The session store may rewrite the URL. The signed query is
     * joined with "&" when the URL already has "?", and with "?" otherwise.
     */
    private fun buildRelayUrl(token: AnonCallRelayToken): String? {
        val rawUrl = nonBlankTokenValue(token.url) ?: return null
        val roomId = nonBlankTokenValue(token.roomId) ?: return null
        val callId = nonBlankTokenValue(token.callId) ?: return null
        val sig = nonBlankTokenValue(token.sig) ?: return null
        val exp = token.exp ?: return null
        if (!token.ok) return null
        val rewrittenUrl = sessionStore.rewriteReserveCallRelayUrl(rawUrl) ?: rawUrl
        val query = buildString {
            append("roomId=").append(urlEncode(roomId))
            append("&callId=").append(urlEncode(callId))
            append("&exp=").append(exp)
            append("&deviceId=").append(urlEncode(token.deviceId.orEmpty()))
            append("&sig=").append(urlEncode(sig))
        }
        return if (rewrittenUrl.contains("?")) {
            "$rewrittenUrl&$query"
        } else {
            "$rewrittenUrl?$query"
        }
    }

    /**
     * Blank or missing strings become null, and a missing exp is detected with the Int.MIN_VALUE
     * sentinel; buildRelayUrl checks these fields afterwards.
     */
    private fun parseCallRelayToken(raw: Any?): AnonCallRelayToken? {
        val body = raw as? JSONObject ?: return null
        return AnonCallRelayToken(
            ok = body.optBoolean("ok", false),
            url = nonBlankTokenValue(body.optString("url").takeIf { it.isNotBlank() }),
            roomId = nonBlankTokenValue(body.optString("roomId").takeIf { it.isNotBlank() }),
            callId = nonBlankTokenValue(body.optString("callId").takeIf { it.isNotBlank() }),
            exp = body.optInt("exp", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE },
            deviceId = nonBlankTokenValue(body.optString("deviceId").takeIf { it.isNotBlank() }),
            sig = nonBlankTokenValue(body.optString("sig").takeIf { it.isNotBlank() }),
            error = nonBlankTokenValue(body.optString("error").takeIf { it.isNotBlank() })
        )
    }

    /**
     * For example, room "r1" and call "c9" give "r1|c9".
     */
    private fun relayKey(roomId: String, callId: String): String = "$roomId|$callId"

    private fun buildQuery(deviceId: String): String {
        return "deviceId=${urlEncode(deviceId)}"
    }

    /**
     * Uses form encoding, so spaces become "+" and reserved characters are percent-escaped.
     */
    private fun urlEncode(value: String): String {
        return URLEncoder.encode(value, Charsets.UTF_8.name())
    }

    /**
     * With no referenced rooms, the connected flag is raised at once. Otherwise every referenced
     * room is reopened, and the flag is raised later by an open completion or a joined event.
     */
    private fun connectViaReserveTunnel() {
        tunnelRoomsSuspended = false
        reserveTunnelSessionManager.prepareIfNeeded()
        if (roomRefs.isEmpty()) {
            _isConnected.value = true
            return
        }
        rejoinRooms()
    }

    /**
     * Sets the suspend flag before closing, so each room's onClosed callback skips its retry.
     * roomRefs and roomSecrets are kept for the next tunnel connect.
     */
    private fun disconnectAnonTunnelTransport() {
        tunnelRoomsSuspended = true
        roomRefs.keys.toList().forEach { roomId ->
            reserveTunnelSessionManager.closeAnonRoom(roomId, "switch_transport")
        }
        joinedRooms.clear()
        secretOptionalRooms.clear()
        callMediaV1Rooms.clear()
        wsBinaryV1Rooms.clear()
        videoBinaryV1Rooms.clear()
    }

    /**
     * When a room closes, its join and capability state and the shared connected flag are dropped.
     * The room is reopened with its stored secret if it is still referenced, the tunnel path is
     * still in use and the transport is not suspended.
     */
    private fun openAnonRoomViaTunnel(roomId: String, secret: String) {
        reserveTunnelSessionManager.openAnonRoom(
            roomId = roomId,
            secret = secret,
            onEvent = { op, data -> handleTunnelAnonEvent(roomId, op, data) },
            onClosed = { _ ->
                joinedRooms.remove(roomId)
                secretOptionalRooms.remove(roomId)
                callMediaV1Rooms.remove(roomId)
                wsBinaryV1Rooms.remove(roomId)
                videoBinaryV1Rooms.remove(roomId)
                _isConnected.value = false
                if (sessionStore.usesAnyReserveTunnelPath() && roomRefs[roomId] != null && !tunnelRoomsSuspended) {
                    val retrySecret = roomSecrets[roomId]
                    if (!retrySecret.isNullOrBlank()) {
                        openAnonRoomViaTunnel(roomId, retrySecret)
                    }
                }
            },
            completion = { result ->
                if (result.isSuccess) {
                    _isConnected.value = true
                }
            }
        )
    }

    /**
     * Tunnel payloads arrive as maps and are copied into JSONObjects, so the socket decoders can
     * be reused. Capability flags count only when they equal Boolean true. Operations other than
     * joined, message and relay are ignored.
     */
    private fun handleTunnelAnonEvent(roomId: String, op: String, data: Any?) {
        when (op) {
            "joined" -> {
                val payload = data as? Map<*, *> ?: return
                val caps = payload["caps"] as? Map<*, *>
                joinedRooms += roomId
                if (caps?.get("secretOptional") == true) secretOptionalRooms += roomId
                if (caps?.get("callMediaV1") == true) callMediaV1Rooms += roomId
                if (caps?.get("wsBinaryV1") == true) wsBinaryV1Rooms += roomId
                if (caps?.get("videoBinaryV1") == true) videoBinaryV1Rooms += roomId
                _isConnected.value = true
                flushQueuedForRoom(roomId)
            }
            "message" -> {
                val payload = data as? Map<*, *> ?: return
                val body = JSONObject()
                payload.forEach { (key, value) ->
                    if (key is String) body.put(key, value)
                }
                decodeAnonMessage(body)?.let { _messages.tryEmit(it) }
            }
            "relay" -> {
                val payload = data as? Map<*, *> ?: return
                val body = JSONObject()
                payload.forEach { (key, value) ->
                    if (key is String) body.put(key, value)
                }
                decodeRelay(body)?.let { _relayEvents.tryEmit(it) }
            }
        }
    }

    /**
     * Recursively turns JSONObject into Map, JSONArray into List and JSONObject.NULL into null, so
     * the tunnel manager receives plain Kotlin values.
     */
    private fun jsonToAny(value: Any?): Any? {
        return when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { key ->
                jsonToAny(value.opt(key))
            }
            is JSONArray -> MutableList(value.length()) { index -> jsonToAny(value.opt(index)) }
            JSONObject.NULL -> null
            else -> value
        }
    }

    companion object {
        private const val LOG_TAG = "WhisperCallAndroid"
        private const val WS_BINARY_FRAME_HEADER_BYTES = 5
        private const val WS_BINARY_PCM16_GCM_PAYLOAD_BYTES = 1948
        /**
         * 5 + 1948 = 1953 bytes, the size of one full PCM frame with its header; bundles on the
         * wire are multiples of this.
         */
        private const val WS_BINARY_PCM16_FRAME_BYTES =
            WS_BINARY_FRAME_HEADER_BYTES + WS_BINARY_PCM16_GCM_PAYLOAD_BYTES
        private const val VIDEO_BINARY_MAGIC = 0xF0
        private const val VIDEO_BINARY_VERSION = 1
        private const val VIDEO_BINARY_HEADER_BYTES = 20
    }
}

/**
 * Trims the value and returns null for a null, empty or whitespace-only input.
 */
private fun nonBlankTokenValue(value: String?): String? {
    val trimmed = value?.trim().orEmpty()
    return trimmed.takeIf { it.isNotEmpty() }
}
