/*
 * Keeps the app's user settings in one private SharedPreferences file and mirrors each of them as
 * Compose state, so UI code that reads a property recomposes when it changes. Every property is
 * read once during construction from its key with a built-in default: enums are parsed by constant
 * name with a fallback, and some integers are clamped to a range. Changes go only through the
 * update methods, which set the in-memory state first and then queue an asynchronous write with
 * apply(); most boolean and integer settings share the setBoolean and setInt helpers. The reset
 * methods replay the default values through those same update methods, and the chat debug log flag
 * is also pushed into ChatDebugSettings at construction and on every change.
 */
package com.melrarix.app.core.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.Gson
import com.melrarix.app.core.model.ProfileStyleDto
import kotlin.ranges.coerceIn

/**
 * Holds no Context itself: the preferences object comes from the application context, so the same
 * file is opened whichever Context the caller passes in.
 */
class AppSettingsStore(context: Context) {
    /**
     * Every key below lives in this one file, so changing PREFS_NAME would make every setting read
     * back as its default.
     */
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Kotlin runs these initializers in declaration order, so prefs must stay declared above them;
     * the load calls read it during construction. The private setters leave the update methods as
     * the only way to change a value, which keeps state and storage in step.
     */
    var themeMode by mutableStateOf(loadThemeMode())
        private set
    var accentChoice by mutableStateOf(loadAccentChoice())
        private set
    var textSizeChoice by mutableStateOf(loadTextSizeChoice())
        private set
    /**
     * Boolean defaults here must match the values the reset methods write, or a reset would differ
     * from a fresh install.
     */
    var boldTextEnabled by mutableStateOf(loadBoolean(KEY_BOLD_TEXT_ENABLED, false))
        private set
    var reduceMotionEnabled by mutableStateOf(loadBoolean(KEY_REDUCE_MOTION_ENABLED, false))
        private set
    var increasedContrastEnabled by mutableStateOf(loadBoolean(KEY_INCREASED_CONTRAST_ENABLED, false))
        private set
    var reduceTransparencyEnabled by mutableStateOf(loadBoolean(KEY_REDUCE_TRANSPARENCY_ENABLED, false))
        private set
    /**
     * Cellular and Wi-Fi use different defaults; resetStorageAndData writes the same two values
     * back.
     */
    var mediaAutoDownloadCellular by mutableStateOf(loadMediaAutoDownload(KEY_MEDIA_AUTO_DOWNLOAD_CELLULAR, AppMediaAutoDownloadOption.PHOTOS_VIDEOS))
        private set
    var mediaAutoDownloadWifi by mutableStateOf(loadMediaAutoDownload(KEY_MEDIA_AUTO_DOWNLOAD_WIFI, AppMediaAutoDownloadOption.PHOTOS_VIDEOS_FILES))
        private set
    var gallerySavePersonal by mutableStateOf(loadGallerySave(KEY_GALLERY_SAVE_PERSONAL, AppGallerySaveOption.NONE))
        private set
    var gallerySaveGroups by mutableStateOf(loadGallerySave(KEY_GALLERY_SAVE_GROUPS, AppGallerySaveOption.NONE))
        private set
    var gallerySaveChannels by mutableStateOf(loadGallerySave(KEY_GALLERY_SAVE_CHANNELS, AppGallerySaveOption.NONE))
        private set
    var autoplayAllMedia by mutableStateOf(loadBoolean(KEY_AUTOPLAY_ALL_MEDIA, false))
        private set
    var autoplayViewedMedia by mutableStateOf(loadBoolean(KEY_AUTOPLAY_VIEWED_MEDIA, true))
        private set
    var autoplayOnTapVideo by mutableStateOf(loadBoolean(KEY_AUTOPLAY_ON_TAP_VIDEO, true))
        private set
    var autoplayInLowPower by mutableStateOf(loadBoolean(KEY_AUTOPLAY_IN_LOW_POWER, false))
        private set
    /**
     * Clamping on load as well as on update means a stored value outside 1..10 is still read as
     * valid: a stored 0 becomes 1 and a stored 15 becomes 10.
     */
    var maxConcurrentDownloadsWifi by mutableStateOf(loadInt(KEY_MAX_CONCURRENT_DOWNLOADS_WIFI, 6).coerceIn(1, 10))
        private set
    var maxConcurrentDownloadsCellular by mutableStateOf(loadInt(KEY_MAX_CONCURRENT_DOWNLOADS_CELLULAR, 3).coerceIn(1, 10))
        private set
    var autoDownloadInRoaming by mutableStateOf(loadBoolean(KEY_AUTO_DOWNLOAD_IN_ROAMING, false))
        private set
    /**
     * Same clamping for the cache limit: a stored 0 reads as 1 and a stored 80 reads as 52.
     */
    var maxCacheSizeGb by mutableStateOf(loadInt(KEY_MAX_CACHE_SIZE_GB, 10).coerceIn(1, 52))
        private set
    var feedTermsAccepted by mutableStateOf(loadBoolean(KEY_FEED_TERMS_ACCEPTED, false))
        private set
    var feedPersonalizationDisabled by mutableStateOf(loadBoolean(KEY_FEED_PERSONALIZATION_DISABLED, false))
        private set
    var feedAdsPersonalizationDisabled by mutableStateOf(loadBoolean(KEY_FEED_ADS_PERSONALIZATION_DISABLED, false))
        private set
    /**
     * Kept as an unparsed string with an empty default; this store neither checks nor interprets
     * its contents.
     */
    var targetFeedDefaultTargetingRaw by mutableStateOf(loadString(KEY_TARGET_FEED_DEFAULT_TARGETING_RAW, ""))
        private set
    /**
     * Plain string rather than an enum, so any value passed to updatePublishDefaultAudience is
     * kept and read back unchanged.
     */
    var publishDefaultAudience by mutableStateOf(loadString(KEY_PUBLISH_DEFAULT_AUDIENCE, "everyone"))
        private set
    var publishShowInProfile by mutableStateOf(loadBoolean(KEY_PUBLISH_SHOW_IN_PROFILE, true))
        private set
    var publishAllowReposts by mutableStateOf(loadBoolean(KEY_PUBLISH_ALLOW_REPOSTS, true))
        private set
    var publishAllowLikes by mutableStateOf(loadBoolean(KEY_PUBLISH_ALLOW_LIKES, true))
        private set
    var publishAllowComments by mutableStateOf(loadBoolean(KEY_PUBLISH_ALLOW_COMMENTS, true))
        private set
    var heartsFeedConfirmDonation by mutableStateOf(loadBoolean(KEY_HEARTS_FEED_CONFIRM_DONATION, false))
        private set
    var heartsFeedDefaultDonationAmount by mutableStateOf(loadInt(KEY_HEARTS_FEED_DEFAULT_DONATION_AMOUNT, 1))
        private set
    /**
     * Stored as JSON under one key; see loadProfileStyle for how missing or malformed JSON is
     * handled.
     */
    var profileStyle by mutableStateOf(loadProfileStyle())
        private set
    var notifyProfileLikes by mutableStateOf(loadBoolean(KEY_NOTIFY_PROFILE_LIKES, true))
        private set
    var notifyProfileComments by mutableStateOf(loadBoolean(KEY_NOTIFY_PROFILE_COMMENTS, true))
        private set
    var notifyProfileReplies by mutableStateOf(loadBoolean(KEY_NOTIFY_PROFILE_REPLIES, true))
        private set
    var notifyProfileReposts by mutableStateOf(loadBoolean(KEY_NOTIFY_PROFILE_REPOSTS, true))
        private set
    var notifyProfileSubscriptions by mutableStateOf(loadBoolean(KEY_NOTIFY_PROFILE_SUBSCRIPTIONS, true))
        private set
    var notifyWhisperMessages by mutableStateOf(loadBoolean(KEY_NOTIFY_WHISPER_MESSAGES, true))
        private set
    var notifyWhisperRequests by mutableStateOf(loadBoolean(KEY_NOTIFY_WHISPER_REQUESTS, true))
        private set
    var notifyWhisperConnectionErrors by mutableStateOf(loadBoolean(KEY_NOTIFY_WHISPER_CONNECTION_ERRORS, true))
        private set
    var chatDebugLogsEnabled by mutableStateOf(loadBoolean(KEY_CHAT_DEBUG_LOGS_ENABLED, false))
        private set
    var notifyGroupNotifications by mutableStateOf(loadBoolean(KEY_NOTIFY_GROUP_NOTIFICATIONS, true))
        private set
    var notifyGroupMentions by mutableStateOf(loadBoolean(KEY_NOTIFY_GROUP_MENTIONS, true))
        private set
    var notifyGroupNewMembers by mutableStateOf(loadBoolean(KEY_NOTIFY_GROUP_NEW_MEMBERS, true))
        private set
    var notifySystemUpdates by mutableStateOf(loadBoolean(KEY_NOTIFY_SYSTEM_UPDATES, true))
        private set
    var notifySystemMoments by mutableStateOf(loadBoolean(KEY_NOTIFY_SYSTEM_MOMENTS, true))
        private set
    var notifySystemTechnicalAlerts by mutableStateOf(loadBoolean(KEY_NOTIFY_SYSTEM_TECHNICAL_ALERTS, true))
        private set

