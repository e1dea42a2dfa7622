package com.melrarix.app.ui.profile

/** Where the stores keep what the storage screen measures and clears (MediaCacheStore, ChatAttachmentDownloadStore, AppContainer). */
internal object StorageCacheDirs {
    const val MEDIA = "melrarix-media3-cache"
    const val DOWNLOADS = "chat-attachment-downloads"
    const val DATABASE = "melrarix-android.db"
}
