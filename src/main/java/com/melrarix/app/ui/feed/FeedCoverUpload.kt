package com.melrarix.app.ui.feed

import java.io.File

/** Uploaded cover: storage key, URL, pixel size and an optional local copy. */
private data class FeedCoverUpload(
  val key: String,
  val url: String,
  val width: Int,
  val height: Int,
  /** Local file of the cover, if one is kept. */
  val localFile: File?,
)
