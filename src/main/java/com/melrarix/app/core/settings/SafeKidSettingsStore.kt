/*
 * Keeps a set of parental-control switches, a PIN hash and quiet-time and feed-limit numbers in a
 * private SharedPreferences file, and mirrors them in Compose state so readers recompose when they
 * change. At construction both observable fields are read from preferences, and SafeKidDefaults
 * fills in any missing keys. Local changes go through apply, which writes memory and disk
 * together. The cloud methods take an API service on each call and either overwrite the local copy
 * from the server, send the current copy, or send a null payload. A separate cloud-sync flag is
 * kept beside the settings and is never touched by apply.
 */
package com.melrarix.app.core.settings

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melrarix.app.core.model.SafeKidSettingsDto
import com.melrarix.app.core.model.SafeKidSettingsWriteDto
import com.melrarix.app.core.network.MelrarixApiService
import java.security.MessageDigest

class SafeKidSettingsStore(context: Context) {
    /**
     * Taken from the application context; the constructor's context itself is not kept as a field.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Observable copy of the stored settings, loaded once at construction. Only apply and
     * disableAndWipeLocal replace it, so it matches what preferences hold as long as nothing else
     * writes the same keys.
     */
    var settings by mutableStateOf(snapshot())
        private set

    /**
     * Stored under its own key outside SafeKidSettingsDto, so apply and update leave it alone;
     * reads false when the key is absent.
     */
    var cloudSyncEnabled by mutableStateOf(loadBoolean(KEY_CLOUD_SYNC_ENABLED, false))
        private set

    /**
     * Sets the Compose state first, then queues every field into one editor.
     * SharedPreferences.apply updates the in-memory map at once and writes to disk in the
     * background, so a later snapshot() already sees these values. Every key that snapshot reads
     * is written here, so a new DTO field needs a key, a put here, a read in snapshot and a
     * default.
     */
    fun apply(next: SafeKidSettingsDto) {
        settings = next
        prefs.edit()
            .putBoolean(KEY_ENABLED, next.enabled)
            .putString(KEY_PIN_HASH, next.pinHash)
            .putBoolean(KEY_IRON_CIRCLE_PLUS, next.ironCirclePlus)
            .putBoolean(KEY_BLOCK_NEW_CHATS, next.blockNewChats)
            .putBoolean(KEY_WHITELIST_ONLY, next.whitelistOnly)
            .putBoolean(KEY_BLOCK_REQUESTS, next.blockRequests)
            .putBoolean(KEY_BLOCK_WHISPER, next.blockWhisper)
            .putBoolean(KEY_BLOCK_FEED_NOTIFICATIONS, next.blockFeedNotifications)
            .putBoolean(KEY_BLOCK_VIDEO_CALLS, next.blockVideoCalls)
            .putBoolean(KEY_BLOCK_AUDIO_CALLS, next.blockAudioCalls)
            .putBoolean(KEY_BLOCK_MEDIA, next.blockMedia)
            .putBoolean(KEY_BLOCK_MEDIA_VIDEO, next.blockMediaVideo)
            .putBoolean(KEY_BLOCK_MEDIA_PHOTO, next.blockMediaPhoto)
            .putBoolean(KEY_BLOCK_MEDIA_VOICE, next.blockMediaVoice)
            .putBoolean(KEY_BLOCK_MEDIA_FILES, next.blockMediaFiles)
            .putBoolean(KEY_BLOCK_FEED_PUBLISH, next.blockFeedPublish)
            .putBoolean(KEY_BLOCK_COMMENTS, next.blockComments)
            .putBoolean(KEY_BLOCK_REPOSTS, next.blockReposts)
            .putBoolean(KEY_HIDE_PUBLIC_PROFILE, next.hidePublicProfile)
            .putBoolean(KEY_HIDE_PUBLIC_PROFILE_CONTACTS, next.hidePublicProfileContacts)
            .putBoolean(KEY_QUIET_MODE, next.quietMode)
            .putInt(KEY_QUIET_START_MINUTES, next.quietStartMinutes)
            .putInt(KEY_QUIET_END_MINUTES, next.quietEndMinutes)
            .putInt(KEY_FEED_LIMIT_MINUTES, next.feedLimitMinutes)
            .apply()
    }

