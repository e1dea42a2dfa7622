package com.melrarix.app.feature.chats

/**
 * Visuals show once a non-blank local URI exists; images and videos need a download.
 */
fun chatVisualReadyForDisplay(localUri: String?): Boolean {
    return !localUri.isNullOrBlank()
}

fun chatVisualRequiresDownload(isImage: Boolean, isVideo: Boolean): Boolean {
    return isImage || isVideo
}
