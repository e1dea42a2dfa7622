/*
 * Gallery saving options: none, photos only, or photos and videos.
 */
package com.melrarix.app.core.settings

enum class AppGallerySaveOption {
    NONE,
    PHOTOS,
    PHOTOS_VIDEOS,
}
