/*
 * Persists the app's login session and connection preferences in one private SharedPreferences
 * file, and works out from them which base URL and transport the networking code should use. Raw
 * stored values are read back through getters that repair them: unknown enum names fall back to
 * defaults, URLs are normalized, and modes that the current reserve configuration cannot support
 * collapse to NORMAL. The current startup mode is also mirrored in a StateFlow so that the UI can
 * observe it. The path-selection methods all derive their answers from the current mode, whether
 * reserve transport is present, and the effective transport profile.
 * applyReserveConnectionSettings writes a whole settings form at once and then re-checks both
 * stored modes against the new values.
 */
package com.melrarix.app.core.session

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.melrarix.app.core.model.UserDto
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SessionStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Built during construction by reading prefs, so prefs must stay declared above this line. It
     * is sanitized against whatever reserve settings are already stored.
     */
    private val startupConnectionModeState = MutableStateFlow(loadCurrentStartupConnectionMode())

    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) {
            // On Android, putString with a null value removes the key, so assigning null signs the
            // token out.
            prefs.edit().putString(KEY_TOKEN, value).apply()
        }

    /**
     * A blank stored string or JSON that Gson cannot parse reads as null instead of throwing.
     */
    var cachedUser: UserDto?
        get() = prefs.getString(KEY_CACHED_USER, null)
            ?.takeIf { it.isNotBlank() }
            ?.let { runCatching { gson.fromJson(it, UserDto::class.java) }.getOrNull() }
        set(value) {
            if (value == null) {
                prefs.edit().remove(KEY_CACHED_USER).apply()
            } else {
                prefs.edit().putString(KEY_CACHED_USER, gson.toJson(value)).apply()
            }
        }

    var currentStartupConnectionMode: StartupConnectionMode
        get() = startupConnectionModeState.value
        set(value) {
            // The value is normalized before it is persisted and before it is emitted. Collectors
            // and the stored key therefore agree, and a RESERVE request made without reserve
            // transport is stored and emitted as NORMAL.
            val normalized = sanitizeCurrentMode(value)
            prefs.edit()
                .putString(KEY_STARTUP_CONNECTION_MODE, normalized.name)
                .apply()
            startupConnectionModeState.value = normalized
        }

    val startupConnectionModeFlow: StateFlow<StartupConnectionMode> = startupConnectionModeState.asStateFlow()

    private val connectionSettingsSavedState = MutableStateFlow(false)

    /** True from a save of the reserve connection settings until the chats tab has reloaded over them. */
    val connectionSettingsSavedFlow: StateFlow<Boolean> = connectionSettingsSavedState.asStateFlow()

    /**
     * Clears the flag that applyReserveConnectionSettings raises. Call it once the saved settings
     * have been acted on, or the flag stays true.
     */
    fun consumeConnectionSettingsSaved() {
        connectionSettingsSavedState.value = false
    }

    /**
     * A missing or unknown stored name reads as NORMAL. The value is re-sanitized on every read,
     * so a stored RESERVE reads as NORMAL while reserve transport is off and comes back once
     * reserve transport returns. The setter never stores UNDECIDED.
     */
    var preferredStartupConnectionMode: StartupConnectionMode
        get() = sanitizePreferredMode(
            prefs.getString(KEY_PREFERRED_CONNECTION_MODE, null)
                ?.let { raw -> runCatching { StartupConnectionMode.valueOf(raw) }.getOrNull() }
                ?: StartupConnectionMode.NORMAL
        )
        set(value) {
            prefs.edit()
                .putString(KEY_PREFERRED_CONNECTION_MODE, sanitizePreferredMode(value).name)
                .apply()
        }

    var shouldAskConnectionModeOnLaunch: Boolean
        get() = if (prefs.contains(KEY_ASK_CONNECTION_MODE_ON_LAUNCH)) {
            prefs.getBoolean(KEY_ASK_CONNECTION_MODE_ON_LAUNCH, false)
        } else {
            false
        }
        set(value) {
            prefs.edit().putBoolean(KEY_ASK_CONNECTION_MODE_ON_LAUNCH, value).apply()
        }

    /**
     * When the key has never been written, the value follows whether the built-in reserve URL is
     * non-blank. With the constant below, that means true until a value is stored.
     */
    var reserveEntryEnabled: Boolean
        get() = if (prefs.contains(KEY_RESERVE_ENTRY_ENABLED)) {
            prefs.getBoolean(KEY_RESERVE_ENTRY_ENABLED, false)
        } else {
            BUILT_IN_RESERVE_BASE_URL.isNotBlank()
        }
        set(value) {
            prefs.edit().putBoolean(KEY_RESERVE_ENTRY_ENABLED, value).apply()
        }

    /**
     * The URL is normalized on both write and read. A URL whose host is in
     * DEPRECATED_RESERVE_HOSTS reads as "", which makes reserveBaseUrl fall back to a built-in
     * URL.
     */
    var customReserveBaseUrl: String
        get() {
            val value = normalizeReserveBaseUrlString(prefs.getString(KEY_RESERVE_BASE_URL, "").orEmpty())
            if (value.isBlank()) return ""
            val host = runCatching { Uri.parse(value)?.host.orEmpty().lowercase() }.getOrDefault("")
            return if (host in DEPRECATED_RESERVE_HOSTS) "" else value
        }
        set(value) {
            prefs.edit().putString(KEY_RESERVE_BASE_URL, normalizeReserveBaseUrlString(value)).apply()
        }

    /**
     * Falls back on the stored profile rather than the reserveTransportProfile getter. That getter
     * calls resolveReserveHost, which reads this property, so using it here would recurse without
     * end. The setter only writes the custom URL, and assigning "" restores the built-in fallback.
     */
    var reserveBaseUrl: String
        get() = customReserveBaseUrl.ifBlank {
            if (storedReserveTransportProfile() == ReserveTransportProfile.KSMP_TUNNEL_V2) {
                BUILT_IN_RESERVE_V2_BASE_URL
            } else {
                BUILT_IN_RESERVE_BASE_URL
            }
        }
        set(value) {
            customReserveBaseUrl = value
        }

    var experimentalReserveTunnelEnabled: Boolean
        get() = prefs.getBoolean(KEY_EXPERIMENTAL_RESERVE_TUNNEL_ENABLED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_EXPERIMENTAL_RESERVE_TUNNEL_ENABLED, value).apply()
        }

    var reserveTunnelTransportMode: ReserveTunnelTransportMode
        get() = prefs.getString(KEY_RESERVE_TUNNEL_TRANSPORT_MODE, null)
            ?.let { raw -> runCatching { ReserveTunnelTransportMode.valueOf(raw) }.getOrNull() }
            ?: ReserveTunnelTransportMode.DIRECT
        set(value) {
            prefs.edit().putString(KEY_RESERVE_TUNNEL_TRANSPORT_MODE, value.name).apply()
        }

    /**
     * Plain reserve hosts always report the legacy proxy profile, whatever profile is stored.
     */
    var reserveTransportProfile: ReserveTransportProfile
        get() {
            // The setter stores the requested profile even when this override hides it, so the
            // stored profile reappears if the host changes.
            if (resolveReserveHost() in PLAIN_RESERVE_HOSTS) return ReserveTransportProfile.LEGACY_PROXY
            return storedReserveTransportProfile()
        }
        set(value) {
            prefs.edit().putString(KEY_RESERVE_TRANSPORT_PROFILE, value.name).apply()
        }

    /**
     * Missing or unrecognized names default to LEGACY_PROXY. The PLAIN_RESERVE_HOSTS override is
     * not applied here.
     */
    private fun storedReserveTransportProfile(): ReserveTransportProfile =
        prefs.getString(KEY_RESERVE_TRANSPORT_PROFILE, null)
            ?.let { raw -> runCatching { ReserveTransportProfile.valueOf(raw) }.getOrNull() }
            ?: ReserveTransportProfile.LEGACY_PROXY

    var reserveV2ProxySource: ReserveV2ProxySource
        get() = prefs.getString(KEY_RESERVE_V2_PROXY_SOURCE, null)
            ?.let { raw -> runCatching { ReserveV2ProxySource.valueOf(raw) }.getOrNull() }
            ?: ReserveV2ProxySource.MELRARIX_BUILT_IN
        set(value) {
            prefs.edit().putString(KEY_RESERVE_V2_PROXY_SOURCE, value.name).apply()
        }

    var reserveCustomProxyProtocol: ReserveCustomProxyProtocol
        get() = prefs.getString(KEY_RESERVE_CUSTOM_PROXY_PROTOCOL, null)
            ?.let { raw -> runCatching { ReserveCustomProxyProtocol.valueOf(raw) }.getOrNull() }
            ?: ReserveCustomProxyProtocol.HTTPS_CONNECT
        set(value) {
            prefs.edit().putString(KEY_RESERVE_CUSTOM_PROXY_PROTOCOL, value.name).apply()
        }

    var reserveCustomProxyHost: String
        get() = prefs.getString(KEY_RESERVE_CUSTOM_PROXY_HOST, "").orEmpty()
        set(value) {
            // Host, username and password are trimmed on write, so the stored values carry no
            // surrounding whitespace.
            prefs.edit().putString(KEY_RESERVE_CUSTOM_PROXY_HOST, value.trim()).apply()
        }

    /**
     * 0 is the unset default. reserveCustomProxyConfig treats any port of 0 or less as having no
     * custom proxy.
     */
    var reserveCustomProxyPort: Int
        get() = prefs.getInt(KEY_RESERVE_CUSTOM_PROXY_PORT, 0)
        set(value) {
            prefs.edit().putInt(KEY_RESERVE_CUSTOM_PROXY_PORT, value).apply()
        }

    var reserveCustomProxyUsername: String
        get() = prefs.getString(KEY_RESERVE_CUSTOM_PROXY_USERNAME, "").orEmpty()
        set(value) {
            prefs.edit().putString(KEY_RESERVE_CUSTOM_PROXY_USERNAME, value.trim()).apply()
        }

    var reserveCustomProxyPassword: String
        get() = prefs.getString(KEY_RESERVE_CUSTOM_PROXY_PASSWORD, "").orEmpty()
        set(value) {
            prefs.edit().putString(KEY_RESERVE_CUSTOM_PROXY_PASSWORD, value.trim()).apply()
        }

    /**
     * Only the auth token and cached user are removed. The device id and every connection setting
     * survive a sign-out.
     */
    fun clearSession() {
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_CACHED_USER)
            .apply()
    }

    /**
     * The preferred mode is already sanitized by its getter, so this result is UNDECIDED or a mode
     * that is currently usable.
     */
    fun defaultLaunchMode(): StartupConnectionMode {
        return if (shouldAskConnectionModeOnLaunch) {
            StartupConnectionMode.UNDECIDED
        } else {
            preferredStartupConnectionMode
        }
    }

    fun resetLaunchMode() {
        // Assigns through the setter, so the value is sanitized again and the flow emits. For
        // example, UNDECIDED becomes NORMAL when there is no reserve transport.
        currentStartupConnectionMode = defaultLaunchMode()
    }

    fun selectStartupConnectionMode(mode: StartupConnectionMode) {
        // Sanitizing first lets the other flags follow the mode actually applied. For example,
        // RESERVE_TUNNEL requested while the tunnel is unavailable becomes NORMAL, which clears
        // the ask flag and makes NORMAL the preferred mode.
        val sanitizedMode = sanitizeCurrentMode(mode)
        shouldAskConnectionModeOnLaunch = sanitizedMode == StartupConnectionMode.UNDECIDED
        currentStartupConnectionMode = sanitizedMode
        // UNDECIDED means "ask again", so it leaves the last concrete preference in place.
        if (sanitizedMode != StartupConnectionMode.UNDECIDED) {
            preferredStartupConnectionMode = sanitizedMode
        }
    }

    fun hasReserveTransport(): Boolean {
        // reserveBaseUrl falls back to non-blank built-in constants, so in practice this follows
        // reserveEntryEnabled.
        return reserveEntryEnabled && reserveBaseUrl.isNotBlank()
    }

    fun experimentalReserveTunnelAvailable(): Boolean {
        // Hosts that are only served through the legacy proxy never offer the tunnel, even when
        // the experimental flag is set.
        if (resolveReserveHost() in PLAIN_RESERVE_HOSTS) return false
        return experimentalReserveTunnelEnabled && hasReserveTransport()
    }

    /**
     * Lower-cased host of the current reserve base URL, or "" if there is none or it can't be parsed.
     */
    private fun resolveReserveHost(): String = reserveBaseUrl.trim()
        .takeIf { it.isNotBlank() }
        ?.let { runCatching { Uri.parse(it)?.host.orEmpty().lowercase() }.getOrDefault("") }
        .orEmpty()

    fun effectiveApiBaseUrl(): String {
        // Whenever the legacy proxy path is active, every API call goes to the reserve URL.
        // Otherwise it goes to DEFAULT_NORMAL_BASE_URL.
        return if (usesLegacyReserveProxyPath()) reserveBaseUrl else DEFAULT_NORMAL_BASE_URL
    }

    fun usesLegacyReserveProxyPath(): Boolean {
        if (!hasReserveTransport()) return false
        // Once reserve transport exists, UNDECIDED and NORMAL also take the reserve URL. In
        // RESERVE mode, the legacy proxy and the V2 tunnel are mutually exclusive, chosen by the
        // effective profile.
        return when (currentStartupConnectionMode) {
            StartupConnectionMode.UNDECIDED,
            StartupConnectionMode.NORMAL,
            -> true
            StartupConnectionMode.RESERVE -> reserveTransportProfile == ReserveTransportProfile.LEGACY_PROXY
            StartupConnectionMode.RESERVE_TUNNEL -> false
        }
    }

    fun usesReserveV2TunnelPath(): Boolean {
        // The effective profile is used here, so a plain reserve host never takes this path even
        // when KSMP_TUNNEL_V2 is stored.
        return currentStartupConnectionMode == StartupConnectionMode.RESERVE &&
            reserveTransportProfile == ReserveTransportProfile.KSMP_TUNNEL_V2 &&
            hasReserveTransport()
    }

    fun reserveCustomProxyConfig(): ReserveCustomProxyConfig? {
        val host = reserveCustomProxyHost.trim()
        val port = reserveCustomProxyPort
        // A blank host or a non-positive port means no custom proxy is configured. Blank
        // credentials become null instead of empty strings.
        if (host.isBlank() || port <= 0) return null
        return ReserveCustomProxyConfig(
            protocol = reserveCustomProxyProtocol,
            host = host,
            port = port,
            username = reserveCustomProxyUsername.trim().ifBlank { null },
            password = reserveCustomProxyPassword.trim().ifBlank { null },
        )
    }

    fun usesEnhancedReserveTunnelPath(): Boolean {
        return currentStartupConnectionMode == StartupConnectionMode.RESERVE_TUNNEL &&
            experimentalReserveTunnelAvailable()
    }

    fun usesAnyReserveTunnelPath(): Boolean {
        return usesReserveV2TunnelPath() || usesEnhancedReserveTunnelPath()
    }

    fun reserveTunnelWebSocketUrl(): String? {
        if (!hasReserveTransport()) return null
        val raw = reserveBaseUrl.removeSuffix("/")
        val wsBase = when {
            raw.startsWith("https://") -> "wss://" + raw.removePrefix("https://")
            raw.startsWith("http://") -> "ws://" + raw.removePrefix("http://")
            raw.startsWith("wss://") || raw.startsWith("ws://") -> raw
            else -> "wss://$raw"
        }
        return "$wsBase/tunnel/v1"
    }

    fun rewriteReserveCallRelayUrl(originalUrl: String): String? {
        if (!usesLegacyReserveProxyPath()) return null

        // Converts the scheme in the same way as reserveTunnelWebSocketUrl, but without the tunnel
        // path.
        val reserveUrl = reserveBaseUrl.removeSuffix("/").let { raw ->
            when {
                raw.startsWith("https://") -> "wss://" + raw.removePrefix("https://")
                raw.startsWith("http://") -> "ws://" + raw.removePrefix("http://")
                raw.startsWith("wss://") || raw.startsWith("ws://") -> raw
                else -> "wss://$raw"
            }
        }

        return runCatching {
            val reserveUri = Uri.parse(reserveUrl)
            val sourceUri = Uri.parse(originalUrl)
            val builder = reserveUri.buildUpon()
            sourceUri.encodedPath?.takeIf { it.isNotBlank() }?.let(builder::encodedPath)
            // A null source query clears any query the reserve URL carried.
            builder.encodedQuery(sourceUri.encodedQuery)
            builder.fragment(sourceUri.fragment)
            builder.build().toString()
        }.getOrNull()
    }

    fun isReserveTunnelMode(): Boolean {
        // Reads the stored mode only. The setter allows RESERVE_TUNNEL only while the tunnel was
        // available, but this method does not check availability again.
        return currentStartupConnectionMode == StartupConnectionMode.RESERVE_TUNNEL
    }

    fun activeModeLabel(): String {
        // UNDECIDED shares NORMAL's label.
        return when (currentStartupConnectionMode) {
            StartupConnectionMode.UNDECIDED,
            StartupConnectionMode.NORMAL,
            -> "Обычный"
            StartupConnectionMode.RESERVE -> "Резервный"
            StartupConnectionMode.RESERVE_TUNNEL -> "Усиленный"
        }
    }

    fun applyReserveConnectionSettings(
        reserveEntryEnabled: Boolean,
        reserveEntryBaseUrl: String,
        reserveTransportProfile: ReserveTransportProfile,
        reserveV2ProxySource: ReserveV2ProxySource,
        reserveCustomProxyProtocol: ReserveCustomProxyProtocol,
        reserveCustomProxyHost: String,
        reserveCustomProxyPort: Int,
        reserveCustomProxyUsername: String,
        reserveCustomProxyPassword: String,
        experimentalTunnelEnabled: Boolean,
        reserveTunnelTransportMode: ReserveTunnelTransportMode,
    ) {
        // All values are written before the mode checks below. Those checks read
        // hasReserveTransport and experimentalReserveTunnelAvailable, so they must see the new
        // settings. Assigning reserveBaseUrl stores the custom URL, so passing a built-in URL pins
        // it as custom.
        this.reserveEntryEnabled = reserveEntryEnabled
        this.reserveBaseUrl = reserveEntryBaseUrl
        this.reserveTransportProfile = reserveTransportProfile
        this.reserveV2ProxySource = reserveV2ProxySource
        this.reserveCustomProxyProtocol = reserveCustomProxyProtocol
        this.reserveCustomProxyHost = reserveCustomProxyHost
        this.reserveCustomProxyPort = reserveCustomProxyPort
        this.reserveCustomProxyUsername = reserveCustomProxyUsername
        this.reserveCustomProxyPassword = reserveCustomProxyPassword
        this.experimentalReserveTunnelEnabled = experimentalTunnelEnabled
        this.reserveTunnelTransportMode = reserveTunnelTransportMode
        shouldAskConnectionModeOnLaunch = false
        // Re-sanitizes the current mode against the new settings. For example, RESERVE with
        // reserve entry now disabled drops to NORMAL and the flow emits.
        currentStartupConnectionMode = sanitizeCurrentMode(currentStartupConnectionMode)
        preferredStartupConnectionMode = sanitizePreferredMode(preferredStartupConnectionMode)
        // Raised last, so observers of the flag see the fully applied settings.
        connectionSettingsSavedState.value = true
    }

    fun getOrCreateDeviceId(): String {
        // A blank stored id is treated as absent and replaced with a fresh random UUID, which is
        // then persisted.
        prefs.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        return UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_DEVICE_ID, it).apply()
        }
    }

    /**
     * NORMAL is always kept. Each other mode survives only while the transport it needs is
     * available, and otherwise falls back to NORMAL.
     */
    private fun sanitizeCurrentMode(mode: StartupConnectionMode): StartupConnectionMode {
        return when (mode) {
            StartupConnectionMode.UNDECIDED -> if (hasReserveTransport()) StartupConnectionMode.UNDECIDED else StartupConnectionMode.NORMAL
            StartupConnectionMode.NORMAL -> StartupConnectionMode.NORMAL
            StartupConnectionMode.RESERVE -> if (hasReserveTransport()) StartupConnectionMode.RESERVE else StartupConnectionMode.NORMAL
            StartupConnectionMode.RESERVE_TUNNEL -> if (experimentalReserveTunnelAvailable()) StartupConnectionMode.RESERVE_TUNNEL else StartupConnectionMode.NORMAL
        }
    }

    private fun loadCurrentStartupConnectionMode(): StartupConnectionMode {
        val raw = prefs.getString(KEY_STARTUP_CONNECTION_MODE, null)
        // A missing or unrecognized stored name falls back to the launch default. The sanitized
        // result is not written back here.
        val resolvedMode = raw
            ?.let { runCatching { StartupConnectionMode.valueOf(it) }.getOrNull() }
            ?: defaultLaunchMode()
        return sanitizeCurrentMode(resolvedMode)
    }

    private fun sanitizePreferredMode(mode: StartupConnectionMode): StartupConnectionMode {
        // Unlike sanitizeCurrentMode, UNDECIDED maps to NORMAL, because the preference must be a
        // concrete mode.
        return when (mode) {
            StartupConnectionMode.UNDECIDED,
            StartupConnectionMode.NORMAL,
            -> StartupConnectionMode.NORMAL
            StartupConnectionMode.RESERVE -> if (hasReserveTransport()) StartupConnectionMode.RESERVE else StartupConnectionMode.NORMAL
            StartupConnectionMode.RESERVE_TUNNEL -> if (experimentalReserveTunnelAvailable()) StartupConnectionMode.RESERVE_TUNNEL else StartupConnectionMode.NORMAL
        }
    }

    private fun normalizeReserveBaseUrlString(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return ""

        val withScheme = if (trimmed.contains("://")) trimmed else "https://$trimmed"
        return runCatching {
            val parsed = Uri.parse(withScheme)
            val scheme = parsed.scheme ?: "https"
            // This return leaves the whole function, because runCatching is inline. Text with no
            // parseable host is kept as the scheme-prefixed string.
            if (parsed.host.isNullOrBlank()) return withScheme
            val builder = parsed.buildUpon().scheme(scheme)
            val path = parsed.encodedPath?.takeIf { it != "/" }
            builder.encodedPath(path)
            builder.build().toString()
        }.getOrElse { withScheme }
    }

    companion object {
        /**
         * These are the stored key names. Renaming any of them orphans the values already saved on
         * devices.
         */
        private const val PREFS_NAME = "melrarix_android_session"
        private const val KEY_TOKEN = "auth_token"
        private const val KEY_CACHED_USER = "cached_user"
        private const val KEY_RESERVE_ENTRY_ENABLED = "reserve_entry_enabled"
        private const val KEY_RESERVE_BASE_URL = "reserve_base_url"
        private const val KEY_RESERVE_TRANSPORT_PROFILE = "reserve_transport_profile"
        private const val KEY_RESERVE_V2_PROXY_SOURCE = "reserve_v2_proxy_source"
        private const val KEY_RESERVE_CUSTOM_PROXY_PROTOCOL = "reserve_custom_proxy_protocol"
        private const val KEY_RESERVE_CUSTOM_PROXY_HOST = "reserve_custom_proxy_host"
        private const val KEY_RESERVE_CUSTOM_PROXY_PORT = "reserve_custom_proxy_port"
        private const val KEY_RESERVE_CUSTOM_PROXY_USERNAME = "reserve_custom_proxy_username"
        private const val KEY_RESERVE_CUSTOM_PROXY_PASSWORD = "reserve_custom_proxy_password"
        private const val KEY_EXPERIMENTAL_RESERVE_TUNNEL_ENABLED = "experimental_reserve_tunnel_enabled"
        private const val KEY_RESERVE_TUNNEL_TRANSPORT_MODE = "reserve_tunnel_transport_mode"
        private const val KEY_STARTUP_CONNECTION_MODE = "startup_connection_mode"
        private const val KEY_PREFERRED_CONNECTION_MODE = "preferred_connection_mode"
        private const val KEY_ASK_CONNECTION_MODE_ON_LAUNCH = "ask_connection_mode_on_launch"
        private const val KEY_DEVICE_ID = "device_id"
        private const val DEFAULT_NORMAL_BASE_URL = "https://api.service.example/"
        private const val BUILT_IN_RESERVE_BASE_URL = "https://reserve.service.example/"
        private const val BUILT_IN_RESERVE_V2_BASE_URL = "https://v2.reserve.service.example/"
        /**
         * Entries are compared with the host after lowercasing, so they must be written in lower
         * case.
         */
        private val DEPRECATED_RESERVE_HOSTS = setOf("static.old-reserve.example")
        // Reserve hosts that are only used through the legacy proxy path, never through a tunnel.
        private val PLAIN_RESERVE_HOSTS = setOf(
            "reserve.service.example",
        )
    }
}
