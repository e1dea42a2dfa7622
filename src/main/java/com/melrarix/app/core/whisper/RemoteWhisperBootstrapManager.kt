/*
 * Runs a two-message key exchange over DM group messages that lets two users derive the same
 * whisper room id and secret. The initiator sends an "i" envelope with a fresh X25519 public key
 * and room id, and keeps the private key in pendingInvites. The receiver sees that envelope as the
 * last message of a DM in processRemoteWhisperSignals, derives and stores the room, and answers
 * with an "a" envelope carrying its own fresh key. The initiator then derives the same room from
 * its pending key. Each envelope is wrapped, when possible, in a ChaCha20-Poly1305 layer keyed
 * from both users' published bootstrap keys, and otherwise sent as plain base64url JSON; processed
 * ids, pending invites and key caches live only in this instance's memory.
 */
package com.melrarix.app.core.whisper

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.melrarix.app.core.model.AnonRoomDeliveryMode
import com.melrarix.app.core.model.CreateUltraAnonRoomRequest
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.PublishWhisperBootstrapKeyRequest
import com.melrarix.app.core.model.SendGroupMessageRequest
import com.melrarix.app.core.network.MelrarixApiService
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

/**
 * All bootstrap state is held in memory, so a new instance starts with no pending invites, no
 * processed ids and no cached keys.
 */
