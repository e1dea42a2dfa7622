package com.melrarix.app.core.whisper

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class WhisperRoomStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    private val listType = object : TypeToken<List<WhisperRoomSummary>>() {}.type
    private val roomsState = MutableStateFlow<List<WhisperRoomSummary>>(emptyList())
    private var activeUserId: Int? = null

    val roomsFlow: StateFlow<List<WhisperRoomSummary>> = roomsState.asStateFlow()

    fun setActiveUserId(userId: Int?) {
        activeUserId = userId
        migrateLegacyRoomsIfNeeded(userId)
        roomsState.value = loadRooms()
    }

    fun saveOrUpdate(room: WhisperRoomSummary) {
        upsert(room, preserveUnreadCount = true)
    }

    private fun upsert(room: WhisperRoomSummary, preserveUnreadCount: Boolean) {
        val current = roomsState.value.toMutableList()
        val index = current.indexOfFirst { it.id == room.id }
        val incomingBootstrapMode = room.whisperBootstrapMode ?: current.getOrNull(index)?.whisperBootstrapMode
        // Rooms bootstrapped remotely never keep the peer's identity.
        val isRemoteBootstrap = incomingBootstrapMode == "remote"
        if (index >= 0) {
            val existing = current[index]
            current[index] = room.copy(
                peerName = if (isRemoteBootstrap) null else (room.peerName ?: existing.peerName),
                peerAvatarUrl = if (isRemoteBootstrap) null else (room.peerAvatarUrl ?: existing.peerAvatarUrl),
                alias = room.alias ?: existing.alias,
                mySenderTag = room.mySenderTag ?: existing.mySenderTag,
                myConsent = room.myConsent,
                peerConsent = room.peerConsent,
                deliveryMode = room.deliveryMode,
                whisperTransportProfile = room.whisperTransportProfile ?: existing.whisperTransportProfile,
                whisperBootstrapMode = incomingBootstrapMode,
                profileUsername = room.profileUsername ?: existing.profileUsername,
                profileAvatarUrl = room.profileAvatarUrl ?: existing.profileAvatarUrl,
                contentProtectionEnabled = room.contentProtectionEnabled,
                peerContentProtectionEnabled = room.peerContentProtectionEnabled,
                lastMessageContent = room.lastMessageContent ?: existing.lastMessageContent,
                unreadCount = if (preserveUnreadCount && room.unreadCount == 0 && existing.unreadCount > 0) existing.unreadCount else room.unreadCount,
                pinnedAt = room.pinnedAt ?: existing.pinnedAt,
                updatedAt = System.currentTimeMillis()
            )
        } else {
            current.add(0, room.copy(
                peerName = if (isRemoteBootstrap) null else room.peerName,
                peerAvatarUrl = if (isRemoteBootstrap) null else room.peerAvatarUrl,
                updatedAt = System.currentTimeMillis()
            ))
        }
        persist(current.map { existing ->
            if (existing.whisperBootstrapMode == "remote") {
                existing.copy(peerName = null, peerAvatarUrl = null)
            } else {
                existing
            }
        }.sortedWith(compareByDescending<WhisperRoomSummary> { it.pinnedAt != null }.thenByDescending { it.updatedAt }))
    }

    private fun loadRooms(): List<WhisperRoomSummary> {
        val key = storageKey() ?: return emptyList()
        val raw = prefs.getString(key, null) ?: return emptyList()
        val parsed = runCatching { gson.fromJson<List<WhisperRoomSummary>>(raw, listType) }
            .getOrDefault(emptyList())
        return parsed
            .map { room ->
                if (room.whisperBootstrapMode == "remote") {
                    room.copy(peerName = null, peerAvatarUrl = null)
                } else {
                    room
                }
            }
            .sortedWith(compareByDescending<WhisperRoomSummary> { it.pinnedAt != null }.thenByDescending { it.updatedAt })
            .also { sorted ->
                // Rewrite storage when sanitizing changed the stored rooms.
                val persistedSorted = parsed
                    .sortedWith(compareByDescending<WhisperRoomSummary> { it.pinnedAt != null }.thenByDescending { it.updatedAt })
                if (sorted != persistedSorted) {
                    prefs.edit().putString(key, gson.toJson(sorted, listType)).apply()
                }
            }
    }

    fun rooms(): List<WhisperRoomSummary> = roomsState.value

    fun room(roomId: String): WhisperRoomSummary? = roomsState.value.firstOrNull { it.id == roomId }

    fun updateRoom(roomId: String, transform: (WhisperRoomSummary) -> WhisperRoomSummary) {
        val room = room(roomId) ?: return
        upsert(transform(room), preserveUnreadCount = false)
    }

    fun togglePinned(roomId: String) {
        updateRoom(roomId) { existing ->
            existing.copy(pinnedAt = if (existing.pinnedAt == null) System.currentTimeMillis() else null)
        }
    }

    fun removeRoom(roomId: String) {
        persist(roomsState.value.filterNot { it.id == roomId })
    }

    fun applyMutualConsent(roomId: String) {
        updateRoom(roomId) { room ->
            if (!room.myConsent || !room.peerConsent || !room.alias.isNullOrBlank() || room.peerName.isNullOrBlank()) {
                room
            } else {
                room.copy(alias = room.peerName)
            }
        }
    }

    private fun persist(rooms: List<WhisperRoomSummary>) {
        val key = storageKey() ?: return
        prefs.edit().putString(key, gson.toJson(rooms, listType)).apply()
        roomsState.value = rooms
    }

    fun clearAll() {
        storageKey()?.let { key ->
            prefs.edit().remove(key).apply()
        }
        roomsState.value = emptyList()
    }

    private fun storageKey(): String? = activeUserId?.let { "rooms::$it" }

    private fun migrateLegacyRoomsIfNeeded(userId: Int?) {
        if (userId == null) return
        val scopedKey = "rooms::$userId"
        if (prefs.contains(scopedKey)) return
        val legacy = prefs.getString(KEY_ROOMS, null) ?: return
        prefs.edit()
            .putString(scopedKey, legacy)
            .remove(KEY_ROOMS)
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "melrarix_android_whisper_rooms"
        private const val KEY_ROOMS = "rooms"
    }
}