    /**
     * The init block runs after every property initializer above, so chatDebugLogsEnabled already
     * holds the persisted value when it is handed over.
     */
    init {
        // Without this call, ChatDebugSettings would not reflect the stored flag until
        // updateChatDebugLogsEnabled was next called.
        ChatDebugSettings.setChatLogsEnabled(chatDebugLogsEnabled)
    }

    /**
     * Enums are stored by constant name, so renaming a constant makes the saved value fall back to
     * the default on the next load.
     */
    fun updateThemeMode(value: AppThemeMode) {
        themeMode = value
        prefs.edit().putString(KEY_THEME_MODE, value.name).apply()
    }

    fun updateAccentChoice(value: AppAccentChoice) {
        accentChoice = value
        prefs.edit().putString(KEY_ACCENT_CHOICE, value.name).apply()
    }

    fun updateTextSizeChoice(value: AppTextSizeChoice) {
        textSizeChoice = value
        prefs.edit().putString(KEY_TEXT_SIZE_CHOICE, value.name).apply()
    }

    /**
     * The lambda runs inside setBoolean before the preference is written, so observers see the new
     * value before the asynchronous write is queued.
     */
    fun updateBoldTextEnabled(value: Boolean) = setBoolean(KEY_BOLD_TEXT_ENABLED, value) {
        boldTextEnabled = value
    }

