/*
 * Auto-download levels, each adding a media kind: photos, videos, then files.
 */
package com.melrarix.app.core.settings

enum class AppMediaAutoDownloadOption {
    OFF,
    PHOTOS_ONLY,
    PHOTOS_VIDEOS,
    PHOTOS_VIDEOS_FILES,
}
