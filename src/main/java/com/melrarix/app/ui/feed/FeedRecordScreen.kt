/*
 * Runs in two phases chosen by whether draft is set: a camera view with a single record toggle,
 * then a publish form for the draft. Start asks the camera controller to record into a new capture
 * file, and its Finalize events, run on the main thread, append the output path and store the
 * duration. Stop hands the recording state and onRecorded to openRecordedPreview; onRecorded turns
 * a file URI into the draft. Publish passes the draft, the trimmed caption and the saved publish
 * defaults to FeedPublishProgressStore and closes the screen without waiting for the upload.
 */
package com.melrarix.app.ui.feed

import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recording
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.video.AudioConfig
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import com.melrarix.app.core.AppContainer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Recording and publishing a video: the camera records into the capture cache, Stop opens
 * the recorded file as a draft, and the form sends it with a caption and the publish defaults to
 * FeedPublishProgressStore, which uploads it in the background.
 */
@Composable
internal fun FeedRecordScreen(container: AppContainer, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val settings = container.appSettingsStore
    // One controller per screen; the DisposableEffect keyed on it hands it and the recording to
    // RecordingDisposable, whose result runs when the screen leaves composition.
    val controller = remember { LifecycleCameraController(context) }
    // Non-null while a take is running; it picks the button label and whether a tap starts or
    // stops.
    val recording = remember { mutableStateOf<Recording?>(null) }
    // Disables the toggle; the Finalize event clears it whether the take succeeded or failed.
    val isFinalizing = remember { mutableStateOf(false) }
    // Null before the first take and reset on each Start; each successful Finalize appends one
    // path.
    val recordedSegmentPaths = remember { mutableStateOf<List<String>?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val captureMeta = remember { mutableStateOf<FeedCaptureVideoMeta?>(null) }
    val draft = remember { mutableStateOf<FeedVideoDraft?>(null) }
    val caption = remember { mutableStateOf("") }
    val showInProfile = remember { mutableStateOf(settings.publishShowInProfile) }
    BackHandler(onBack = onDismiss)
    DisposableEffect(controller) { RecordingDisposable(controller, recording) }
    // Turns the recorded file into a draft: width and height come from the file's metadata, each 0
    // when missing or not a number, and both 0 if reading fails; the duration comes from the last
    // Finalize, or 0. uri.path must be non-null, or requireNotNull throws.
    val onRecorded: (Uri) -> Unit = { uri ->
        val file = File(requireNotNull(uri.path))
        val retriever = MediaMetadataRetriever()
        val size = runCatching {
            retriever.setDataSource(file.path)
            val read = { key: Int -> retriever.extractMetadata(key)?.toIntOrNull() ?: 0 }
            read(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) to read(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
        }.getOrDefault(0 to 0)
        runCatching { retriever.release() }
        draft.value = FeedVideoDraft(
            file, file.name, "video/mp4", size.first, size.second, captureMeta.value?.durationMs ?: 0L, captureMeta.value?.rotation ?: 0,
        )
    }

    Column(Modifier.fillMaxSize().background(Color.Black).padding(16.dp).testTag("feed_record_screen")) {
        IconButton(onClick = onDismiss, content = ComposableSingletonsFeedSoundScreen.closeIcon)
        val current = draft.value
        // No draft yet means the camera phase; once onRecorded sets one, the publish form replaces
        // the camera controls.
        if (current == null) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                errorMessage.value?.let { Text(it, color = Color.White) }
            }
            Button(
                enabled = !isFinalizing.value,
                onClick = {
                    if (recording.value == null) {
                        // A new take clears the last error and the paths of earlier takes.
                        errorMessage.value = null
                        recordedSegmentPaths.value = null
                        val output = FileOutputOptions.Builder(createFeedVideoCaptureFile(context)).build()
                        // Audio is off for the take (create(false)), and events run on the main
                        // executor, so the state writes below happen on the main thread.
                        recording.value = controller.startRecording(
                            output, AudioConfig.create(false), ContextCompat.getMainExecutor(context),
                            Consumer { event ->
                                if (event is VideoRecordEvent.Finalize) {
                                    if (!event.hasError()) {
                                        // Appends rather than replaces, so the list holds one path
                                        // per finalized take since the last Start.
                                        recordedSegmentPaths.value = recordedSegmentPaths.value.orEmpty() + requireNotNull(event.outputResults.outputUri.path)
                                        // Nanoseconds to milliseconds by integer division:
                                        // 3_250_400_000 ns gives 3250 ms. Rotation is always 0
                                        // here.
                                        captureMeta.value = FeedCaptureVideoMeta(event.recordingStats.recordedDurationNanos / 1_000_000, 0)
                                    }
                                    // Cleared on error too, so a failed take does not leave the
                                    // button disabled.
                                    isFinalizing.value = false
                                }
                            },
                        )
                    } else {
                        // Stop: openRecordedPreview gets the recording, the flags, the paths and
                        // onRecorded, which is what builds the draft.
                        scope.launch { openRecordedPreview(recording, isFinalizing, recordedSegmentPaths, errorMessage, context, onRecorded) }
                    }
                },
                modifier = Modifier.fillMaxWidth().testTag("feed_record_toggle"),
            ) { Text(if (recording.value == null) FeedL10n.recordStart() else FeedL10n.recordStop()) }
        } else {
            OutlinedTextField(
                value = caption.value,
                onValueChange = { caption.value = it },
                label = { Text(FeedL10n.publishCaption()) },
                modifier = Modifier.fillMaxWidth().testTag("feed_publish_caption"),
            )
            Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(if (showInProfile.value) FeedL10n.feedAndProfile() else FeedL10n.feedOnly(), color = Color.White, style = MaterialTheme.typography.bodyLarge)
                Switch(checked = showInProfile.value, onCheckedChange = { showInProfile.value = it }, modifier = Modifier.testTag("feed_publish_show_in_profile"))
            }
            Box(Modifier.weight(1f))
            // Only the caption and showInProfile come from this form; the audience and the likes,
            // comments and reposts permissions come from the saved publish defaults, and the
            // screen closes at once.
            Button(
                onClick = {
                    FeedPublishProgressStore.startPublish(
                        container, current, null, caption.value.trim(), settings.publishDefaultAudience, showInProfile.value,
                        settings.publishAllowLikes, settings.publishAllowComments, settings.publishAllowReposts,
                    )
                    onDismiss()
                },
                modifier = Modifier.fillMaxWidth().testTag("feed_publish_submit"),
            ) { Text(FeedL10n.publish()) }
        }
    }
}