    fun updateReduceMotionEnabled(value: Boolean) = setBoolean(KEY_REDUCE_MOTION_ENABLED, value) {
        reduceMotionEnabled = value
    }

    fun updateIncreasedContrastEnabled(value: Boolean) = setBoolean(KEY_INCREASED_CONTRAST_ENABLED, value) {
        increasedContrastEnabled = value
    }

    fun updateReduceTransparencyEnabled(value: Boolean) = setBoolean(KEY_REDUCE_TRANSPARENCY_ENABLED, value) {
        reduceTransparencyEnabled = value
    }

    /**
     * Each call starts its own editor and apply(), so this queues seven separate writes rather
     * than one batch. The values match the load defaults.
     */
    fun resetAppearance() {
        updateThemeMode(AppThemeMode.SYSTEM)
        updateAccentChoice(AppAccentChoice.BLUE)
        updateTextSizeChoice(AppTextSizeChoice.SYSTEM)
        updateBoldTextEnabled(false)
        updateReduceMotionEnabled(false)
        updateIncreasedContrastEnabled(false)
        updateReduceTransparencyEnabled(false)
    }

    /**
     * The state changes before the write is queued; the option is stored by name and parsed again
     * in loadMediaAutoDownload.
     */
    fun updateMediaAutoDownloadCellular(value: AppMediaAutoDownloadOption) {
        mediaAutoDownloadCellular = value
        prefs.edit().putString(KEY_MEDIA_AUTO_DOWNLOAD_CELLULAR, value.name).apply()
    }

    fun updateMediaAutoDownloadWifi(value: AppMediaAutoDownloadOption) {
        mediaAutoDownloadWifi = value
        prefs.edit().putString(KEY_MEDIA_AUTO_DOWNLOAD_WIFI, value.name).apply()
    }

