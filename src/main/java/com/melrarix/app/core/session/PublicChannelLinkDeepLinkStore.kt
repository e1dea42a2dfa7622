/*
 * Turns channel links from the custom scheme or the web domain into a normalized slug, and keeps
 * one pending slug in a StateFlow and in shared preferences. The flow is seeded from the stored
 * value, so a pending link outlives the process until consumed. submit and consume update the flow
 * first, then persist with apply, which writes asynchronously. Inputs and stored values all pass
 * through normalize, so comparisons use one form.
 */
package com.melrarix.app.core.session

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the channel slug of a pending public channel deep link,
 * persisted in shared preferences until it is consumed.
 */
class PublicChannelLinkDeepLinkStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("public_channel_link_deep_links", Context.MODE_PRIVATE)
    private val key = "pending_public_channel_slug"

    /**
     * A stored value that no longer normalizes yields null here.
     */
    private val _pendingSlug = MutableStateFlow(normalize(prefs.getString(key, null)))
    val pendingSlug: StateFlow<String?> = _pendingSlug.asStateFlow()

    fun submit(rawSlug: String) {
        // Input that normalizes to null is ignored, keeping any current pending slug.
        val slug = normalize(rawSlug) ?: return
        _pendingSlug.value = slug
        prefs.edit().putString(key, slug).apply()
    }

    fun consume(rawSlug: String? = null) {
        // Example: " My Channel " normalizes to "my-channel" and clears a pending "my-channel"; a
        // null argument always clears.
        val expected = normalize(rawSlug)
        // A specific slug only clears the store when it matches the pending one.
        if (rawSlug != null && expected != _pendingSlug.value) return
        _pendingSlug.value = null
        prefs.edit().remove(key).apply()
    }

    companion object {
        fun extractSlug(uri: Uri?): String? {
            uri ?: return null
            val scheme = uri.scheme?.lowercase()
            val host = uri.host?.lowercase()
            return when {
                scheme == "melrarix" && host == "c" -> {
                    normalize(
                        uri.getQueryParameter("slug")
                            ?: uri.lastPathSegment
                            ?: uri.pathSegments.firstOrNull { it.isNotBlank() && !it.equals("c", ignoreCase = true) }
                    )
                }
                (scheme == "https" || scheme == "http") && (host == "melrarix.app" || host == "www.melrarix.app") -> {
                    val query = uri.getQueryParameter("slug")
                    if (query != null) {
                        normalize(query)
                    } else {
                        // The slug is the path segment right after "c".
                        val pathSegments = uri.pathSegments
                        val markerIndex = pathSegments.indexOfFirst { it.equals("c", ignoreCase = true) }
                        if (markerIndex >= 0 && markerIndex + 1 < pathSegments.size) {
                            normalize(pathSegments[markerIndex + 1])
                        } else {
                            null
                        }
                    }
                }
                else -> null
            }
        }

        /**
         * Example: " My  Channel!! " becomes "my-channel"; results over 120 characters become null
         * rather than being truncated.
         */
        fun normalize(value: String?): String? {
            val normalized = value
                ?.trim()
                ?.lowercase()
                .orEmpty()
                .replace(Regex("[^a-z0-9._-]+"), "-")
                .replace(Regex("-{2,}"), "-")
                .trim('-', '_', '.')
            return normalized.takeIf { it.isNotEmpty() && it.length <= 120 }
        }
    }
}
