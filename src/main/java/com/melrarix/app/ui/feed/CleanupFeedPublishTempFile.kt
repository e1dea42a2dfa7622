package com.melrarix.app.ui.feed

import java.io.File

/** Deletes a recording made for publishing (files in the feed-capture cache folder only). */
internal fun cleanupFeedPublishTempFile(file: File) {
    if (file.parentFile?.name == "feed-capture") runCatching { file.delete() }
}