    fun updateGallerySavePersonal(value: AppGallerySaveOption) {
        gallerySavePersonal = value
        prefs.edit().putString(KEY_GALLERY_SAVE_PERSONAL, value.name).apply()
    }

    fun updateGallerySaveGroups(value: AppGallerySaveOption) {
        gallerySaveGroups = value
        prefs.edit().putString(KEY_GALLERY_SAVE_GROUPS, value.name).apply()
    }

    fun updateGallerySaveChannels(value: AppGallerySaveOption) {
        gallerySaveChannels = value
        prefs.edit().putString(KEY_GALLERY_SAVE_CHANNELS, value.name).apply()
    }

    fun updateAutoplayAllMedia(value: Boolean) = setBoolean(KEY_AUTOPLAY_ALL_MEDIA, value) {
        autoplayAllMedia = value
    }

    fun updateAutoplayViewedMedia(value: Boolean) = setBoolean(KEY_AUTOPLAY_VIEWED_MEDIA, value) {
        autoplayViewedMedia = value
    }

    fun updateAutoplayOnTapVideo(value: Boolean) = setBoolean(KEY_AUTOPLAY_ON_TAP_VIDEO, value) {
        autoplayOnTapVideo = value
    }

    fun updateAutoplayInLowPower(value: Boolean) = setBoolean(KEY_AUTOPLAY_IN_LOW_POWER, value) {
        autoplayInLowPower = value
    }

    /**
     * The value is clamped twice, once for storage and once for state. Both give the same result,
     * so memory and disk agree: 0 becomes 1 and 25 becomes 10.
     */
    fun updateMaxConcurrentDownloadsWifi(value: Int) = setInt(KEY_MAX_CONCURRENT_DOWNLOADS_WIFI, value.coerceIn(1, 10)) {
        maxConcurrentDownloadsWifi = value.coerceIn(1, 10)
    }

    /**
     * Same double clamp as the Wi-Fi limit, so a requested 12 is stored and shown as 10.
     */
    fun updateMaxConcurrentDownloadsCellular(value: Int) = setInt(KEY_MAX_CONCURRENT_DOWNLOADS_CELLULAR, value.coerceIn(1, 10)) {
        maxConcurrentDownloadsCellular = value.coerceIn(1, 10)
    }

    fun updateAutoDownloadInRoaming(value: Boolean) = setBoolean(KEY_AUTO_DOWNLOAD_IN_ROAMING, value) {
        autoDownloadInRoaming = value
    }

    /**
     * Clamped to 1..52 in both places, so a request for 100 stores and exposes 52.
     */
    fun updateMaxCacheSizeGb(value: Int) = setInt(KEY_MAX_CACHE_SIZE_GB, value.coerceIn(1, 52)) {
        maxCacheSizeGb = value.coerceIn(1, 52)
    }

    /**
     * Restores the same defaults the property initializers use. Each of the thirteen update calls
     * commits separately, and the concurrency and cache values still pass through their clamps.
     */
    fun resetStorageAndData() {
        updateMediaAutoDownloadCellular(AppMediaAutoDownloadOption.PHOTOS_VIDEOS)
        updateMediaAutoDownloadWifi(AppMediaAutoDownloadOption.PHOTOS_VIDEOS_FILES)
        updateGallerySavePersonal(AppGallerySaveOption.NONE)
        updateGallerySaveGroups(AppGallerySaveOption.NONE)
        updateGallerySaveChannels(AppGallerySaveOption.NONE)
        updateAutoplayAllMedia(false)
        updateAutoplayViewedMedia(true)
        updateAutoplayOnTapVideo(true)
        updateAutoplayInLowPower(false)
        updateMaxConcurrentDownloadsWifi(6)
        updateMaxConcurrentDownloadsCellular(3)
        updateAutoDownloadInRoaming(false)
        updateMaxCacheSizeGb(10)
    }

