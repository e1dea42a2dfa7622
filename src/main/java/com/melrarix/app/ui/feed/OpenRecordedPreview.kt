/*
 * Suspending wrapper that hands the recording, finalizing flag, recorded segment paths, error
 * slot, context and Uri callback unchanged to openPreview. It adds no logic of its own, so all
 * preview behaviour lives in openPreview.
 */
package com.melrarix.app.ui.feed

import android.content.Context
import android.net.Uri
import androidx.camera.video.Recording
import androidx.compose.runtime.MutableState

internal suspend fun openRecordedPreview(
    recording: MutableState<Recording?>,
    isFinalizing: MutableState<Boolean>,
    recordedSegmentPaths: MutableState<List<String>?>,
    errorMessage: MutableState<String?>,
    context: Context,
    onRecorded: (Uri) -> Unit,
) {
    openPreview(
        recording = recording,
        isFinalizing = isFinalizing,
        recordedSegmentPaths = recordedSegmentPaths,
        errorMessage = errorMessage,
        context = context,
        onRecorded = onRecorded,
    )
}
