/*
 * Keeps one realtime link to the server, either a direct Socket.IO websocket or a reserve tunnel
 * opened through ReserveTunnelSessionManager, picked from SessionStore each time connect runs.
 * Events from either path are decoded into typed values and pushed with tryEmit onto one
 * SharedFlow per event kind, so the socket or tunnel callback never suspends. Group joins are
 * reference-counted in joinedGroups and replayed after every successful connect or reconnect.
 * connect does nothing for an unchanged URL and token that is already connected, while disconnect
 * tears down both paths but keeps the tracked groups.
 */
package com.melrarix.app.core.network

import com.google.gson.Gson
import com.melrarix.app.core.calls.KSMPCallBillingSponsorRequestEvent
import com.melrarix.app.core.calls.KSMPCallBillingSponsorResponseEvent
import com.melrarix.app.core.calls.KSMPCallE2EAcceptEvent
import com.melrarix.app.core.calls.KSMPCallEndEvent
import com.melrarix.app.core.calls.KSMPCallPayload
import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.KSMPCallPayloadDto
import com.melrarix.app.core.session.SessionStore
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Callers subscribe to the public flows and drive connect, disconnect, group joins and typing
 * signals. Incoming data reaches the same decoders whether it came from the socket or from
 * handleTunnelEvent.
 */
