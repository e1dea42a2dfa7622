/*
 * Holds a recorded voice clip file, its length in seconds and elapsed milliseconds.
 */
package com.melrarix.app.feature.chats

import java.io.File

data class RecordedVoiceDraft(
    val file: File,
    val durationSec: Int,
    val elapsedMs: Long,
)
