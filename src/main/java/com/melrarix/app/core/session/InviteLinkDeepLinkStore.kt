/*
 * Keeps one pending invite code from a deep link in a StateFlow backed by its own
 * SharedPreferences file and key, so it is independent of the contact-invite store. extractCode
 * reads the code from a custom-scheme URI with host "invite" or from an http(s) link, and
 * normalize filters it by length. submit saves a valid code and consume clears it.
 */
package com.melrarix.app.core.session

import android.content.Context
import android.net.Uri
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class InviteLinkDeepLinkStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "invite_deep_links",
        Context.MODE_PRIVATE,
    )
    private val key = "pending_invite_code"
    private val _pendingCode = MutableStateFlow(normalize(prefs.getString(key, null)))
    val pendingCode: StateFlow<String?> = _pendingCode.asStateFlow()

    fun submit(rawCode: String) {
        val code = normalize(rawCode) ?: return
        _pendingCode.value = code
        prefs.edit().putString(key, code).apply()
    }

    fun consume(rawCode: String? = null) {
        val code = normalize(rawCode)
        // A non-null argument clears the pending code only when it matches after normalization. A
        // null argument always clears it.
        if (rawCode != null && code != _pendingCode.value) return
        _pendingCode.value = null
        prefs.edit().remove(key).apply()
    }

    companion object {
        fun extractCode(uri: Uri?): String? {
            if (uri == null) return null
            val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
            val host = uri.host?.lowercase(Locale.ROOT)
            if (scheme == "melrarix" && host == "invite") {
                return normalize(
                    uri.getQueryParameter("code")
                        ?: uri.lastPathSegment
                        ?: uri.pathSegments.firstOrNull { it.isNotBlank() && !it.equals("invite", ignoreCase = true) },
                )
            }
            if ((scheme == "https" || scheme == "http") && (host == "links.example" || host == "www.links.example")) {
                // On web links, a "code" query parameter overrides any path-based code.
                uri.getQueryParameter("code")?.let { return normalize(it) }
                val segments = uri.pathSegments
                // Marker segments match case-insensitively. For /invite/abcd the index is 0, so
                // segment 1 is taken. If "invite" is the final segment, the next check is tried
                // instead.
                val inviteIndex = segments.indexOfFirst { it.equals("invite", ignoreCase = true) }
                if (inviteIndex >= 0 && inviteIndex + 1 < segments.size) {
                    return normalize(segments[inviteIndex + 1])
                }
                val htmlIndex = segments.indexOfFirst { it.equals("invite.html", ignoreCase = true) }
                if (htmlIndex >= 0 && htmlIndex + 1 < segments.size) {
                    return normalize(segments[htmlIndex + 1])
                }
            }
            return null
        }

        fun normalize(value: String?): String? {
            val normalized = value
                ?.trim()
                ?.lowercase(Locale.ROOT)
                ?.replace(Regex(""), "-")
                ?.replace(Regex(""), "-")
                ?.trim(*charArrayOf())
                .orEmpty()
            // Codes shorter than 4 or longer than 64 characters are rejected as null.
            return normalized.takeIf { it.length in 4..64 }
        }
    }
}