    /**
     * Unlike the single-setting updaters, this puts all three flags into one editor and one
     * apply(), so they are written together rather than in three separate steps.
     */
    fun updateFeedConsent(
        termsAccepted: Boolean,
        feedPersonalizationDisabledValue: Boolean,
        adsPersonalizationDisabledValue: Boolean,
    ) {
        // In-memory state is updated before persisting, following the same order as setBoolean.
        feedTermsAccepted = termsAccepted
        feedPersonalizationDisabled = feedPersonalizationDisabledValue
        feedAdsPersonalizationDisabled = adsPersonalizationDisabledValue
        prefs.edit()
            .putBoolean(KEY_FEED_TERMS_ACCEPTED, termsAccepted)
            .putBoolean(KEY_FEED_PERSONALIZATION_DISABLED, feedPersonalizationDisabledValue)
            .putBoolean(KEY_FEED_ADS_PERSONALIZATION_DISABLED, adsPersonalizationDisabledValue)
            .apply()
    }

    /**
     * Any string is accepted, including an empty one, and it is stored verbatim.
     */
    fun updateTargetFeedDefaultTargetingRaw(value: String) {
        targetFeedDefaultTargetingRaw = value
        prefs.edit().putString(KEY_TARGET_FEED_DEFAULT_TARGETING_RAW, value).apply()
    }

    fun updatePublishDefaultAudience(value: String) {
        publishDefaultAudience = value
        prefs.edit().putString(KEY_PUBLISH_DEFAULT_AUDIENCE, value).apply()
    }

    fun updatePublishShowInProfile(value: Boolean) = setBoolean(KEY_PUBLISH_SHOW_IN_PROFILE, value) {
        publishShowInProfile = value
    }

    fun updatePublishAllowReposts(value: Boolean) = setBoolean(KEY_PUBLISH_ALLOW_REPOSTS, value) {
        publishAllowReposts = value
    }

    fun updatePublishAllowLikes(value: Boolean) = setBoolean(KEY_PUBLISH_ALLOW_LIKES, value) {
        publishAllowLikes = value
    }

    fun updatePublishAllowComments(value: Boolean) = setBoolean(KEY_PUBLISH_ALLOW_COMMENTS, value) {
        publishAllowComments = value
    }

    fun updateHeartsFeedConfirmDonation(value: Boolean) = setBoolean(KEY_HEARTS_FEED_CONFIRM_DONATION, value) {
        heartsFeedConfirmDonation = value
    }

    /**
     * The amount is clamped to 1..10,000 for both storage and state: 0 becomes 1 and 50,000
     * becomes 10,000. The load path reads the stored integer with a default of 1.
     */
    fun updateHeartsFeedDefaultDonationAmount(value: Int) = setInt(
        KEY_HEARTS_FEED_DEFAULT_DONATION_AMOUNT,
        value.coerceIn(1, 10_000),
    ) {
        heartsFeedDefaultDonationAmount = value.coerceIn(1, 10_000)
    }

    /**
     * A new Gson instance serializes the whole state object on each call; loadProfileStyle
     * deserializes from the same key.
     */
    fun updateProfileStyle(value: AppProfileStyleState) {
        profileStyle = value
        prefs.edit().putString(KEY_PROFILE_STYLE_STATE, Gson().toJson(value)).apply()
    }

    /**
     * The transform receives the current profileStyle and its result goes through the overload
     * above. For example, a lambda that returns it.copy(...) with one field changed persists the
     * full updated object.
     */
    fun updateProfileStyle(transform: (AppProfileStyleState) -> AppProfileStyleState) {
        updateProfileStyle(transform(profileStyle))
    }

    /** Applies the remote style only while the local one is still the default. */
    fun hydrateProfileStyleFromRemote(style: ProfileStyleDto?) {
        // Both checks compare against a freshly constructed AppProfileStyleState() using ==, so
        // any local change, even one that was later reverted by hand to non-default values, blocks
        // hydration.
        if (style == null || profileStyle != AppProfileStyleState()) return
        val remoteState = AppProfileStyleState.fromDto(style)
        // If the remote style converts to the default state, nothing is written, so the stored key
        // stays empty rather than holding default JSON.
        if (remoteState != AppProfileStyleState()) {
            updateProfileStyle(remoteState)
        }
    }