    /**
     * Passes the current in-memory settings, not a fresh read from disk, to transform, and stores
     * whatever it returns in full through apply.
     */
    fun update(transform: (SafeKidSettingsDto) -> SafeKidSettingsDto) {
        apply(transform(settings))
    }

    /**
     * Same order as apply: the state changes first, then the single key is written to disk
     * asynchronously.
     */
    fun updateCloudSyncEnabled(enabled: Boolean) {
        cloudSyncEnabled = enabled
        prefs.edit().putBoolean(KEY_CLOUD_SYNC_ENABLED, enabled).apply()
    }

    /**
     * With the default argument, cloud sync is turned off before any settings are touched; pass
     * false to keep the flag as it is. The settings state is not changed until the final snapshot,
     * so observers see one change.
     */
    fun disableAndWipeLocal(disableCloudSync: Boolean = true) {
        if (disableCloudSync) updateCloudSyncEnabled(false)
        // Every restriction is switched off here, including those that default to on.
        prefs.edit()
            .putBoolean(KEY_ENABLED, SafeKidDefaults.enabled)
            .putString(KEY_PIN_HASH, SafeKidDefaults.pinHash)
            .putBoolean(KEY_IRON_CIRCLE_PLUS, false)
            .putBoolean(KEY_BLOCK_NEW_CHATS, false)
            .putBoolean(KEY_WHITELIST_ONLY, SafeKidDefaults.whitelistOnly)
            .putBoolean(KEY_BLOCK_REQUESTS, false)
            .putBoolean(KEY_BLOCK_WHISPER, false)
            .putBoolean(KEY_BLOCK_FEED_NOTIFICATIONS, SafeKidDefaults.blockFeedNotifications)
            .putBoolean(KEY_BLOCK_VIDEO_CALLS, SafeKidDefaults.blockVideoCalls)
            .putBoolean(KEY_BLOCK_AUDIO_CALLS, SafeKidDefaults.blockAudioCalls)
            .putBoolean(KEY_BLOCK_MEDIA, SafeKidDefaults.blockMedia)
            .putBoolean(KEY_BLOCK_MEDIA_VIDEO, SafeKidDefaults.blockMediaVideo)
            .putBoolean(KEY_BLOCK_MEDIA_PHOTO, SafeKidDefaults.blockMediaPhoto)
            .putBoolean(KEY_BLOCK_MEDIA_VOICE, SafeKidDefaults.blockMediaVoice)
            .putBoolean(KEY_BLOCK_MEDIA_FILES, SafeKidDefaults.blockMediaFiles)
            .putBoolean(KEY_BLOCK_FEED_PUBLISH, SafeKidDefaults.blockFeedPublish)
            .putBoolean(KEY_BLOCK_COMMENTS, SafeKidDefaults.blockComments)
            .putBoolean(KEY_BLOCK_REPOSTS, SafeKidDefaults.blockReposts)
            .putBoolean(KEY_HIDE_PUBLIC_PROFILE, SafeKidDefaults.hidePublicProfile)
            .putBoolean(KEY_HIDE_PUBLIC_PROFILE_CONTACTS, SafeKidDefaults.hidePublicProfileContacts)
            .putBoolean(KEY_QUIET_MODE, SafeKidDefaults.quietMode)
            .putInt(KEY_QUIET_START_MINUTES, SafeKidDefaults.quietStartMinutes)
            .putInt(KEY_QUIET_END_MINUTES, SafeKidDefaults.quietEndMinutes)
            .putInt(KEY_FEED_LIMIT_MINUTES, SafeKidDefaults.feedLimitMinutes)
            .putFloat("melrarix.safekid.feedUsedSeconds", 0f)
            .putString("melrarix.safekid.feedUsageDay", "")
            .apply()
        // Reloads from preferences instead of building the DTO by hand. This already returns the
        // new values because the editor's apply has updated the in-memory map before returning.
        settings = snapshot()
    }

    /**
     * Any error thrown by the fetch is dropped and local state stays as it was. A response whose
     * settings are null also changes nothing, and it does not switch cloud sync off.
     */
    suspend fun syncFromCloudIfAvailable(api: MelrarixApiService) {
        runCatching { api.fetchSafeKidSettings() }
            .onSuccess { response ->
                val cloudSettings = response.settings
                if (cloudSettings != null) {
                    // Settings are stored before the flag is set, so an observer that sees
                    // cloudSyncEnabled become true already finds the server's values in settings.
                    apply(cloudSettings)
                    updateCloudSyncEnabled(true)
                }
            }
    }

