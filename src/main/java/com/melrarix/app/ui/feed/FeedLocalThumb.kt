package com.melrarix.app.ui.feed

import java.io.File

/** Local thumbnail file with its pixel size. */
private data class FeedLocalThumb(
  val file: File,
  val width: Int,
  val height: Int,
)