    fun updateNotifyProfileLikes(value: Boolean) = setBoolean(KEY_NOTIFY_PROFILE_LIKES, value) {
        notifyProfileLikes = value
    }

    fun updateNotifyProfileComments(value: Boolean) = setBoolean(KEY_NOTIFY_PROFILE_COMMENTS, value) {
        notifyProfileComments = value
    }

    fun updateNotifyProfileReplies(value: Boolean) = setBoolean(KEY_NOTIFY_PROFILE_REPLIES, value) {
        notifyProfileReplies = value
    }

    fun updateNotifyProfileReposts(value: Boolean) = setBoolean(KEY_NOTIFY_PROFILE_REPOSTS, value) {
        notifyProfileReposts = value
    }

    fun updateNotifyProfileSubscriptions(value: Boolean) = setBoolean(KEY_NOTIFY_PROFILE_SUBSCRIPTIONS, value) {
        notifyProfileSubscriptions = value
    }

    fun updateNotifyWhisperMessages(value: Boolean) = setBoolean(KEY_NOTIFY_WHISPER_MESSAGES, value) {
        notifyWhisperMessages = value
    }

    fun updateNotifyWhisperRequests(value: Boolean) = setBoolean(KEY_NOTIFY_WHISPER_REQUESTS, value) {
        notifyWhisperRequests = value
    }

    fun updateNotifyWhisperConnectionErrors(value: Boolean) = setBoolean(KEY_NOTIFY_WHISPER_CONNECTION_ERRORS, value) {
        notifyWhisperConnectionErrors = value
    }

    /**
     * Order inside setBoolean: the state changes, then ChatDebugSettings is told, and only then is
     * the write queued.
     */
    fun updateChatDebugLogsEnabled(value: Boolean) = setBoolean(KEY_CHAT_DEBUG_LOGS_ENABLED, value) {
        chatDebugLogsEnabled = value
        ChatDebugSettings.setChatLogsEnabled(value)
    }

    fun updateNotifyGroupNotifications(value: Boolean) = setBoolean(KEY_NOTIFY_GROUP_NOTIFICATIONS, value) {
        notifyGroupNotifications = value
    }

    fun updateNotifyGroupMentions(value: Boolean) = setBoolean(KEY_NOTIFY_GROUP_MENTIONS, value) {
        notifyGroupMentions = value
    }

    fun updateNotifyGroupNewMembers(value: Boolean) = setBoolean(KEY_NOTIFY_GROUP_NEW_MEMBERS, value) {
        notifyGroupNewMembers = value
    }

    fun updateNotifySystemUpdates(value: Boolean) = setBoolean(KEY_NOTIFY_SYSTEM_UPDATES, value) {
        notifySystemUpdates = value
    }

    fun updateNotifySystemMoments(value: Boolean) = setBoolean(KEY_NOTIFY_SYSTEM_MOMENTS, value) {
        notifySystemMoments = value
    }

    fun updateNotifySystemTechnicalAlerts(value: Boolean) = setBoolean(KEY_NOTIFY_SYSTEM_TECHNICAL_ALERTS, value) {
        notifySystemTechnicalAlerts = value
    }

    /**
     * getString returns the stored name or the default name. If the name matches no constant,
     * valueOf throws, runCatching turns that into null, and the elvis returns SYSTEM. The same
     * fallback covers a null from getString.
     */
    private fun loadThemeMode(): AppThemeMode {
        return prefs.getString(KEY_THEME_MODE, AppThemeMode.SYSTEM.name)
            ?.let { runCatching { AppThemeMode.valueOf(it) }.getOrNull() }
            ?: AppThemeMode.SYSTEM
    }

    /**
     * Same parse-with-fallback pattern as loadThemeMode, falling back to BLUE.
     */
    private fun loadAccentChoice(): AppAccentChoice {
        return prefs.getString(KEY_ACCENT_CHOICE, AppAccentChoice.BLUE.name)
            ?.let { runCatching { AppAccentChoice.valueOf(it) }.getOrNull() }
            ?: AppAccentChoice.BLUE
    }

