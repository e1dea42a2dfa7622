/*
 * Keeps recently loaded profile bundles in process memory, reachable by user id and by normalized
 * username. Each public call takes the object's lock and prunes stale entries first; put stores
 * one shared entry under every key.
 */
package com.melrarix.app.ui.profile

import android.os.SystemClock
import java.util.Locale

/**
 * In-memory кеш публичного профиля.
 *
 * Что именно кешируем:
 * - [PublicProfileDto]
 * - [PublicProfileCommunityDto]
 * - [UserStatsResponse]
 * - медиа профиля
 *
 * Записи живут [TTL_MS]; при переполнении вытесняются давно не использованные.
 */
internal object PublicProfileBundleCache {

    private const val TTL_MS = 5 * 60 * 1_000L
    private const val MAX_ENTRIES = 64

    private data class Entry(
        val bundle: PublicProfileBundle,
        val cachedAtMs: Long,
    )

    /**
     * The true flag orders iteration by access, so the head is always the least recently used key.
     */
    private val entries = LinkedHashMap<String, Entry>(MAX_ENTRIES, 0.75f, true)

    fun get(userId: Int?, username: String?): PublicProfileBundle? = synchronized(this) {
        pruneExpiredLocked()
        /**
         * The id key is tried first: id 7 with "Ann" checks "id:7", then "username:ann"; no usable
         * key returns null.
         */
        cacheKeys(userId, username).firstNotNullOfOrNull { key -> entries[key]?.bundle }
    }

    fun put(userId: Int?, username: String?, bundle: PublicProfileBundle) = synchronized(this) {
        pruneExpiredLocked()
        val entry = Entry(bundle = bundle, cachedAtMs = SystemClock.elapsedRealtime())
        cacheKeys(userId, username).forEach { key ->
            entries[key] = entry
        }
        // Eviction counts keys, not users, so one key of a pair can go while the other stays.
        while (entries.size > MAX_ENTRIES) {
            val firstKey = entries.entries.firstOrNull()?.key ?: break
            entries.remove(firstKey)
        }
    }

    private fun pruneExpiredLocked() {
        val now = SystemClock.elapsedRealtime()
        val iterator = entries.entries.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            // Elapsed realtime ignores wall-clock changes; an entry aged exactly five minutes is
            // still kept.
            if (now - item.value.cachedAtMs > TTL_MS) {
                iterator.remove()
            }
        }
    }

    private fun cacheKeys(userId: Int?, username: String?): List<String> = buildList {
        if (userId != null && userId > 0) {
            add("id:$userId")
        }
        username?.trim()
            ?.takeIf(String::isNotBlank)
            ?.lowercase(Locale.ROOT)
            ?.let { normalizedUsername ->
                add("username:$normalizedUsername")
            }
    }
}