class RealtimeSocketService(
    private val sessionStore: SessionStore,
    private val reserveTunnelSessionManager: ReserveTunnelSessionManager
) {
    /**
     * Turns tunnel Maps into JSON text and parses that text into DTOs.
     */
    private val gson = Gson()
    /**
     * The URL and token the current socket was built with. connect compares them to decide between
     * reusing and rebuilding it. All three are null on the tunnel path and after disconnect.
     */
    private var socket: Socket? = null
    private var connectedBaseUrl: String? = null
    private var connectedToken: String? = null
    // Join count per group; the server is only told on the first join and the last leave.
    private val joinedGroups = mutableMapOf<Int, Int>()

    /**
     * Set true on socket connect or a successful tunnel open. Set false on socket disconnect,
     * connect error, tunnel close and disconnect().
     */
    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    /**
     * With the default suspend overflow, tryEmit returns false once a slow subscriber fills the
     * extra buffer, and that event is dropped. The results are ignored here and in every other
     * emit. Like the other flows it has no replay, so an event emitted with no subscriber is lost.
     */
    private val _newMessages = MutableSharedFlow<ChatMessageDto>(extraBufferCapacity = 128)
    val newMessages: SharedFlow<ChatMessageDto> = _newMessages.asSharedFlow()

    private val _updatedMessages = MutableSharedFlow<ChatMessageDto>(extraBufferCapacity = 64)
    val updatedMessages: SharedFlow<ChatMessageDto> = _updatedMessages.asSharedFlow()

    private val _messageReadEvents = MutableSharedFlow<SocketMessageReadEvent>(extraBufferCapacity = 64)
    val messageReadEvents: SharedFlow<SocketMessageReadEvent> = _messageReadEvents.asSharedFlow()

    private val _typingEvents = MutableSharedFlow<SocketTypingEvent>(extraBufferCapacity = 64)
    val typingEvents: SharedFlow<SocketTypingEvent> = _typingEvents.asSharedFlow()

    private val _presenceEvents = MutableSharedFlow<SocketPresenceEvent>(extraBufferCapacity = 64)
    val presenceEvents: SharedFlow<SocketPresenceEvent> = _presenceEvents.asSharedFlow()

    private val _historyClearedEvents = MutableSharedFlow<SocketHistoryClearedEvent>(extraBufferCapacity = 16)
    val historyClearedEvents: SharedFlow<SocketHistoryClearedEvent> = _historyClearedEvents.asSharedFlow()

    private val _messageDeletedEvents = MutableSharedFlow<SocketMessageDeletedEvent>(extraBufferCapacity = 32)
    val messageDeletedEvents: SharedFlow<SocketMessageDeletedEvent> = _messageDeletedEvents.asSharedFlow()

    private val _postCommentCountEvents = MutableSharedFlow<SocketPostCommentCountEvent>(extraBufferCapacity = 32)
    val postCommentCountEvents: SharedFlow<SocketPostCommentCountEvent> = _postCommentCountEvents.asSharedFlow()

    private val _groupUpdatedEvents = MutableSharedFlow<SocketGroupUpdatedEvent>(extraBufferCapacity = 32)
    val groupUpdatedEvents: SharedFlow<SocketGroupUpdatedEvent> = _groupUpdatedEvents.asSharedFlow()

    /**
     * Carries only a kind and no payload. Subscribers decide what to reload.
     */
    private val _requestInvalidations = MutableSharedFlow<SocketRequestInvalidationKind>(extraBufferCapacity = 32)
    val requestInvalidations: SharedFlow<SocketRequestInvalidationKind> = _requestInvalidations.asSharedFlow()

    private val _incomingCalls = MutableSharedFlow<KSMPCallPayload>(extraBufferCapacity = 16)
    val incomingCalls: SharedFlow<KSMPCallPayload> = _incomingCalls.asSharedFlow()

    private val _callE2EEvents = MutableSharedFlow<KSMPCallE2EAcceptEvent>(extraBufferCapacity = 16)
    val callE2EEvents: SharedFlow<KSMPCallE2EAcceptEvent> = _callE2EEvents.asSharedFlow()

    private val _callBillingSponsorRequestEvents = MutableSharedFlow<KSMPCallBillingSponsorRequestEvent>(extraBufferCapacity = 16)
    val callBillingSponsorRequestEvents: SharedFlow<KSMPCallBillingSponsorRequestEvent> =
        _callBillingSponsorRequestEvents.asSharedFlow()

    private val _callBillingSponsorResponseEvents = MutableSharedFlow<KSMPCallBillingSponsorResponseEvent>(extraBufferCapacity = 16)
    val callBillingSponsorResponseEvents: SharedFlow<KSMPCallBillingSponsorResponseEvent> =
        _callBillingSponsorResponseEvents.asSharedFlow()

    private val _callEndEvents = MutableSharedFlow<KSMPCallEndEvent>(extraBufferCapacity = 16)
    val callEndEvents: SharedFlow<KSMPCallEndEvent> = _callEndEvents.asSharedFlow()

    fun connect() {
        // A missing or blank token tears down both paths and returns.
        val token = sessionStore.token?.trim().orEmpty()
        if (token.isEmpty()) {
            disconnect()
            return
        }

        // Before the tunnel opens, the direct socket is closed and its listeners are removed. This
        // keeps a late event from the old socket off the flows. Clearing the URL and token forces
        // a full rebuild on the next direct connect.
        if (sessionStore.usesAnyReserveTunnelPath()) {
            socket?.off()
            socket?.disconnect()
            socket?.close()
            socket = null
            connectedBaseUrl = null
            connectedToken = null
            connectViaReserveTunnel()
            return
        }

        val baseUrl = sessionStore.effectiveApiBaseUrl().trim().removeSuffix("/")

        // When the URL and token are the same, the existing socket and its listeners are kept. A
        // connected socket returns at once, and a dropped one only calls connect again.
        if (socket != null && connectedBaseUrl == baseUrl && connectedToken == token) {
            if (socket?.connected() == true) return
            socket?.connect()
            return
        }

        // This also closes the tunnel, so moving from the tunnel to a direct connection stops the
        // tunnel first.
        disconnect()

        // forceNew gives this socket its own manager. Reconnection retries almost without limit,
        // waiting from 1 s up to 5 s between attempts. Only the websocket transport is used.
        val options = IO.Options.builder()
            .setForceNew(true)
            .setReconnection(true)
            .setReconnectionAttempts(Int.MAX_VALUE)
            .setReconnectionDelay(1_000L)
            .setReconnectionDelayMax(5_000L)
            .setTransports(arrayOf("websocket"))
            .setPath("/socket.io")
            .build()

        val query = buildQuery(token, sessionStore.getOrCreateDeviceId())
        options.query = query

        // The fields are assigned before the listeners and connect(), so a nested call sees the
        // new socket.
        val nextSocket = IO.socket(baseUrl, options)
        connectedBaseUrl = baseUrl
        connectedToken = token
        socket = nextSocket

        // Runs on the first connect and on each automatic reconnect, so every tracked group gets
        // one join again.
        nextSocket.on(Socket.EVENT_CONNECT) {
            _isConnected.value = true
            rejoinTrackedGroups()
        }
        nextSocket.on(Socket.EVENT_DISCONNECT) {
            _isConnected.value = false
        }
        nextSocket.on(Socket.EVENT_CONNECT_ERROR) {
            _isConnected.value = false
        }

        // New chat messages and new comments share one flow, and a payload that fails to decode is
        // skipped.
        nextSocket.on("message:new") { args ->
            decodeMessage(args.firstOrNull())?.let { _newMessages.tryEmit(it) }
        }
        nextSocket.on("comment:new") { args ->
            decodeMessage(args.firstOrNull())?.let { _newMessages.tryEmit(it) }
        }
        // The updated message is nested under the "message" key of the payload.
        nextSocket.on("message:updated") { args ->
            val payload = args.firstOrNull() as? JSONObject
            decodeMessage(payload?.opt("message"))?.let { _updatedMessages.tryEmit(it) }
        }
        nextSocket.on("post:commented") { args ->
            decodePostCommentCountEvent(args.firstOrNull())?.let { _postCommentCountEvents.tryEmit(it) }
        }
        nextSocket.on("group:updated") { args ->
            decodeGroupUpdatedEvent(args.firstOrNull())?.let { _groupUpdatedEvents.tryEmit(it) }
        }
        // ids keeps only entries that read as ints. The event needs at least one id and a positive
        // userId. groupId is optional, and the MIN_VALUE sentinel turns a missing value into null.
        // For example {"messageIds":[4,"x"],"userId":7} emits ids [4], user 7 and a null group.
        nextSocket.on("message:read") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            val ids = payload.optJSONArray("messageIds")?.let(::jsonArrayToIntList).orEmpty()
            val userId = payload.optInt("userId", -1)
            val groupId = payload.optInt("groupId", Int.MIN_VALUE)
            if (ids.isNotEmpty() && userId > 0) {
                _messageReadEvents.tryEmit(
                    SocketMessageReadEvent(
                        messageIds = ids,
                        userId = userId,
                        groupId = groupId.takeIf { it != Int.MIN_VALUE }
                    )
                )
            }
        }
        nextSocket.on("typing:start") { args ->
            decodeTypingEvent(args.firstOrNull(), isStart = true)?.let { _typingEvents.tryEmit(it) }
        }
        nextSocket.on("typing:stop") { args ->
            decodeTypingEvent(args.firstOrNull(), isStart = false)?.let { _typingEvents.tryEmit(it) }
        }
        nextSocket.on("presence:update") { args ->
            decodePresenceEvent(args.firstOrNull())?.let { _presenceEvents.tryEmit(it) }
        }
        // A missing or non-positive groupId drops the event.
        nextSocket.on("message:history:cleared") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            val groupId = payload.optInt("groupId", -1)
            if (groupId > 0) {
                _historyClearedEvents.tryEmit(SocketHistoryClearedEvent(groupId))
            }
        }
        // Both ids must be positive. Otherwise nothing is emitted.
        nextSocket.on("message:deleted") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            val groupId = payload.optInt("groupId", -1)
            val messageId = payload.optInt("messageId", -1)
            if (groupId > 0 && messageId > 0) {
                _messageDeletedEvents.tryEmit(
                    SocketMessageDeletedEvent(
                        groupId = groupId,
                        messageId = messageId
                    )
                )
            }
        }
        nextSocket.on("call:incoming") { args ->
            decodeCallPayload(args.firstOrNull())?.let { _incomingCalls.tryEmit(it) }
        }
        nextSocket.on("call:e2e") { args ->
            decodeCallE2EEvent(args.firstOrNull())?.let { _callE2EEvents.tryEmit(it) }
        }
        nextSocket.on("call:billing:sponsor_request") { args ->
            decodeCallBillingSponsorRequestEvent(args.firstOrNull())?.let { _callBillingSponsorRequestEvents.tryEmit(it) }
        }
        nextSocket.on("call:billing:sponsor_response") { args ->
            decodeCallBillingSponsorResponseEvent(args.firstOrNull())?.let { _callBillingSponsorResponseEvents.tryEmit(it) }
        }
        nextSocket.on("call:end") { args ->
            decodeCallEndEvent(args.firstOrNull())?.let { _callEndEvents.tryEmit(it) }
        }
        // These three events carry no data that is read, and each maps to one invalidation kind.
        nextSocket.on("requests:login_changed") {
            _requestInvalidations.tryEmit(SocketRequestInvalidationKind.LOGIN_REQUESTS)
        }
        nextSocket.on("requests:phone_changed") {
            _requestInvalidations.tryEmit(SocketRequestInvalidationKind.PHONE_REQUESTS)
        }
        nextSocket.on("requests:group_invites_changed") {
            _requestInvalidations.tryEmit(SocketRequestInvalidationKind.GROUP_INVITES)
        }

        // Connecting only after every listener is registered means no early event goes unhandled.
        nextSocket.connect()
    }

    /**
     * Closes both paths whichever one is active. joinedGroups is left intact, so a later connect
     * rejoins the same groups.
     */
    fun disconnect() {
        reserveTunnelSessionManager.closePrimaryRealtime("manual")
        reserveTunnelSessionManager.disconnect()
        socket?.off()
        socket?.disconnect()
        socket?.close()
        socket = null
        connectedBaseUrl = null
        connectedToken = null
        _isConnected.value = false
    }

    /**
     * Only the first join of a group tells the server. For example, two screens joining group 5
     * raise the count to 1 and then 2, and only the first sends a join. If the socket is offline,
     * nothing is sent, but the count stays and rejoinTrackedGroups sends the join on connect.
     */
    fun joinGroup(groupId: Int) {
        if (groupId <= 0) return
        val nextRefCount = synchronized(joinedGroups) {
            ((joinedGroups[groupId] ?: 0) + 1).also { joinedGroups[groupId] = it }
        }
        // On the tunnel path the operation is sent without checking the tunnel state, and the
        // direct socket is not used.
        if (nextRefCount == 1 && sessionStore.usesAnyReserveTunnelPath()) {
            reserveTunnelSessionManager.sendPrimaryRealtimeOperation("group_join", mapOf("groupId" to groupId))
            return
        }
        if (nextRefCount == 1 && socket?.connected() == true) {
            socket?.emit("group:join", groupId)
        }
    }

    /**
     * The leave is sent only when the count falls to zero or below. The entry is then removed, so
     * a leave with no matching join (0 becomes -1) still sends a leave and leaves no entry behind.
     */
    fun leaveGroup(groupId: Int) {
        if (groupId <= 0) return
        val nextRefCount = synchronized(joinedGroups) {
            val next = (joinedGroups[groupId] ?: 0) - 1
            if (next > 0) joinedGroups[groupId] = next else joinedGroups.remove(groupId)
            next
        }
        if (nextRefCount > 0) return
        if (sessionStore.usesAnyReserveTunnelPath()) {
            reserveTunnelSessionManager.sendPrimaryRealtimeOperation("group_leave", mapOf("groupId" to groupId))
            return
        }
        if (socket?.connected() == true) {
            socket?.emit("group:leave", groupId)
        }
    }

    fun typingStart(groupId: Int) {
        // Non-positive ids return in both branches. Typing signals are neither counted nor
        // replayed. Without the tunnel, they are sent only while the socket is connected.
        if (groupId <= 0 || sessionStore.usesAnyReserveTunnelPath()) {
            if (groupId <= 0) return
            reserveTunnelSessionManager.sendPrimaryRealtimeOperation("typing_start", mapOf("groupId" to groupId))
            return
        }
        if (socket?.connected() == true) {
            socket?.emit("typing:start", groupId)
        }
    }

    fun typingStop(groupId: Int) {
        if (groupId <= 0 || sessionStore.usesAnyReserveTunnelPath()) {
            if (groupId <= 0) return
            reserveTunnelSessionManager.sendPrimaryRealtimeOperation("typing_stop", mapOf("groupId" to groupId))
            return
        }
        if (socket?.connected() == true) {
            socket?.emit("typing:stop", groupId)
        }
    }

    /**
     * Keys are copied under the lock so joins and leaves can't change the map mid-loop. The emits
     * run outside the lock, and the path is checked again for each group.
     */
    private fun rejoinTrackedGroups() {
        val groupIds = synchronized(joinedGroups) { joinedGroups.keys.toList() }
        groupIds.forEach { groupId ->
            if (sessionStore.usesAnyReserveTunnelPath()) {
                reserveTunnelSessionManager.sendPrimaryRealtimeOperation("group_join", mapOf("groupId" to groupId))
            } else {
                socket?.emit("group:join", groupId)
            }
        }
    }

    /**
     * completion sets the connected flag from the open result and rejoins the groups only on
     * success. onClosed clears the flag.
     */
    private fun connectViaReserveTunnel() {
        reserveTunnelSessionManager.openPrimaryRealtime(
            onEvent = { event, data -> handleTunnelEvent(event, data) },
            onClosed = {
                _isConnected.value = false
            },
            completion = { result ->
                _isConnected.value = result.isSuccess
                if (result.isSuccess) {
                    rejoinTrackedGroups()
                }
            }
        )
    }

    /**
     * Tunnel data arrives as Maps, Lists and Numbers rather than JSONObjects. The inline branches
     * here check for missing fields but not positive values. For example, message:read accepts any
     * numeric userId and an empty id list. Unknown event names are ignored.
     */
    private fun handleTunnelEvent(event: String, data: Any?) {
        when (event) {
            "message:new", "comment:new" -> decodeMessage(data)?.let { _newMessages.tryEmit(it) }
            "message:updated" -> decodeMessage(dictionary(data)?.get("message"))?.let { _updatedMessages.tryEmit(it) }
            "post:commented" -> decodePostCommentCountEvent(data)?.let { _postCommentCountEvents.tryEmit(it) }
            "group:updated" -> decodeGroupUpdatedEvent(data)?.let { _groupUpdatedEvents.tryEmit(it) }
            "message:read" -> {
                val payload = dictionary(data) ?: return
                val ids = intList(payload["messageIds"])
                // A missing userId drops the event, and a missing groupId becomes null.
                val userId = (payload["userId"] as? Number)?.toInt() ?: return
                val groupId = (payload["groupId"] as? Number)?.toInt()
                _messageReadEvents.tryEmit(SocketMessageReadEvent(ids, userId, groupId))
            }
            "typing:start", "typing:stop" -> {
                val payload = dictionary(data) ?: return
                // The start flag comes from the event name, since both names share this branch.
                val groupId = (payload["groupId"] as? Number)?.toInt() ?: return
                val userId = (payload["userId"] as? Number)?.toInt() ?: return
                _typingEvents.tryEmit(SocketTypingEvent(groupId, userId, event == "typing:start"))
            }
            "presence:update" -> decodePresenceEvent(data)?.let { _presenceEvents.tryEmit(it) }
            "message:history:cleared" -> {
                val payload = dictionary(data) ?: return
                val groupId = (payload["groupId"] as? Number)?.toInt() ?: return
                _historyClearedEvents.tryEmit(SocketHistoryClearedEvent(groupId))
            }
            "message:deleted" -> {
                val payload = dictionary(data) ?: return
                val groupId = (payload["groupId"] as? Number)?.toInt() ?: return
                val messageId = (payload["messageId"] as? Number)?.toInt() ?: return
                _messageDeletedEvents.tryEmit(SocketMessageDeletedEvent(groupId, messageId))
            }
            "call:incoming" -> decodeCallPayload(data)?.let { _incomingCalls.tryEmit(it) }
            "call:e2e" -> decodeCallE2EEvent(data)?.let { _callE2EEvents.tryEmit(it) }
            "call:billing:sponsor_request" ->
                decodeCallBillingSponsorRequestEvent(data)?.let { _callBillingSponsorRequestEvents.tryEmit(it) }
            "call:billing:sponsor_response" ->
                decodeCallBillingSponsorResponseEvent(data)?.let { _callBillingSponsorResponseEvents.tryEmit(it) }
            "call:end" -> decodeCallEndEvent(data)?.let { _callEndEvents.tryEmit(it) }
            "requests:login_changed" -> _requestInvalidations.tryEmit(SocketRequestInvalidationKind.LOGIN_REQUESTS)
            "requests:phone_changed" -> _requestInvalidations.tryEmit(SocketRequestInvalidationKind.PHONE_REQUESTS)
            "requests:group_invites_changed" -> _requestInvalidations.tryEmit(SocketRequestInvalidationKind.GROUP_INVITES)
        }
    }

    /**
     * Accepts a JSONObject, or anything Gson can serialize to a JSON object, such as a tunnel Map.
     * Any exception, such as raw serializing to a non-object, gives null. A count of 0 is valid
     * and only negative counts are rejected.
     */
    private fun decodePostCommentCountEvent(raw: Any?): SocketPostCommentCountEvent? = runCatching {
        val payload = if (raw is JSONObject) {
            raw
        } else {
            JSONObject(gson.toJson(raw))
        }
        val groupId = payload.optInt("groupId", -1)
        val postId = payload.optInt("postId", -1)
        val commentsCount = payload.optInt("commentsCount", -1)
        if (groupId <= 0 || postId <= 0 || commentsCount < 0) {
            null
        } else {
            SocketPostCommentCountEvent(groupId = groupId, postId = postId, commentsCount = commentsCount)
        }
    }.getOrNull()

    private fun decodeGroupUpdatedEvent(raw: Any?): SocketGroupUpdatedEvent? = runCatching {
        val payload = if (raw is JSONObject) raw else JSONObject(gson.toJson(raw))
        val groupId = payload.optInt("groupId", -1)
        // The nested "group" object is parsed into GroupDto, and a missing one returns null. Both
        // the outer groupId and group.id must be positive, but they are not compared with each
        // other.
        val group = payload.optJSONObject("group")?.toString()?.let { jsonText ->
            gson.fromJson(jsonText, GroupDto::class.java)
        } ?: return@runCatching null
        if (groupId <= 0 || group.id <= 0) {
            null
        } else {
            SocketGroupUpdatedEvent(groupId = groupId, group = group)
        }
    }.getOrNull()

    /**
     * An unchecked cast: anything other than a Map becomes null.
     */
    private fun dictionary(raw: Any?): Map<*, *>? = raw as? Map<*, *>

    /**
     * Non-numeric entries are dropped and fractional numbers are truncated, so [3.0, "a", 5]
     * becomes [3, 5].
     */
    private fun intList(raw: Any?): List<Int> =
        (raw as? List<*>)?.mapNotNull { (it as? Number)?.toInt() }.orEmpty()

    /**
     * The token and device id are URL-encoded into the handshake query along with a fixed
     * capabilities string.
     */
    private fun buildQuery(token: String, deviceId: String): String =
        "token=${urlEncode(token)}&deviceId=${urlEncode(deviceId)}" +
            "&clientCapabilities=${urlEncode("chat-media-v2, chat-media-auth-gate-v1")}"

    /**
     * Form encoding, so a space becomes "+" and a comma becomes "%2C".
     */
    private fun urlEncode(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name())

    /**
     * A JSONObject (socket) or a Map (tunnel) is parsed as its JSON text. A parse error gives null
     * and is not thrown.
     */
    private fun decodeMessage(raw: Any?): ChatMessageDto? {
        val json = rawJsonString(raw) ?: return null
        return runCatching {
            gson.fromJson(json, ChatMessageDto::class.java)
        }.getOrNull()
    }

    private fun decodeCallPayload(raw: Any?): KSMPCallPayload? {
        val json = rawJsonString(raw) ?: return null
        return runCatching {
            gson.fromJson(json, KSMPCallPayloadDto::class.java).toDomain()
        }.getOrNull()
    }

    /**
     * Both callId and calleePubKey must be non-blank. A missing key reads as "" and drops the
     * event.
     */
    private fun decodeCallE2EEvent(raw: Any?): KSMPCallE2EAcceptEvent? = runCatching {
        val json = rawJsonString(raw) ?: return@runCatching null
        val payload = JSONObject(json)
        val callId = payload.optString("callId").takeIf { it.isNotBlank() } ?: return@runCatching null
        val calleePubKey = payload.optString("calleePubKey").takeIf { it.isNotBlank() } ?: return@runCatching null
        KSMPCallE2EAcceptEvent(callId = callId, calleePubKey = calleePubKey)
    }.getOrNull()

    /**
     * Only callId is required, and by and reason become null when they are absent or blank.
     */
    private fun decodeCallEndEvent(raw: Any?): KSMPCallEndEvent? = runCatching {
        val json = rawJsonString(raw) ?: return@runCatching null
        val payload = JSONObject(json)
        val callId = payload.optString("callId").takeIf { it.isNotBlank() } ?: return@runCatching null
        KSMPCallEndEvent(
            callId = callId,
            by = payload.optInt("by", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE },
            reason = payload.optString("reason").takeIf { it.isNotBlank() }
        )
    }.getOrNull()

    private fun decodeCallBillingSponsorRequestEvent(raw: Any?): KSMPCallBillingSponsorRequestEvent? = runCatching {
        val json = rawJsonString(raw) ?: return@runCatching null
        val payload = JSONObject(json)
        // from and to are optional, and the MIN_VALUE sentinel maps a missing value to null.
        val callId = payload.optString("callId").takeIf { it.isNotBlank() } ?: return@runCatching null
        KSMPCallBillingSponsorRequestEvent(
            callId = callId,
            from = payload.optInt("from", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE },
            to = payload.optInt("to", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }
        )
    }.getOrNull()

    private fun decodeCallBillingSponsorResponseEvent(raw: Any?): KSMPCallBillingSponsorResponseEvent? = runCatching {
        val json = rawJsonString(raw) ?: return@runCatching null
        val payload = JSONObject(json)
        val callId = payload.optString("callId").takeIf { it.isNotBlank() } ?: return@runCatching null
        // A response without an "accept" key is dropped, so it is never read as an implicit
        // refusal.
        if (!payload.has("accept")) return@runCatching null
        KSMPCallBillingSponsorResponseEvent(
            callId = callId,
            from = payload.optInt("from", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE },
            to = payload.optInt("to", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE },
            accept = payload.optBoolean("accept", false)
        )
    }.getOrNull()

    /**
     * Used only on the socket path, so anything other than a JSONObject is rejected. Both ids must
     * be positive.
     */
    private fun decodeTypingEvent(raw: Any?, isStart: Boolean): SocketTypingEvent? {
        val payload = raw as? JSONObject ?: return null
        val groupId = payload.optInt("groupId", -1)
        val userId = payload.optInt("userId", -1)
        if (groupId <= 0 || userId <= 0) return null
        return SocketTypingEvent(
            groupId = groupId,
            userId = userId,
            isStart = isStart
        )
    }

    private fun decodePresenceEvent(raw: Any?): SocketPresenceEvent? = runCatching {
        val payload = if (raw is JSONObject) raw else JSONObject(gson.toJson(raw))
        val userId = payload.optInt("userId", -1)
        // isOnline must be present, so a payload without it is dropped rather than read as
        // offline. A blank lastSeenAt becomes null.
        if (userId <= 0 || !payload.has("isOnline")) return@runCatching null
        SocketPresenceEvent(
            userId = userId,
            isOnline = payload.optBoolean("isOnline", false),
            lastSeenAt = payload.optString("lastSeenAt").takeIf { it.isNotBlank() }
        )
    }.getOrNull()

    /**
     * Entries that can't be read as an int are skipped through the MIN_VALUE sentinel. An entry
     * that actually equals Int.MIN_VALUE is skipped too.
     */
    private fun jsonArrayToIntList(array: JSONArray): List<Int> {
        val result = ArrayList<Int>(array.length())
        for (i in 0 until array.length()) {
            val value = array.optInt(i, Int.MIN_VALUE)
            if (value != Int.MIN_VALUE) {
                result.add(value)
            }
        }
        return result
    }

    /**
     * A JSONObject gives its own text and a Map is serialized by Gson. Any other value uses
     * toString, so a String payload is passed through as JSON text, and null stays null.
     */
    private fun rawJsonString(raw: Any?): String? = when (raw) {
        null -> null
        is JSONObject -> raw.toString()
        is Map<*, *> -> gson.toJson(raw)
        else -> runCatching { raw.toString() }.getOrNull()
    }
}