    /**
     * Same pattern again, falling back to SYSTEM.
     */
    private fun loadTextSizeChoice(): AppTextSizeChoice {
        return prefs.getString(KEY_TEXT_SIZE_CHOICE, AppTextSizeChoice.SYSTEM.name)
            ?.let { runCatching { AppTextSizeChoice.valueOf(it) }.getOrNull() }
            ?: AppTextSizeChoice.SYSTEM
    }

    /**
     * Shared by the cellular and Wi-Fi properties; the caller's default is used both as the
     * getString default and as the fallback for an unknown name.
     */
    private fun loadMediaAutoDownload(key: String, defaultValue: AppMediaAutoDownloadOption): AppMediaAutoDownloadOption {
        return prefs.getString(key, defaultValue.name)
            ?.let { runCatching { AppMediaAutoDownloadOption.valueOf(it) }.getOrNull() }
            ?: defaultValue
    }

    /**
     * Same parse-with-fallback logic as loadMediaAutoDownload, used for all three gallery-save
     * properties.
     */
    private fun loadGallerySave(key: String, defaultValue: AppGallerySaveOption): AppGallerySaveOption {
        return prefs.getString(key, defaultValue.name)
            ?.let { runCatching { AppGallerySaveOption.valueOf(it) }.getOrNull() }
            ?: defaultValue
    }

    /**
     * SharedPreferences.getBoolean throws ClassCastException if the key holds a different type. It
     * is not caught here, so such an exception would surface from the constructor.
     */
    private fun loadBoolean(key: String, defaultValue: Boolean): Boolean {
        return prefs.getBoolean(key, defaultValue)
    }

    /**
     * The elvis is needed because getString's result is nullable in Kotlin even when a non-null
     * default is passed.
     */
    private fun loadString(key: String, defaultValue: String): String {
        return prefs.getString(key, defaultValue) ?: defaultValue
    }

    /**
     * Returns the raw stored integer; any clamping is done by the caller.
     */
    private fun loadInt(key: String, defaultValue: Int): Int {
        return prefs.getInt(key, defaultValue)
    }

    /**
     * An absent key becomes an empty string through orEmpty and returns the default early. JSON
     * that Gson cannot parse is caught by runCatching, and a null result from fromJson also falls
     * through to the default.
     */
    private fun loadProfileStyle(): AppProfileStyleState {
        val raw = prefs.getString(KEY_PROFILE_STYLE_STATE, null).orEmpty()
        if (raw.isBlank()) return AppProfileStyleState()
        return runCatching { Gson().fromJson(raw, AppProfileStyleState::class.java) }.getOrNull()
            ?: AppProfileStyleState()
    }

    /**
     * State is applied before persisting so Compose observers update at once. apply() updates the
     * in-memory preferences right away and writes to disk in the background, without reporting
     * failure.
     */
    private fun setBoolean(key: String, value: Boolean, applyState: () -> Unit) {
        applyState()
        prefs.edit().putBoolean(key, value).apply()
    }

    private fun setString(key: String, value: String, applyState: () -> Unit) {
        applyState()
        prefs.edit().putString(key, value).apply()
    }

    /**
     * The caller passes a value that is already clamped; the applyState lambda clamps it
     * separately for the state.
     */
    private fun setInt(key: String, value: Int, applyState: () -> Unit) {
        applyState()
        prefs.edit().putInt(key, value).apply()
    }

