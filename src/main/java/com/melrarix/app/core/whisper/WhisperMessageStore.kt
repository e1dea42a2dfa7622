/*
 * Keeps buffered messages as JSON lists in private shared preferences, with one key per active
 * user, scope and room. Every key is built from the active user id, so setActiveUserId must run
 * first; until then read returns empty and replace, upsert and clearAll do nothing. upsert reads
 * the stored list, merges the incoming messages into it and writes it back through replace.
 * Setting a user also moves keys whose suffix does not start with a digit under that user's
 * prefix.
 */
package com.melrarix.app.core.whisper

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class WhisperMessageStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    private val listType = object : TypeToken<List<WhisperBufferedMessage>>() {}.type
    private var activeUserId: Int? = null

    fun setActiveUserId(userId: Int?) {
        activeUserId = userId
        migrateLegacyMessagesIfNeeded(userId)
    }

    fun read(roomId: String, scope: String = DEFAULT_SCOPE): List<WhisperBufferedMessage> {
        val key = storageKey(roomId, scope) ?: return emptyList()
        val raw = prefs.getString(key, null) ?: return emptyList()
        // Unparseable JSON yields an empty list instead of throwing, and the result is ordered by
        // createdAt, with ties broken by id.
        return runCatching {
            gson.fromJson<List<WhisperBufferedMessage>>(raw, listType)
        }.getOrDefault(emptyList()).sortedWith(compareBy<WhisperBufferedMessage> { it.createdAt }.thenBy { it.id })
    }

    fun replace(roomId: String, messages: List<WhisperBufferedMessage>, scope: String = DEFAULT_SCOPE) {
        val key = storageKey(roomId, scope) ?: return
        prefs.edit().putString(key, gson.toJson(messages, listType)).apply()
    }

    fun upsert(roomId: String, messages: List<WhisperBufferedMessage>, scope: String = DEFAULT_SCOPE) {
        if (messages.isEmpty()) return

        val nextMessages = read(roomId, scope).toMutableList()
        // An incoming message overwrites the first stored one with the same id or the same
        // non-blank clientId, even when their ids differ; otherwise it is appended.
        messages.forEach { incoming ->
            val index = nextMessages.indexOfFirst { existing ->
                existing.id == incoming.id ||
                    (!incoming.clientId.isNullOrBlank() && !existing.clientId.isNullOrBlank() && existing.clientId == incoming.clientId)
            }
            if (index >= 0) {
                nextMessages[index] = incoming
            } else {
                nextMessages += incoming
            }
        }
        // The merged list is sorted again so stored order matches what read returns.
        replace(
            roomId,
            nextMessages.sortedWith(compareBy<WhisperBufferedMessage> { it.createdAt }.thenBy { it.id }),
            scope,
        )
    }

    fun clearAll() {
        val ownerId = activeUserId ?: return
        // The trailing underscore keeps user 1 from matching keys that belong to user 12.
        val prefix = "$KEY_PREFIX${ownerId}_"
        val editor = prefs.edit()
        prefs.all.keys
            .filter { it.startsWith(prefix) }
            .forEach { editor.remove(it) }
        editor.apply()
    }

    private fun storageKey(roomId: String, scope: String): String? {
        val ownerId = activeUserId ?: return null
        return "$KEY_PREFIX${ownerId}_${scope}_${roomId}"
    }

    // Moves keys stored without a user id under the given user's prefix.
    private fun migrateLegacyMessagesIfNeeded(ownerId: Int?) {
        if (ownerId == null) return

        val all = prefs.all
        if (all.isEmpty()) return

        val editor = prefs.edit()
        var didMutate = false
        all.entries
            .filter { it.key.startsWith(KEY_PREFIX) }
            .forEach { entry ->
                val legacySuffix = entry.key.removePrefix(KEY_PREFIX)
                // A suffix starting with a digit is taken as already scoped and left untouched.
                if (legacySuffix.firstOrNull()?.isDigit() == true) {
                    return@forEach
                }

                val scopedKey = "$KEY_PREFIX${ownerId}_$legacySuffix"
                // An existing scoped value wins over the legacy one. The legacy key is removed in
                // every case, so non-string values are dropped.
                if (!prefs.contains(scopedKey) && entry.value is String) {
                    editor.putString(scopedKey, entry.value as String)
                }
                editor.remove(entry.key)
                didMutate = true
            }

        if (didMutate) {
            editor.apply()
        }
    }

    companion object {
        private const val PREFS_NAME = "melrarix_android_whisper_messages"
        private const val KEY_PREFIX = "room_messages_"
        private const val DEFAULT_SCOPE = "default"
    }
}