class RemoteWhisperBootstrapManager(
    private val api: MelrarixApiService,
    private val tokenE2EInviteCrypto: TokenE2EInviteCrypto,
    private val whisperRoomStore: WhisperRoomStore
) {
    /**
     * An initiator's outstanding invite, stored under "groupId:roomId"; privateKeyB64 is the raw
     * 32-byte X25519 private key in standard Base64.
     */
    private data class PendingInvite(
        val roomId: String,
        val groupId: Int,
        val privateKeyB64: String,
        val createdAt: Long
    )

    /**
     * roomId is the normalized lowercase room id, and secret is 64 lowercase hex characters from
     * 32 HKDF bytes.
     */
    private data class WhisperRemoteDerivedRoom(
        val roomId: String,
        val secret: String
    )

    /**
     * Tells processRemoteWhisperSignals whether to act on the message, leave it for the next pass,
     * or mark it processed so it is never parsed again.
     */
    private sealed interface RemoteWhisperParseOutcome {
        data class Envelope(val value: WhisperRemoteEnvelope) : RemoteWhisperParseOutcome
        data class RetryLater(val reason: String) : RemoteWhisperParseOutcome
        data class IgnorePermanently(val reason: String) : RemoteWhisperParseOutcome
    }

    /**
     * Inner frame whose property names are the JSON keys on the wire. v must be 1, t is "i" for
     * invite or "a" for ack, pk is a standard-Base64 32-byte X25519 public key, and ts is in
     * seconds.
     */
    private data class WhisperRemoteEnvelope(
        val v: Int,
        val t: String,
        val rid: String,
        val pk: String,
        val ts: Long? = null
    )

    /**
     * Outer encrypted frame; nonce and ct are unpadded base64url, and ct includes the 16-byte
     * Poly1305 tag.
     */
    private data class WhisperRemoteSecureEnvelope(
        val v: Int,
        val alg: String,
        val senderUserId: Int,
        val senderPub: String,
        val nonce: String,
        val ct: String,
        val ts: Long? = null
    )

    private val gson = Gson()
    private val secureRandom = SecureRandom()
    /**
     * Ids of DM last messages already handled or permanently rejected; checked before parsing so a
     * message that stays the last one is not handled twice.
     */
    private val processedMessageIds = linkedSetOf<Int>()
    /**
     * An entry is removed only when a matching ack yields a room.
     */
    private val pendingInvites = linkedMapOf<String, PendingInvite>()
    /**
     * User ids whose bootstrap key this instance has published or confirmed on the server.
     */
    private val publishedBootstrapKeys = mutableSetOf<Int>()
    /**
     * Cache of userId to Base64 bootstrap public key, filled by publishing, confirming and
     * fetching; it also holds the local user's own key.
     */
    private val peerBootstrapKeys = mutableMapOf<Int, String>()

    /**
     * With ensureServerMatch true, compares the server copy first and publishes only when it
     * differs or cannot be fetched.
     */
    suspend fun ensureBootstrapKeyPublished(userId: Int, ensureServerMatch: Boolean = false): String =
        tokenE2EInviteCrypto.ensureBootstrapPublicKey(userId).also { publicKey ->
            publishBootstrapKeyIfNeeded(userId = userId, publicKey = publicKey, ensureServerMatch = ensureServerMatch)
        }

    suspend fun startRemoteWhisperBootstrap(
        group: GroupDto,
        currentUserId: Int
    ): String {
        // Throws IllegalArgumentException for non-DM groups, because the encrypted layer is keyed
        // to the group's single peer.
        require(group.isDm == true) { "remote_whisper_dm_only" }
        // A per-invite key, separate from the long-lived bootstrap key; its private half must
        // survive until the ack arrives.
        val keyPair = X25519PrivateKeyParameters(secureRandom)
        // Lowercased so that both sides feed the identical string into HKDF as the salt.
        val roomId = UUID.randomUUID().toString().lowercase()
        // Stored before sending, so an ack cannot arrive without a matching entry; if the send
        // throws, the entry still remains.
        pendingInvites["${group.id}:$roomId"] = PendingInvite(
            roomId = roomId,
            groupId = group.id,
            privateKeyB64 = Base64.getEncoder().encodeToString(keyPair.encoded),
            createdAt = System.currentTimeMillis()
        )
        val envelope = WhisperRemoteEnvelope(
            v = 1,
            t = "i",
            rid = roomId,
            pk = Base64.getEncoder().encodeToString(keyPair.generatePublicKey().encoded),
            ts = System.currentTimeMillis() / 1000L
        )
        // The result is encrypted or plain depending on whether the peer's bootstrap key can be
        // used.
        val content = makeRemoteWhisperContent(envelope, group, currentUserId)
        api.sendGroupMessage(
            groupId = group.id,
            body = SendGroupMessageRequest(
                content = content,
                clientMessageId = UUID.randomUUID().toString()
            )
        )
        // An encrypted frame has no rid or pk in its outer JSON, so it gets the generic signal
        // label; a plain invite gets "Whisper-запрос".
        return previewTextForContent(content) ?: "Whisper Remote"
    }

    /**
     * Looks only at each DM's last message, so a signal already followed by another message is not
     * seen. Returns the rooms created or updated in this pass.
     */
    suspend fun processRemoteWhisperSignals(
        groups: List<GroupDto>,
        currentUserId: Int
    ): List<WhisperRoomSummary> {
        val summaries = mutableListOf<WhisperRoomSummary>()
        for (group in groups) {
            if (group.isDm != true || group.peer == null) continue
            val last = group.lastMessage ?: continue
            // Skipping own messages keeps an initiator from answering its own invite.
            if (last.senderId == currentUserId || !isSignalContent(last.content)) continue
            if (last.id in processedMessageIds) continue
            when (
                val outcome = parseRemoteWhisperEnvelope(
                    content = last.content,
                    senderUserId = last.senderId,
                    currentUserId = currentUserId,
                    group = group
                )
            ) {
                is RemoteWhisperParseOutcome.IgnorePermanently -> {
                    // Decode, format and decryption failures would not change on a retry, so the
                    // id is recorded.
                    processedMessageIds.add(last.id)
                }

                is RemoteWhisperParseOutcome.RetryLater -> {
                    // Do not mark as processed.
                }

                is RemoteWhisperParseOutcome.Envelope -> {
                    val envelope = outcome.value
                    val summary = handleRemoteWhisperEnvelope(
                        envelope = envelope,
                        group = group,
                        currentUserId = currentUserId
                    )
                    // A null summary (unknown ack, bad key) leaves the message unmarked, so it is
                    // parsed again on every later pass.
                    if (summary != null) {
                        processedMessageIds.add(last.id)
                        summaries.add(summary)
                    }
                }
            }
        }
        return summaries
    }

    private suspend fun handleRemoteWhisperEnvelope(
        envelope: WhisperRemoteEnvelope,
        group: GroupDto,
        currentUserId: Int
    ): WhisperRoomSummary? {
        // Any t other than "i" or "a" returns null.
        return when (envelope.t) {
            "i" -> {
                // The responder's key is not stored, because the responder derives the room at
                // once.
                val localPrivateKey = X25519PrivateKeyParameters(secureRandom)
                // Returns null when pk is not valid Base64 or is not 32 bytes.
                val derived = deriveRemoteWhisperRoom(envelope.rid, localPrivateKey, envelope.pk) ?: return null
                // The room is saved before the ack is sent; an exception from the send propagates
                // out of processRemoteWhisperSignals and leaves the message unmarked.
                val summary = ensureRemoteWhisperRoom(derived.roomId, derived.secret, null, null)
                // The ack carries the normalized room id, so the initiator can look up
                // "groupId:rid" for its stored key.
                val ack = WhisperRemoteEnvelope(
                    v = 1,
                    t = "a",
                    rid = derived.roomId,
                    pk = Base64.getEncoder().encodeToString(localPrivateKey.generatePublicKey().encoded),
                    ts = System.currentTimeMillis() / 1000L
                )
                val content = makeRemoteWhisperContent(ack, group, currentUserId)
                api.sendGroupMessage(
                    groupId = group.id,
                    body = SendGroupMessageRequest(
                        content = content,
                        clientMessageId = UUID.randomUUID().toString()
                    )
                )
                summary
            }

            "a" -> {
                // With no matching entry, for example after the invite was consumed or this
                // instance was recreated, the ack yields null.
                val pending = pendingInvites["${group.id}:${envelope.rid}"] ?: return null
                val privateKeyBytes =
                    runCatching { Base64.getDecoder().decode(pending.privateKeyB64) }.getOrNull() ?: return null
                // Rebuilds the private key from the 32 stored bytes starting at offset 0.
                val localPrivateKey = X25519PrivateKeyParameters(
                    privateKeyBytes,
                    0
                )
                val derived = deriveRemoteWhisperRoom(envelope.rid, localPrivateKey, envelope.pk) ?: return null
                val summary = ensureRemoteWhisperRoom(derived.roomId, derived.secret, null, null)
                // Removed only after derivation succeeds, so a failing ack leaves the invite in
                // place for a later one.
                pendingInvites.remove("${group.id}:${envelope.rid}")
                summary
            }

            else -> null
        }
    }

    private suspend fun ensureRemoteWhisperRoom(
        roomId: String,
        secret: String,
        peerName: String?,
        peerAvatarUrl: String?
    ): WhisperRoomSummary {
        // Derived from the room id and secret, not stored separately.
        val authToken = AnonRoomAuthToken.derive(roomId, secret)
        // Any failure of the create call is swallowed, so the room is saved locally even if the
        // server call fails.
        runCatching {
            api.createUltraAnonRoom(
                body = CreateUltraAnonRoomRequest(
                    roomId = roomId,
                    authToken = authToken,
                    deliveryMode = AnonRoomDeliveryMode.BUFFERED
                )
            )
        }
        val existing = whisperRoomStore.room(roomId)
        // An existing room keeps its peer name, avatar, transport profile, consent flags and
        // sender tag. Secret, auth token, delivery mode, bootstrap mode and active are always
        // overwritten. For a new room, randomSenderTag runs twice, and the value from copy wins.
        val summary = (existing ?: WhisperRoomSummary(
            id = roomId,
            secret = secret,
            authToken = authToken,
            peerName = peerName,
            peerAvatarUrl = peerAvatarUrl,
            mySenderTag = WhisperIds.randomSenderTag()
        )).copy(
            secret = secret,
            authToken = authToken,
            peerName = existing?.peerName ?: peerName,
            peerAvatarUrl = existing?.peerAvatarUrl ?: peerAvatarUrl,
            deliveryMode = AnonRoomDeliveryMode.BUFFERED,
            whisperTransportProfile = existing?.whisperTransportProfile
                ?: WhisperTransportProfile.BUFFER_72H,
            whisperBootstrapMode = "remote",
            myConsent = existing?.myConsent ?: false,
            peerConsent = existing?.peerConsent ?: false,
            active = true,
            mySenderTag = existing?.mySenderTag ?: WhisperIds.randomSenderTag()
        )
        whisperRoomStore.saveOrUpdate(summary)
        return summary
    }

    private suspend fun makeRemoteWhisperContent(
        envelope: WhisperRemoteEnvelope,
        group: GroupDto,
        currentUserId: Int
    ): String {
        // The plain frame is built first and is the fallback.
        val legacyPayload = gson.toJson(envelope).toByteArray(StandardCharsets.UTF_8)
        val legacyContent = MARKER + encodeBase64Url(legacyPayload)
        // Without a peer id there is no key to encrypt to, so the plain frame is sent.
        val peerId = group.peer?.id ?: return legacyContent
        // Any failure here falls back to the plain frame: unpublishable own key, failed peer key
        // fetch, or a bad peer key.
        return runCatching {
            val senderPrivateKey = tokenE2EInviteCrypto.ensureBootstrapPrivateKeyBytes(currentUserId)
            val senderPublicKey = tokenE2EInviteCrypto.ensureBootstrapPublicKey(currentUserId)
            publishBootstrapKeyIfNeeded(currentUserId, senderPublicKey)
            // forceRefresh fetches the peer key on every send and updates the cache.
            val peerPublicKey = remoteWhisperBootstrapPublicKey(peerId, forceRefresh = true)
            val secureEnvelope = encryptRemoteWhisperEnvelope(
                envelope = envelope,
                localPrivateKey = X25519PrivateKeyParameters(senderPrivateKey, 0),
                localPublicKeyB64 = senderPublicKey,
                peerPublicKeyBase64 = peerPublicKey,
                senderUserId = currentUserId,
                groupId = group.id
            )
            MARKER + encodeBase64Url(gson.toJson(secureEnvelope).toByteArray(StandardCharsets.UTF_8))
        }.getOrElse {
            legacyContent
        }
    }

    private suspend fun parseRemoteWhisperEnvelope(
        content: String,
        senderUserId: Int,
        currentUserId: Int,
        group: GroupDto
    ): RemoteWhisperParseOutcome {
        // A missing marker or an empty token can never parse, so the message is ignored for good.
        val token = encodedToken(content) ?: return RemoteWhisperParseOutcome.IgnorePermanently("token_missing")
        val decoded = decodeBase64Url(token) ?: return RemoteWhisperParseOutcome.IgnorePermanently("token_decode_failed")
        val secureEnvelope = parseSecureEnvelopeJson(decoded)
        // The secure path applies only when v, alg and the claimed sender all match the real
        // sender. Any other frame goes to the plain parse, which fails for secure JSON because it
        // has no rid or pk.
        if (
            secureEnvelope != null &&
            secureEnvelope.v == 1 &&
            secureEnvelope.alg == REMOTE_SECURE_ALG &&
            secureEnvelope.senderUserId == senderUserId
        ) {
            return runCatching {
                val localPrivateKey = X25519PrivateKeyParameters(
                    tokenE2EInviteCrypto.ensureBootstrapPrivateKeyBytes(currentUserId),
                    0
                )
                // The cache is refreshed only when it differs from senderPub; an empty cache gives
                // null != senderPub and forces a fetch. senderPub only decides this, and
                // decryption uses the key from cache or server.
                val expectedPeerBootstrap = peerBootstrapKeys[senderUserId]
                val peerBootstrap = remoteWhisperBootstrapPublicKey(
                    senderUserId,
                    forceRefresh = expectedPeerBootstrap != secureEnvelope.senderPub
                )
                // A tag mismatch makes doFinal throw, which is a non-IO failure and is ignored
                // permanently.
                decryptRemoteWhisperEnvelope(
                    envelope = secureEnvelope,
                    localPrivateKey = localPrivateKey,
                    peerPublicKeyBase64 = peerBootstrap,
                    groupId = group.id
                )
            }.fold(
                onSuccess = { envelope ->
                    if (envelope != null) {
                        RemoteWhisperParseOutcome.Envelope(envelope)
                    } else {
                        RemoteWhisperParseOutcome.IgnorePermanently("secure_decrypt_failed")
                    }
                },
                onFailure = { error ->
                    if (error is IOException) {
                        RemoteWhisperParseOutcome.RetryLater("bootstrap_key_fetch_failed")
                    } else {
                        RemoteWhisperParseOutcome.IgnorePermanently("secure_decrypt_failed")
                    }
                }
            )
        }

        // Backward compatibility for older plaintext remote whisper frames.
        return parseLegacyEnvelopeJson(decoded)
            ?.let { RemoteWhisperParseOutcome.Envelope(it) }
            ?: RemoteWhisperParseOutcome.IgnorePermanently("legacy_parse_failed")
    }

    /**
     * Both sides derive the same result because X25519 gives the same shared value for either key
     * pair order. HKDF-SHA256 takes the normalized room id as salt and REMOTE_SECURE_INFO as info.
     */
    private fun deriveRemoteWhisperRoom(
        roomId: String,
        localPrivateKey: X25519PrivateKeyParameters,
        peerPubKeyBase64: String
    ): WhisperRemoteDerivedRoom? {
        val peerPubBytes = runCatching { Base64.getDecoder().decode(peerPubKeyBase64) }.getOrNull() ?: return null
        // Rejects keys that are not exactly 32 bytes before they reach X25519.
        if (peerPubBytes.size != 32) return null
        val sharedSecret = ByteArray(32)
        val agreement = X25519Agreement()
        agreement.init(localPrivateKey)
        agreement.calculateAgreement(X25519PublicKeyParameters(peerPubBytes, 0), sharedSecret, 0)
        // A valid UUID is printed in canonical lowercase form; any other rid is only lowercased,
        // so "ABC" becomes "abc".
        val salt = runCatching { UUID.fromString(roomId).toString().lowercase() }.getOrElse { roomId.lowercase() }
        val hkdf = HKDFBytesGenerator(SHA256Digest())
        hkdf.init(
            HKDFParameters(
                sharedSecret,
                salt.toByteArray(StandardCharsets.UTF_8),
                REMOTE_SECURE_INFO
            )
        )
        val secretBytes = ByteArray(32)
        hkdf.generateBytes(secretBytes, 0, secretBytes.size)
        return WhisperRemoteDerivedRoom(
            roomId = salt,
            secret = secretBytes.joinToString("") { "%02x".format(it) }
        )
    }

    /**
     * Uses the bootstrap-derived key, a fresh 12-byte nonce and a 128-bit tag.
     */
    private fun encryptRemoteWhisperEnvelope(
        envelope: WhisperRemoteEnvelope,
        localPrivateKey: X25519PrivateKeyParameters,
        localPublicKeyB64: String,
        peerPublicKeyBase64: String,
        senderUserId: Int,
        groupId: Int
    ): WhisperRemoteSecureEnvelope {
        val symmetricKey = remoteWhisperBootstrapSymmetricKey(
            localPrivateKey = localPrivateKey,
            peerPublicKeyBase64 = peerPublicKeyBase64,
            groupId = groupId
        )
        val nonce = ByteArray(12)
        // A random nonce per message avoids reusing a nonce under the same key, which
        // ChaCha20-Poly1305 does not tolerate.
        secureRandom.nextBytes(nonce)
        val plaintext = gson.toJson(envelope).toByteArray(StandardCharsets.UTF_8)
        val cipher = ChaCha20Poly1305()
        cipher.init(
            true,
            AEADParameters(
                KeyParameter(symmetricKey),
                128,
                nonce
            )
        )
        // In encrypt mode the output size is the plaintext length plus the 16-byte tag.
        val ciphertext = ByteArray(cipher.getOutputSize(plaintext.size))
        val processed = cipher.processBytes(plaintext, 0, plaintext.size, ciphertext, 0)
        cipher.doFinal(ciphertext, processed)
        return WhisperRemoteSecureEnvelope(
            v = 1,
            alg = REMOTE_SECURE_ALG,
            senderUserId = senderUserId,
            senderPub = localPublicKeyB64,
            nonce = encodeBase64Url(nonce),
            ct = encodeBase64Url(ciphertext),
            ts = System.currentTimeMillis() / 1000L
        )
    }

    /**
     * Returns null on bad base64url or an invalid inner frame; a failed tag check throws from
     * doFinal instead.
     */
    private fun decryptRemoteWhisperEnvelope(
        envelope: WhisperRemoteSecureEnvelope,
        localPrivateKey: X25519PrivateKeyParameters,
        peerPublicKeyBase64: String,
        groupId: Int
    ): WhisperRemoteEnvelope? {
        val nonce = decodeBase64Url(envelope.nonce) ?: return null
        val ciphertext = decodeBase64Url(envelope.ct) ?: return null
        val symmetricKey = remoteWhisperBootstrapSymmetricKey(
            localPrivateKey = localPrivateKey,
            peerPublicKeyBase64 = peerPublicKeyBase64,
            groupId = groupId
        )
        val cipher = ChaCha20Poly1305()
        cipher.init(
            false,
            AEADParameters(
                KeyParameter(symmetricKey),
                128,
                nonce
            )
        )
        // In decrypt mode getOutputSize is the ciphertext length minus 16.
        val plaintext = ByteArray(cipher.getOutputSize(ciphertext.size))
        val processed = cipher.processBytes(ciphertext, 0, ciphertext.size, plaintext, 0)
        val finalLen = processed + cipher.doFinal(plaintext, processed)
        val decoded = runCatching {
            gson.fromJson(
                String(plaintext.copyOf(finalLen), StandardCharsets.UTF_8),
                WhisperRemoteEnvelope::class.java
            )
        }.getOrNull()
        // Applies the same v == 1 and non-blank rid and pk checks that the plain parser gives.
        return decoded?.takeIf {
            it.v == 1 && it.rid.isNotBlank() && it.pk.isNotBlank()
        }
    }

    /**
     * HKDFParameters takes (ikm, salt, info), so REMOTE_SECURE_BOOTSTRAP_INFO is the salt and
     * "group:<id>" the info. Group 42 gives "group:42", which ties the key to one DM.
     */
    private fun remoteWhisperBootstrapSymmetricKey(
        localPrivateKey: X25519PrivateKeyParameters,
        peerPublicKeyBase64: String,
        groupId: Int
    ): ByteArray {
        // A bad Base64 string or wrong length throws; every caller runs this inside runCatching.
        val peerPubBytes = Base64.getDecoder().decode(peerPublicKeyBase64)
        require(peerPubBytes.size == 32) { "whisper.remote.bad_peer_key" }
        val sharedSecret = ByteArray(32)
        val agreement = X25519Agreement()
        agreement.init(localPrivateKey)
        agreement.calculateAgreement(X25519PublicKeyParameters(peerPubBytes, 0), sharedSecret, 0)
        val hkdf = HKDFBytesGenerator(SHA256Digest())
        hkdf.init(
            HKDFParameters(
                sharedSecret,
                REMOTE_SECURE_BOOTSTRAP_INFO,
                "group:$groupId".toByteArray(StandardCharsets.UTF_8)
            )
        )
        return ByteArray(32).also { out ->
            hkdf.generateBytes(out, 0, out.size)
        }
    }

    private suspend fun publishBootstrapKeyIfNeeded(
        userId: Int,
        publicKey: String,
        ensureServerMatch: Boolean = false
    ) {
        // Skips the network once this instance has published the key, unless a server check is
        // asked for.
        if (userId in publishedBootstrapKeys && !ensureServerMatch) return
        if (ensureServerMatch) {
            // A failed fetch counts as a mismatch and leads to republishing.
            val serverMatches = runCatching {
                api.fetchWhisperBootstrapKey(userId).publicKey == publicKey
            }.getOrDefault(false)
            if (serverMatches) {
                publishedBootstrapKeys.add(userId)
                peerBootstrapKeys[userId] = publicKey
                return
            }
        }
        // A publish failure propagates, and the caches are updated only after it succeeds.
        api.publishWhisperBootstrapKey(PublishWhisperBootstrapKeyRequest(publicKey = publicKey))
        publishedBootstrapKeys.add(userId)
        peerBootstrapKeys[userId] = publicKey
    }

    private suspend fun remoteWhisperBootstrapPublicKey(userId: Int, forceRefresh: Boolean = false): String {
        val cached = peerBootstrapKeys[userId]
        // A blank cached value is treated as missing.
        if (!forceRefresh && !cached.isNullOrBlank()) return cached
        return api.fetchWhisperBootstrapKey(userId).publicKey.also { publicKey ->
            peerBootstrapKeys[userId] = publicKey
        }
    }

    companion object {
        /**
         * Takes the text after the first MARKER anywhere in the message, and accepts its first
         * whitespace-separated word if it uses only base64url characters. "hi KSW1:ab_-1 x" gives
         * "ab_-1" and true; "KSW1:" alone gives false.
         */
        fun isSignalContent(text: String): Boolean {
            val token = text.trim().substringAfter(MARKER, missingDelimiterValue = "").trim()
            if (token.isEmpty()) return false
            val firstToken = token.split(Regex("\\s+")).firstOrNull().orEmpty()
            return firstToken.all { it.isLetterOrDigit() || it == '-' || it == '_' }
        }

        /**
         * Plain frames get a label for their type; other marked content gets the generic label,
         * and unmarked text gets null.
         */
        fun previewTextForContent(text: String, isOutgoing: Boolean? = null): String? {
            parseLegacyPreviewEnvelope(text)?.let { envelope ->
                return when (envelope.t) {
                    "i" -> "Whisper-запрос"
                    "a" -> "Whisper подтверждён"
                    else -> "Whisper-сигнал"
                }
            }
            return if (isSignalContent(text)) "Whisper-сигнал" else null
        }

        private fun parseLegacyPreviewEnvelope(text: String): WhisperRemoteEnvelope? {
            val token = encodedToken(text) ?: return null
            val decoded = decodeBase64Url(token) ?: return null
            return parseLegacyEnvelopeJson(decoded)
        }

        /**
         * Requires v, t, rid and pk, and v must be 1; jsonString turns blank strings into null.
         */
        private fun parseLegacyEnvelopeJson(data: ByteArray): WhisperRemoteEnvelope? {
            val json = parseJsonObject(data) ?: return null
            return WhisperRemoteEnvelope(
                v = jsonInt(json, "v") ?: return null,
                t = jsonString(json, "t") ?: return null,
                rid = jsonString(json, "rid") ?: return null,
                pk = jsonString(json, "pk") ?: return null,
                ts = jsonLong(json, "ts")
            ).takeIf { it.v == 1 }
        }

        /**
         * No version or algorithm check happens here; parseRemoteWhisperEnvelope does it.
         */
        private fun parseSecureEnvelopeJson(data: ByteArray): WhisperRemoteSecureEnvelope? {
            val json = parseJsonObject(data) ?: return null
            return WhisperRemoteSecureEnvelope(
                v = jsonInt(json, "v") ?: return null,
                alg = jsonString(json, "alg") ?: return null,
                senderUserId = jsonInt(json, "senderUserId") ?: return null,
                senderPub = jsonString(json, "senderPub") ?: return null,
                nonce = jsonString(json, "nonce") ?: return null,
                ct = jsonString(json, "ct") ?: return null,
                ts = jsonLong(json, "ts")
            )
        }

        private fun parseJsonObject(data: ByteArray): JsonObject? =
            runCatching {
                val element = JsonParser.parseString(String(data, StandardCharsets.UTF_8))
                if (!element.isJsonObject) null else element.asJsonObject
            }.getOrNull()

        private fun jsonString(json: JsonObject, key: String): String? {
            val element = json.get(key) ?: return null
            // Numbers and booleans are refused, and only JSON strings pass.
            if (element.isJsonNull || !element.isJsonPrimitive || !element.asJsonPrimitive.isString) return null
            return runCatching { element.asString }.getOrNull()?.takeIf { it.isNotBlank() }
        }

        private fun jsonInt(json: JsonObject, key: String): Int? {
            val element = json.get(key) ?: return null
            if (element.isJsonNull || !element.isJsonPrimitive) return null
            // Gson also converts numeric strings, so "1" yields 1; a value that cannot convert
            // yields null.
            return runCatching { element.asInt }.getOrNull()
        }

        private fun jsonLong(json: JsonObject, key: String): Long? {
            val element = json.get(key) ?: return null
            if (element.isJsonNull || !element.isJsonPrimitive) return null
            return runCatching { element.asLong }.getOrNull()
        }

        /**
         * The same extraction as isSignalContent, without the character check.
         */
        private fun encodedToken(text: String): String? {
            val token = text.trim().substringAfter(MARKER, missingDelimiterValue = "").trim()
            if (token.isEmpty()) return null
            return token.split(Regex("\\s+")).firstOrNull()
        }

        private fun encodeBase64Url(data: ByteArray): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(data)

        /**
         * The URL decoder accepts the unpadded output of encodeBase64Url.
         */
        private fun decodeBase64Url(value: String): ByteArray? =
            runCatching { Base64.getUrlDecoder().decode(value) }.getOrNull()

        /**
         * Every signal, plain or encrypted, starts with this prefix.
         */
        private const val MARKER = "KSW1:"
        /**
         * Changing either info string changes every derived key and secret, so peers using the old
         * string could no longer match.
         */
        private val REMOTE_SECURE_INFO = "melrarix.whisper.remote.v1".toByteArray(StandardCharsets.UTF_8)
        private val REMOTE_SECURE_BOOTSTRAP_INFO =
            "melrarix.whisper.remote.bootstrap.v1".toByteArray(StandardCharsets.UTF_8)
        /**
         * Must equal the alg that the sender writes, or received frames fall through to the plain
         * parse.
         */
        private const val REMOTE_SECURE_ALG = "x25519-chacha20poly1305"
    }
}
