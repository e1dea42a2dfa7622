package com.melrarix.app.ui.feed

import android.content.Context
import android.net.Uri
import androidx.camera.video.Recording
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import java.io.File
import kotlinx.coroutines.flow.first

/**
 * Ends the recording, waits until the camera has finished the file (its Finalize event adds the
 * segment and clears isFinalizing) and hands the newest segment to onRecorded; with no segment
 * the error is shown instead.
 */
internal suspend fun openPreview(
    recording: MutableState<Recording?>,
    isFinalizing: MutableState<Boolean>,
    recordedSegmentPaths: MutableState<List<String>?>,
    errorMessage: MutableState<String?>,
    context: Context,
    onRecorded: (Uri) -> Unit,
) {
    recording.value?.let { active ->
        isFinalizing.value = true
        recording.value = null
        active.stop()
    }
    snapshotFlow { isFinalizing.value }.first { !it }
    val path = recordedSegmentPaths.value?.lastOrNull()
    val file = path?.let(::File)?.takeIf { it.length() > 0 }
    if (file == null) {
        errorMessage.value = FeedL10n.recordFailed()
        return
    }
    onRecorded(Uri.fromFile(file))
}
