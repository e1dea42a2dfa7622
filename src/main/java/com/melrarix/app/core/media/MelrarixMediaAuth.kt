/*
 * Turns relative media paths into absolute URLs against the session's API base, and decides which
 * requests get device and auth headers. Headers go only to requests whose scheme, host and port
 * match that same base, so both checks follow whatever base the SessionStore currently reports.
 */
package com.melrarix.app.core.media

import android.os.Build

import com.melrarix.app.core.session.SessionStore

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

// Falls back to the default API address when the stored one cannot be parsed.
private fun effectiveBaseUrl(sessionStore: SessionStore): HttpUrl? {
    val base = sessionStore.effectiveApiBaseUrl().trim()
    return base.toHttpUrlOrNull() ?: "https://api.service.example/".trim().toHttpUrlOrNull()
}

fun resolveMelrarixMediaUrl(raw: String, sessionStore: SessionStore): String {
    // Absolute web URLs and local file or content URIs are returned untouched.
    if (raw.startsWith("http://") || raw.startsWith("https://") || raw.startsWith("file:") || raw.startsWith("content:")) return raw
    val base = effectiveBaseUrl(sessionStore)?.toString()?.trimEnd('/') ?: "https://api.service.example/".trim().trimEnd('/')
    return if (raw.startsWith("/")) "$base$raw" else "$base/$raw"
}

fun shouldAttachMelrarixMediaHeaders(url: HttpUrl, sessionStore: SessionStore): Boolean {
    val apiUrl = effectiveBaseUrl(sessionStore) ?: return false
    // The path is ignored, so any endpoint on the API origin qualifies, but a different port on
    // the same host does not.
    return url.scheme == apiUrl.scheme && url.host == apiUrl.host && url.port == apiUrl.port
}

fun buildMelrarixMediaHeaders(sessionStore: SessionStore): Map<String, String> = buildMap {
    put("X-Device-Id", sessionStore.getOrCreateDeviceId())
    put("X-Device-Model", Build.MODEL ?: "Android")
    put("X-Device-OS", "Android")
    put("X-Device-OS-Version", Build.VERSION.RELEASE ?: "")
    // Authorization is added only when a token exists and is non-blank after trimming; otherwise
    // the headers identify the device alone.
    sessionStore.token?.trim()?.takeIf { it.isNotEmpty() }?.let { put("Authorization", "Bearer $it") }
}
