/*
 * Holds byte counts for app storage and turns them into text labels and four cache rows for a
 * storage screen. Each label is computed again on every read by passing a count and the shared
 * formatter to formatBytes. Each user-facing text is given as a Russian and an English variant to
 * ProfileSettingsL10n.choose.
 */
package com.melrarix.app.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Collections
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.PhoneIphone
import androidx.compose.ui.graphics.Color

import java.text.DecimalFormat

internal data class AndroidStorageUsageStats(
    val totalBytes: Long,
    val cacheBytes: Long,
    val mediaCacheBytes: Long,
    val attachmentDownloadsBytes: Long,
    val imageCacheBytes: Long,
    val databaseBytes: Long
) {
    /**
     * Declared in the class body, so it is not a constructor property and takes no part in equals,
     * hashCode or copy; the pattern allows at most one fractional digit.
     */
    private val formatter = DecimalFormat("#.#")

    val totalLabel: String
        get() = formatBytes(totalBytes, formatter)

    /**
     * Reuses totalLabel, so the summary and the total label always format the same number.
     */
    val storageSummary: String
        get() = ProfileSettingsL10n.choose(
            "Всего $totalLabel · кэш ${formatBytes(cacheBytes, formatter)} · база ${formatBytes(databaseBytes, formatter)}",
            "Total $totalLabel · cache ${formatBytes(cacheBytes, formatter)} · database ${formatBytes(databaseBytes, formatter)}"
        )

    /**
     * Only the media cache count appears in this summary.
     */
    val networkSummary: String
        get() = ProfileSettingsL10n.choose(
            "Медиа и сетевой кэш ${formatBytes(mediaCacheBytes, formatter)}",
            "Media and network cache ${formatBytes(mediaCacheBytes, formatter)}"
        )

    val mediaCacheLabel: String get() = formatBytes(mediaCacheBytes, formatter)
    val attachmentDownloadsLabel: String get() = formatBytes(attachmentDownloadsBytes, formatter)
    val imageCacheLabel: String get() = formatBytes(imageCacheBytes, formatter)
    val databaseLabel: String get() = formatBytes(databaseBytes, formatter)
    /**
     * The application cache is what remains of cacheBytes after the three named parts. The
     * remainder is floored at zero, so a cache of 100 with parts of 60, 30 and 20 gives 0 rather
     * than -10.
     */
    val appCacheLabel: String
        get() = formatBytes(
            (cacheBytes - mediaCacheBytes - attachmentDownloadsBytes - imageCacheBytes).coerceAtLeast(0L),
            formatter
        )

    /**
     * A new list is built on each read, in the fixed order media, downloads, images, other. Each
     * row has a fixed string id, and its size comes from the matching label above.
     */
    val cacheCategories: List<StorageUsageCategoryUi>
        get() = listOf(
            StorageUsageCategoryUi(
                id = "media_stream",
                icon = Icons.Rounded.Collections,
                iconColor = Color(0xFFF97316),
                title = ProfileSettingsL10n.choose("Медиа и видеокэш", "Media and video cache"),
                subtitle = ProfileSettingsL10n.choose(
                    "Потоковый видеокэш и сохранённые части медиа.",
                    "Streaming video cache and offline media segments."
                ),
                size = mediaCacheLabel
            ),
            StorageUsageCategoryUi(
                id = "downloads",
                icon = Icons.Rounded.ContentCopy,
                iconColor = Color(0xFF8B5CF6),
                title = ProfileSettingsL10n.choose("Загрузки из чатов", "Chat downloads"),
                subtitle = ProfileSettingsL10n.choose(
                    "Файлы, фото, видео и голосовые, сохранённые локально.",
                    "Files, photos, videos, and voice messages saved locally."
                ),
                size = attachmentDownloadsLabel
            ),
            StorageUsageCategoryUi(
                id = "images",
                icon = Icons.Rounded.PhoneIphone,
                iconColor = Color(0xFF3B82F6),
                title = ProfileSettingsL10n.choose("Кэш изображений", "Image cache"),
                subtitle = ProfileSettingsL10n.choose(
                    "Превью, аватары и изображения ленты.",
                    "Previews, avatars, and feed images."
                ),
                size = imageCacheLabel
            ),
            StorageUsageCategoryUi(
                id = "other_cache",
                icon = Icons.Rounded.Info,
                iconColor = Color(0xFF6B7280),
                title = ProfileSettingsL10n.choose("Кэш приложения", "Application cache"),
                subtitle = ProfileSettingsL10n.choose(
                    "Временные файлы и вспомогательные данные приложения.",
                    "Temporary files and auxiliary application data."
                ),
                size = appCacheLabel
            )
        )
}