    /**
     * These strings are the on-disk keys. Changing one makes its setting read back as the default,
     * because the old entry is no longer looked up.
     */
    companion object {
        private const val PREFS_NAME = "melrarix_android_settings"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_ACCENT_CHOICE = "appearance_accent_choice"
        private const val KEY_TEXT_SIZE_CHOICE = "appearance_text_size_choice"
        private const val KEY_BOLD_TEXT_ENABLED = "appearance_bold_text_enabled"
        private const val KEY_REDUCE_MOTION_ENABLED = "appearance_reduce_motion_enabled"
        private const val KEY_INCREASED_CONTRAST_ENABLED = "appearance_increased_contrast_enabled"
        private const val KEY_REDUCE_TRANSPARENCY_ENABLED = "appearance_reduce_transparency_enabled"
        private const val KEY_MEDIA_AUTO_DOWNLOAD_CELLULAR = "media_auto_download_cellular"
        private const val KEY_MEDIA_AUTO_DOWNLOAD_WIFI = "media_auto_download_wifi"
        private const val KEY_GALLERY_SAVE_PERSONAL = "gallery_save_personal"
        private const val KEY_GALLERY_SAVE_GROUPS = "gallery_save_groups"
        private const val KEY_GALLERY_SAVE_CHANNELS = "gallery_save_channels"
        private const val KEY_AUTOPLAY_ALL_MEDIA = "autoplay_all_media"
        private const val KEY_AUTOPLAY_VIEWED_MEDIA = "autoplay_viewed_media"
        private const val KEY_AUTOPLAY_ON_TAP_VIDEO = "autoplay_on_tap_video"
        private const val KEY_AUTOPLAY_IN_LOW_POWER = "autoplay_in_low_power"
        private const val KEY_MAX_CONCURRENT_DOWNLOADS_WIFI = "max_concurrent_downloads_wifi"
        private const val KEY_MAX_CONCURRENT_DOWNLOADS_CELLULAR = "max_concurrent_downloads_cellular"
        private const val KEY_AUTO_DOWNLOAD_IN_ROAMING = "auto_download_in_roaming"
        private const val KEY_MAX_CACHE_SIZE_GB = "max_cache_size_gb"
        private const val KEY_FEED_TERMS_ACCEPTED = "feed_terms_accepted"
        private const val KEY_FEED_PERSONALIZATION_DISABLED = "feed_personalization_disabled"
        private const val KEY_FEED_ADS_PERSONALIZATION_DISABLED = "feed_ads_personalization_disabled"
        private const val KEY_TARGET_FEED_DEFAULT_TARGETING_RAW = "target_feed_default_targeting_raw"
        private const val KEY_PUBLISH_DEFAULT_AUDIENCE = "publish_default_audience"
        private const val KEY_PUBLISH_SHOW_IN_PROFILE = "publish_show_in_profile"
        private const val KEY_PUBLISH_ALLOW_REPOSTS = "publish_allow_reposts"
        private const val KEY_PUBLISH_ALLOW_LIKES = "publish_allow_likes"
        private const val KEY_PUBLISH_ALLOW_COMMENTS = "publish_allow_comments"
        private const val KEY_HEARTS_FEED_CONFIRM_DONATION = "melrarix.hearts.feed.confirm_donation"
        private const val KEY_HEARTS_FEED_DEFAULT_DONATION_AMOUNT = "melrarix.hearts.feed.default_donation_amount"
        private const val KEY_PROFILE_STYLE_STATE = "profile_style_state"
        private const val KEY_NOTIFY_PROFILE_LIKES = "notify_profile_likes"
        private const val KEY_NOTIFY_PROFILE_COMMENTS = "notify_profile_comments"
        private const val KEY_NOTIFY_PROFILE_REPLIES = "notify_profile_replies"
        private const val KEY_NOTIFY_PROFILE_REPOSTS = "notify_profile_reposts"
        private const val KEY_NOTIFY_PROFILE_SUBSCRIPTIONS = "notify_profile_subscriptions"
        private const val KEY_NOTIFY_WHISPER_MESSAGES = "notify_whisper_messages"
        private const val KEY_NOTIFY_WHISPER_REQUESTS = "notify_whisper_requests"
        private const val KEY_NOTIFY_WHISPER_CONNECTION_ERRORS = "notify_whisper_connection_errors"
        private const val KEY_CHAT_DEBUG_LOGS_ENABLED = "chat_debug_logs_enabled"
        private const val KEY_NOTIFY_GROUP_NOTIFICATIONS = "notify_group_notifications"
        private const val KEY_NOTIFY_GROUP_MENTIONS = "notify_group_mentions"
        private const val KEY_NOTIFY_GROUP_NEW_MEMBERS = "notify_group_new_members"
        private const val KEY_NOTIFY_SYSTEM_UPDATES = "notify_system_updates"
        private const val KEY_NOTIFY_SYSTEM_MOMENTS = "notify_system_moments"
        private const val KEY_NOTIFY_SYSTEM_TECHNICAL_ALERTS = "notify_system_technical_alerts"
    }
}