    suspend fun pushToCloud(api: MelrarixApiService) {
        // Sends the current in-memory settings. A failed request throws to the caller.
        api.updateSafeKidSettings(SafeKidSettingsWriteDto(settings))
    }

    /**
     * Sends a write with a null settings payload. Unlike pushToCloud, a failure is swallowed here,
     * and neither the local settings nor the cloud-sync flag change.
     */
    suspend fun clearCloud(api: MelrarixApiService) {
        runCatching { api.updateSafeKidSettings(SafeKidSettingsWriteDto(null)) }
    }

    /**
     * Returns the lowercase hex SHA-256 of the PIN after a fixed prefix is prepended and the text
     * is UTF-8 encoded. The 32 digest bytes become 64 characters, each byte padded to two digits:
     * byte 10 gives "0a" and byte -1 gives "ff". Changing the prefix, charset or format produces
     * different strings for the same PIN than those already saved.
     */
    fun hashPin(pin: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest("melrarix:safekid:$pin".toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Builds the DTO from preferences, using the matching SafeKidDefaults value for each absent
     * key. orEmpty turns getString's nullable result into a non-null string.
     */
    private fun snapshot(): SafeKidSettingsDto = SafeKidSettingsDto(
        enabled = loadBoolean(KEY_ENABLED, SafeKidDefaults.enabled),
        pinHash = prefs.getString(KEY_PIN_HASH, SafeKidDefaults.pinHash).orEmpty(),
        ironCirclePlus = loadBoolean(KEY_IRON_CIRCLE_PLUS, SafeKidDefaults.ironCirclePlus),
        blockNewChats = loadBoolean(KEY_BLOCK_NEW_CHATS, SafeKidDefaults.blockNewChats),
        whitelistOnly = loadBoolean(KEY_WHITELIST_ONLY, SafeKidDefaults.whitelistOnly),
        blockRequests = loadBoolean(KEY_BLOCK_REQUESTS, SafeKidDefaults.blockRequests),
        blockWhisper = loadBoolean(KEY_BLOCK_WHISPER, SafeKidDefaults.blockWhisper),
        blockFeedNotifications = loadBoolean(KEY_BLOCK_FEED_NOTIFICATIONS, SafeKidDefaults.blockFeedNotifications),
        blockVideoCalls = loadBoolean(KEY_BLOCK_VIDEO_CALLS, SafeKidDefaults.blockVideoCalls),
        blockAudioCalls = loadBoolean(KEY_BLOCK_AUDIO_CALLS, SafeKidDefaults.blockAudioCalls),
        blockMedia = loadBoolean(KEY_BLOCK_MEDIA, SafeKidDefaults.blockMedia),
        blockMediaVideo = loadBoolean(KEY_BLOCK_MEDIA_VIDEO, SafeKidDefaults.blockMediaVideo),
        blockMediaPhoto = loadBoolean(KEY_BLOCK_MEDIA_PHOTO, SafeKidDefaults.blockMediaPhoto),
        blockMediaVoice = loadBoolean(KEY_BLOCK_MEDIA_VOICE, SafeKidDefaults.blockMediaVoice),
        blockMediaFiles = loadBoolean(KEY_BLOCK_MEDIA_FILES, SafeKidDefaults.blockMediaFiles),
        blockFeedPublish = loadBoolean(KEY_BLOCK_FEED_PUBLISH, SafeKidDefaults.blockFeedPublish),
        blockComments = loadBoolean(KEY_BLOCK_COMMENTS, SafeKidDefaults.blockComments),
        blockReposts = loadBoolean(KEY_BLOCK_REPOSTS, SafeKidDefaults.blockReposts),
        hidePublicProfile = loadBoolean(KEY_HIDE_PUBLIC_PROFILE, SafeKidDefaults.hidePublicProfile),
        hidePublicProfileContacts = loadBoolean(KEY_HIDE_PUBLIC_PROFILE_CONTACTS, SafeKidDefaults.hidePublicProfileContacts),
        quietMode = loadBoolean(KEY_QUIET_MODE, SafeKidDefaults.quietMode),
        quietStartMinutes = prefs.getInt(KEY_QUIET_START_MINUTES, SafeKidDefaults.quietStartMinutes),
        quietEndMinutes = prefs.getInt(KEY_QUIET_END_MINUTES, SafeKidDefaults.quietEndMinutes),
        feedLimitMinutes = prefs.getInt(KEY_FEED_LIMIT_MINUTES, SafeKidDefaults.feedLimitMinutes)
    )

    private fun loadBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)

    /**
     * First-run values, used when a key has never been written. disableAndWipeLocal writes most of
     * these, but for four switches it writes false instead of their true default.
     */
    private object SafeKidDefaults {
        const val enabled = false
        const val pinHash = ""
        const val ironCirclePlus = true
        const val blockNewChats = true
        const val whitelistOnly = false
        const val blockRequests = true
        const val blockWhisper = true
        const val blockFeedNotifications = false
        const val blockVideoCalls = false
        const val blockAudioCalls = false
        const val blockMedia = false
        const val blockMediaVideo = false
        const val blockMediaPhoto = false
        const val blockMediaVoice = false
        const val blockMediaFiles = false
        const val blockFeedPublish = false
        const val blockComments = false
        const val blockReposts = false
        const val hidePublicProfile = false
        const val hidePublicProfileContacts = false
        const val quietMode = false
        // 1320 minutes (22 × 60). With the end at 480 (8 × 60), the default start is later than
        // the end.
        const val quietStartMinutes = 22 * 60
        const val quietEndMinutes = 8 * 60
        const val feedLimitMinutes = 0
    }

    /**
     * Every key shares one prefix inside PREFS_NAME. Renaming a key leaves the old value behind,
     * and the store then reads the default instead.
     */
    companion object {
        private const val PREFS_NAME = "melrarix_android_safekid"
        private const val KEY_CLOUD_SYNC_ENABLED = "melrarix.safekid.cloudSyncEnabled"
        private const val KEY_ENABLED = "melrarix.safekid.enabled"
        private const val KEY_PIN_HASH = "melrarix.safekid.pinHash"
        private const val KEY_IRON_CIRCLE_PLUS = "melrarix.safekid.ironCirclePlus"
        private const val KEY_WHITELIST_ONLY = "melrarix.safekid.whitelistOnly"
        private const val KEY_BLOCK_NEW_CHATS = "melrarix.safekid.blockNewChats"
        private const val KEY_BLOCK_REQUESTS = "melrarix.safekid.blockRequests"
        private const val KEY_BLOCK_WHISPER = "melrarix.safekid.blockWhisper"
        private const val KEY_BLOCK_FEED_NOTIFICATIONS = "melrarix.safekid.blockFeedNotifications"
        private const val KEY_BLOCK_VIDEO_CALLS = "melrarix.safekid.blockVideoCalls"
        private const val KEY_BLOCK_AUDIO_CALLS = "melrarix.safekid.blockAudioCalls"
        private const val KEY_BLOCK_MEDIA = "melrarix.safekid.blockMedia"
        private const val KEY_BLOCK_MEDIA_VIDEO = "melrarix.safekid.blockMediaVideo"
        private const val KEY_BLOCK_MEDIA_PHOTO = "melrarix.safekid.blockMediaPhoto"
        private const val KEY_BLOCK_MEDIA_VOICE = "melrarix.safekid.blockMediaVoice"
        private const val KEY_BLOCK_MEDIA_FILES = "melrarix.safekid.blockMediaFiles"
        private const val KEY_BLOCK_FEED_PUBLISH = "melrarix.safekid.blockFeedPublish"
        private const val KEY_BLOCK_COMMENTS = "melrarix.safekid.blockComments"
        private const val KEY_BLOCK_REPOSTS = "melrarix.safekid.blockReposts"
        private const val KEY_HIDE_PUBLIC_PROFILE = "melrarix.safekid.hidePublicProfile"
        private const val KEY_HIDE_PUBLIC_PROFILE_CONTACTS = "melrarix.safekid.hidePublicProfileContacts"
        private const val KEY_QUIET_MODE = "melrarix.safekid.quietMode"
        private const val KEY_QUIET_START_MINUTES = "melrarix.safekid.quietStartMinutes"
        private const val KEY_QUIET_END_MINUTES = "melrarix.safekid.quietEndMinutes"
        private const val KEY_FEED_LIMIT_MINUTES = "melrarix.safekid.feedLimitMinutes"
    }
}
