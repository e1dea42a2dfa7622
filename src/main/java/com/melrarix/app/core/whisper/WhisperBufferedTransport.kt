/*
 * Sends and receives anonymous room messages whose bodies are stored as encrypted blobs behind
 * presigned URLs instead of inline on the server. Sending builds an envelope, encrypts it with the
 * room secret, uploads it to a presigned URL and then registers the message by storage key.
 * Receiving maps inline or typed-payload messages directly. Other messages have their blob fetched
 * through a small in-memory cache, a short failure cooldown, shared in-flight downloads and
 * retries, and are then decrypted and acknowledged when another sender wrote them. The concurrent
 * maps and the synchronized LRU maps are per instance, so only calls on the same instance share
 * this state.
 */
package com.melrarix.app.core.whisper

import android.content.Context
import com.melrarix.app.core.model.AnonChatMessageDto
import com.melrarix.app.core.model.AnonMessageAckRequest
import com.melrarix.app.core.model.AnonMessagePresignGetRequest
import com.melrarix.app.core.model.AnonMessagePresignRequest
import com.melrarix.app.core.model.AnonSendMessageRequest
import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.network.MelrarixApiService
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class WhisperBufferedTransport(
    context: Context,
    private val api: MelrarixApiService,
) {
    private val appContext = context.applicationContext
    /**
     * Read and write timeouts are longer than the connect timeout because whole blobs travel in a
     * single request body or response.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()
    /**
     * Holds one deferred per storage key while a download runs, so concurrent resolvers of the
     * same blob wait for one network fetch.
     */
    private val inFlightBlobFetches = ConcurrentHashMap<String, CompletableDeferred<ByteArray?>>()
    /**
     * Maps a storage key to a wall-clock time in milliseconds; until then fetches of that key
     * return null without touching the network.
     */
    private val failedBlobFetchUntilMs = ConcurrentHashMap<String, Long>()
    /**
     * Holds one deferred per message id while its acknowledgement request runs.
     */
    private val inFlightServerAcks = ConcurrentHashMap<Int, CompletableDeferred<Unit>>()
    /**
     * An access-ordered LinkedHashMap that drops its eldest entry once a 257th id is added. It is
     * not thread-safe, so every access is wrapped in synchronized on the map itself.
     */
    private val ackedServerMessageIds = object : LinkedHashMap<Int, Unit>(256, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Unit>?): Boolean = size > 256
    }
    /**
     * An LRU cache of downloaded encrypted blobs, capped at MAX_BLOB_CACHE_ENTRIES. Reads in
     * cachedBlob move an entry to most-recent, and all access is synchronized on the map.
     */
    private val blobCache = object : LinkedHashMap<String, ByteArray>(96, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>?): Boolean =
            size > MAX_BLOB_CACHE_ENTRIES
    }

    /**
     * Returned by both send methods: the locally built message plus the storage key and client id,
     * so the caller can match it against the server's echo.
     */
    data class BufferedSendResult(
        val message: WhisperBufferedMessage,
        val storageKey: String,
        val clientId: String,
    )

    /**
     * limit, beforeId and afterId are passed straight to the server. cachedMessagesById lets
     * already decrypted messages skip their blob download.
     */
    suspend fun fetchMessages(
        room: WhisperRoomSummary,
        limit: Int = 50,
        beforeId: Int? = null,
        afterId: Int? = null,
        cachedMessagesById: Map<Int, WhisperBufferedMessage> = emptyMap(),
    ): List<WhisperBufferedMessage> = withContext(Dispatchers.IO) {
        val response = api.anonMessages(
            roomId = room.id,
            roomSecret = room.authToken,
            limit = limit,
            beforeId = beforeId,
            afterId = afterId,
        )

        /**
         * mapNotNull drops messages whose blob could not be fetched or decrypted, so the result
         * can be shorter than the server's page.
         */
        response.messages.mapNotNull { remote ->
            val needsBlobHydration = !remote.storageKey.isNullOrBlank()
                && remote.content.isNullOrBlank()
                && remote.payload?.type == null
            // The hydration test is the exact negation of resolveServerMessage's direct path, so
            // the cache is consulted only for blob-backed messages.
            val cached = if (needsBlobHydration) cachedMessagesById[remote.id] else null
            // Reuse an already decrypted message instead of downloading its blob again
            if (
                cached != null &&
                ((cached.content?.isNotBlank() == true) ||
                    !cached.attachments.isNullOrEmpty())
            ) {
                // Server-side identity and timestamp overwrite the cached copy while decrypted
                // fields are kept. A cached entry with blank content and no attachments, such as a
                // system payload, fails the check above and is resolved from its blob again.
                cached.copy(
                    id = remote.id,
                    roomId = remote.roomId,
                    senderTag = remote.senderTag,
                    createdAt = remote.createdAt,
                )
            } else {
                resolveServerMessage(
                    room = room,
                    message = remote,
                )
            }
        }
    }

    /**
     * Text goes only into the encrypted blob. The send request carries the sender tag, kind and
     * storage key, not the text.
     */
    suspend fun sendText(
        room: WhisperRoomSummary,
        senderTag: String,
        text: String,
        replyToMessage: ChatMessageDto? = null,
        replyToIsCurrentSender: Boolean? = null,
    ): BufferedSendResult = withContext(Dispatchers.IO) {
        // The random client id travels inside the encrypted payload and is returned to the caller.
        val clientId = UUID.randomUUID().toString()
        val payload = buildOutgoingTextPayload(
            clientId = clientId,
            replyToMessage = replyToMessage,
            replyToIsCurrentSender = replyToIsCurrentSender,
        )
        val envelope = AnonBufferedEnvelope(
            kind = "TEXT",
            content = text,
            payload = payload,
        )
        val encrypted = AnonBufferedCrypto.encrypt(room.secret, envelope)
        val presign = api.anonMessagePresign(room.id, room.authToken, AnonMessagePresignRequest())
        // The blob is uploaded before the message is registered. A failed upload throws here, so
        // sendAnonMessage is never called for a missing blob.
        uploadBlob(presign.uploadUrl, encrypted)
        val sent = api.sendAnonMessage(
            room.id,
            room.authToken,
            AnonSendMessageRequest(senderTag, "TEXT", null, null, presign.key),
        )
        // The message is built from local inputs. The server id and createdAt are used when
        // present, otherwise a local id and the current time.
        BufferedSendResult(
            message = WhisperBufferedMessage(
                id = sent.id ?: makeLocalMessageId(),
                roomId = room.id,
                senderTag = senderTag,
                kind = "TEXT",
                content = text,
                replyToId = payload.replyToId,
                replyToContent = payload.replyToContent,
                replyToSenderName = payload.replyToSenderName,
                replyToSenderUsername = payload.replyToSenderUsername,
                replyToIsCurrentSender = payload.replyToIsCurrentSender,
                clientId = clientId,
                createdAt = sent.createdAt ?: OffsetDateTime.now().toString(),
            ),
            storageKey = presign.key,
            clientId = clientId,
        )
    }

    suspend fun sendSystemPayload(
        room: WhisperRoomSummary,
        senderTag: String,
        payload: AnonPayloadDto,
    ): BufferedSendResult = withContext(Dispatchers.IO) {
        // A client id already on the payload is kept; otherwise a new one is generated and copied
        // into the encrypted envelope.
        val clientId = payload.clientId ?: UUID.randomUUID().toString()
        val enrichedPayload = payload.copy(clientId = clientId)
        val envelope = AnonBufferedEnvelope(
            kind = "SYSTEM",
            content = null,
            payload = enrichedPayload,
        )
        val encrypted = AnonBufferedCrypto.encrypt(room.secret, envelope)
        val presign = api.anonMessagePresign(room.id, room.authToken, AnonMessagePresignRequest())
        uploadBlob(presign.uploadUrl, encrypted)
        val sent = api.sendAnonMessage(
            room.id,
            room.authToken,
            AnonSendMessageRequest(senderTag, "SYSTEM", null, null, presign.key),
        )
        BufferedSendResult(
            message = WhisperBufferedMessage(
                id = sent.id ?: makeLocalMessageId(),
                roomId = room.id,
                senderTag = senderTag,
                kind = "SYSTEM",
                payloadType = enrichedPayload.type,
                payloadIds = enrichedPayload.ids,
                payloadConsent = enrichedPayload.consent,
                payloadContentProtectionEnabled = enrichedPayload.contentProtectionEnabled,
                payloadUsername = enrichedPayload.username,
                payloadAvatarUrl = enrichedPayload.avatarURL,
                replyToId = enrichedPayload.replyToId,
                replyToContent = enrichedPayload.replyToContent,
                replyToSenderName = enrichedPayload.replyToSenderName,
                replyToSenderUsername = enrichedPayload.replyToSenderUsername,
                replyToIsCurrentSender = enrichedPayload.replyToIsCurrentSender,
                clientId = clientId,
                createdAt = sent.createdAt ?: OffsetDateTime.now().toString(),
            ),
            storageKey = presign.key,
            clientId = clientId,
        )
    }

    /**
     * Runs resolution on the IO dispatcher for a single message. The result is null when its blob
     * cannot be fetched or decrypted.
     */
    suspend fun resolveIncomingMessage(
        room: WhisperRoomSummary,
        message: AnonChatMessageDto,
    ): WhisperBufferedMessage? = withContext(Dispatchers.IO) {
        resolveServerMessage(room, message)
    }

    private suspend fun resolveServerMessage(
        room: WhisperRoomSummary,
        message: AnonChatMessageDto,
    ): WhisperBufferedMessage? {
        val payload = message.payload
        val storageKey = message.storageKey?.takeIf { it.isNotBlank() }
        // Messages carrying inline content or a typed payload need no blob download
        if (storageKey == null || !message.content.isNullOrBlank() || payload?.type != null) {
            // Everything comes straight from the server DTO; there is no network call and no
            // acknowledgement.
            return WhisperBufferedMessage(
                id = message.id,
                roomId = message.roomId,
                senderTag = message.senderTag,
                kind = message.kind,
                content = message.content,
                attachments = payload?.attachments,
                payloadType = payload?.type,
                payloadIds = payload?.ids,
                payloadConsent = payload?.consent,
                payloadContentProtectionEnabled = payload?.contentProtectionEnabled,
                payloadUsername = payload?.username,
                payloadAvatarUrl = payload?.avatarURL,
                replyToId = payload?.replyToId,
                replyToContent = payload?.replyToContent,
                replyToSenderName = payload?.replyToSenderName,
                replyToSenderUsername = payload?.replyToSenderUsername,
                replyToIsCurrentSender = payload?.replyToIsCurrentSender,
                clientId = payload?.clientId,
                createdAt = message.createdAt,
            )
        }

        // Null after all retries fail or during the failure cooldown. The message is then skipped
        // by the callers.
        val encrypted = fetchBufferedBlobWithRetry(room, storageKey) ?: return null
        val envelope = AnonBufferedCrypto.decrypt(room.secret, encrypted) ?: return null
        // Only messages from other senders are acknowledged, and only after a successful decrypt.
        // An exception from the ack propagates, so no message is returned in that case.
        if (message.senderTag != room.mySenderTag) {
            ackBufferedServerMessageIfNeeded(room, message.id)
        }
        // Kind prefers the decrypted envelope and falls back to the server's kind. Id, sender and
        // time always come from the server.
        return WhisperBufferedMessage(
            id = message.id,
            roomId = message.roomId,
            senderTag = message.senderTag,
            kind = envelope.kind ?: message.kind,
            content = envelope.content,
            attachments = envelope.payload?.attachments,
            payloadType = envelope.payload?.type,
            payloadIds = envelope.payload?.ids,
            payloadConsent = envelope.payload?.consent,
            payloadContentProtectionEnabled = envelope.payload?.contentProtectionEnabled,
            payloadUsername = envelope.payload?.username,
            payloadAvatarUrl = envelope.payload?.avatarURL,
            replyToId = envelope.payload?.replyToId,
            replyToContent = envelope.payload?.replyToContent,
            replyToSenderName = envelope.payload?.replyToSenderName,
            replyToSenderUsername = envelope.payload?.replyToSenderUsername,
            replyToIsCurrentSender = envelope.payload?.replyToIsCurrentSender,
            clientId = envelope.payload?.clientId,
            createdAt = message.createdAt,
        )
    }

    /**
     * Builds the reply preview that is stored in the encrypted payload. With no reply target,
     * every reply field is null and only the client id is set.
     */
    private fun buildOutgoingTextPayload(
        clientId: String,
        replyToMessage: ChatMessageDto?,
        replyToIsCurrentSender: Boolean?,
    ): AnonPayloadDto {
        // The preview is the trimmed text, else the first attachment's file name, else
        // "Attachment". For example, blank text with one attachment whose fileName is null yields
        // "Attachment".
        val previewContent = replyToMessage?.content?.trim()?.takeIf { it.isNotEmpty() }
            ?: replyToMessage?.attachments?.firstOrNull()?.fileName
            ?: if (replyToMessage?.attachments.isNullOrEmpty()) null else "Attachment"
        // The display name falls back to the username when the profile name is blank.
        val previewName = replyToMessage?.sender?.profile?.name?.trim()?.takeIf { it.isNotEmpty() }
            ?: replyToMessage?.sender?.profile?.username?.trim()?.takeIf { it.isNotEmpty() }
        val previewUsername = replyToMessage?.sender?.profile?.username?.trim()?.takeIf { it.isNotEmpty() }

        // A reply id of zero or less is dropped to null.
        return AnonPayloadDto(
            replyToId = replyToMessage?.id?.takeIf { it > 0 },
            replyToContent = previewContent,
            replyToSenderName = previewName,
            replyToSenderUsername = previewUsername,
            replyToIsCurrentSender = replyToIsCurrentSender,
            clientId = clientId,
        )
    }

    /**
     * Lookup order is cache, cooldown, join an existing download, then start a new one with
     * retries.
     */
    private suspend fun fetchBufferedBlobWithRetry(
        room: WhisperRoomSummary,
        storageKey: String,
    ): ByteArray? {
        cachedBlob(storageKey)?.let { return it }

        // Skip keys that failed recently
        val failedUntil = failedBlobFetchUntilMs[storageKey] ?: 0L
        // For example, a failure at 10_000 ms sets 11_500, so calls before 11_500 return null at
        // once.
        if (failedUntil > System.currentTimeMillis()) return null

        // Join a download already running for the same key
        val deferred = inFlightBlobFetches[storageKey]
        if (deferred != null) return deferred.await()

        val created = CompletableDeferred<ByteArray?>()
        val existing = inFlightBlobFetches.putIfAbsent(storageKey, created)
        // putIfAbsent closes the race between the lookup above and the insert; the loser awaits
        // the winner's result.
        if (existing != null) return existing.await()

        try {
            // Backoff before each attempt; the first one starts immediately
            val delaysMs = longArrayOf(0L, 220L, 650L, 1400L)
            // Four attempts in total, waiting 220, 650 and 1400 ms before the second, third and
            // fourth.
            delaysMs.forEachIndexed { index, delayMs ->
                if (index > 0) delay(delayMs)
                // Failures from either the presign call or the download yield null and move on to
                // the next attempt.
                val resolved = runCatching {
                    // A fresh presigned URL is requested on every attempt.
                    val presign = api.anonMessagePresignGet(
                        room.id,
                        room.authToken,
                        AnonMessagePresignGetRequest(storageKey),
                    )
                    downloadBlob(presign.url)
                }.getOrNull()
                if (resolved != null) {
                    cacheBlob(storageKey, resolved)
                    failedBlobFetchUntilMs.remove(storageKey)
                    // Waiters receive the same bytes that were cached.
                    created.complete(resolved)
                    return resolved
                }
            }
            // After four failures the key cools down for 1.5 s, and waiters receive null.
            failedBlobFetchUntilMs[storageKey] = System.currentTimeMillis() + 1500L
            created.complete(null)
            return null
        } catch (error: Throwable) {
            failedBlobFetchUntilMs[storageKey] = System.currentTimeMillis() + 1500L
            if (!created.isCompleted) {
                created.complete(null)
            }
            throw error
        } finally {
            // The two-argument remove deletes the entry only if it still maps to this call's
            // deferred.
            inFlightBlobFetches.remove(storageKey, created)
        }
    }

    /**
     * Uses get, so a hit also refreshes the entry's LRU position.
     */
    private fun cachedBlob(storageKey: String): ByteArray? = synchronized(blobCache) {
        blobCache[storageKey]
    }

    private fun cacheBlob(storageKey: String, data: ByteArray) {
        synchronized(blobCache) {
            blobCache[storageKey] = data
        }
    }

    private suspend fun ackBufferedServerMessageIfNeeded(
        room: WhisperRoomSummary,
        messageId: Int,
    ) {
        // Acknowledged ids are remembered only for the 256 most recent, so an older id may be
        // acknowledged again.
        val alreadyAcked = synchronized(ackedServerMessageIds) {
            ackedServerMessageIds.containsKey(messageId)
        }
        if (alreadyAcked) return

        val existing = inFlightServerAcks[messageId]
        if (existing != null) {
            existing.await()
            return
        }

        val deferred = CompletableDeferred<Unit>()
        // This is the same check-then-putIfAbsent pattern as the blob fetch, so one request runs
        // per message id.
        val raced = inFlightServerAcks.putIfAbsent(messageId, deferred)
        if (raced != null) {
            raced.await()
            return
        }

        try {
            api.anonMessageAck(room.id, room.authToken, AnonMessageAckRequest(messageId))
            synchronized(ackedServerMessageIds) {
                // The id is recorded only after the server call succeeds.
                ackedServerMessageIds[messageId] = Unit
            }
            deferred.complete(Unit)
        } catch (error: Throwable) {
            // Waiters are released even on failure and return as if the ack succeeded. The id is
            // not recorded, so a later resolve tries again.
            if (!deferred.isCompleted) {
                deferred.complete(Unit)
            }
            throw error
        } finally {
            inFlightServerAcks.remove(messageId, deferred)
        }
    }

    /**
     * Uses a blocking execute, so it must run off the main thread; both send methods call it
     * inside Dispatchers.IO. A non-2xx status throws IllegalStateException.
     */
    private fun uploadBlob(uploadUrl: String, data: ByteArray) {
        val request = Request.Builder()
            .url(uploadUrl)
            .put(data.toRequestBody("application/octet-stream".toMediaType()))
            .header("Content-Type", "application/octet-stream")
            .build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                error("Upload failed with status ${response.code}")
            }
        }
    }

    /**
     * Reads the whole body into memory. A non-2xx status or a missing body throws, and the retry
     * loop turns that into a failed attempt.
     */
    private fun downloadBlob(url: String): ByteArray {
        val request = Request.Builder().url(url).get().build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                error("Download failed with status ${response.code}")
            }
            return response.body?.bytes() ?: error("Empty response body")
        }
    }

    /**
     * Gives a positive Int id when the server returns none. Taking the time modulo 2_000_000_000
     * keeps it within Int range.
     */
    private fun makeLocalMessageId(): Int {
        val base = (System.currentTimeMillis() % 2_000_000_000L).toInt()
        // A remainder of zero maps to 1; for example, 1_700_000_000_000 ms gives remainder 0 and
        // so id 1.
        return if (base <= 0) 1 else base
    }

    private companion object {
        /**
         * Also the initial capacity used for blobCache.
         */
        const val MAX_BLOB_CACHE_ENTRIES = 96
    }
}
