/*
 * Keeps the voice button's gesture and recording state in remembered MutableState holders, and
 * passes all of them, along with size thresholds converted from dp to pixels, to
 * handleChatComposerVoiceGesture on every pointer gesture. That handler gets the holders
 * themselves, so it can write them; this composable only reads recording, lock and elapsed time
 * back to draw the timer, the cancel hint and the icon. One ChatVoiceRecorder is created per
 * composition and handed to ChatVoiceRecorderDisposable when the button leaves composition.
 * Microphone permission is asked for through an activity-result launcher, and while
 * awaitingMicPermissionRetry is true new gestures are told they can't start recording.
 */
package com.melrarix.app.feature.chats

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Job

/**
 * The composer's microphone: hold to record, release to send, slide left to cancel, slide up to
 * lock (then a tap sends). The elapsed time and the cancel hint show while recording.
 */
@Composable
internal fun ChatVoiceRecordButton(
    enabled: Boolean,
    onShowNotice: (String) -> Unit,
    onSendVoiceMessage: (File, Int) -> Unit,
) {
    // The context, haptics and coroutine scope are read once per composition and passed unchanged
    // into the gesture handler below.
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Builds a converter inside the current Density, so every threshold below is given in dp and
    // reaches the handler in pixels. For example, px(120) at density 2.0 gives 240f.
    val px = with(LocalDensity.current) { { dp: Int -> dp.dp.toPx() } }
    // remember with no key keeps the same recorder for the life of this composition, even across
    // recompositions with a new context.
    val voiceRecorder = remember { ChatVoiceRecorder(context) }
    // Keyed on the recorder, so onDispose runs once when the button leaves composition.
    DisposableEffect(voiceRecorder) { onDispose { ChatVoiceRecorderDisposable(voiceRecorder).dispose() } }
    // Every holder from here down is passed as a MutableState object rather than a value, so
    // handleChatComposerVoiceGesture can write it and reads of .value in this composable trigger
    // recomposition.
    val isVoiceLocked = remember { mutableStateOf(false) }
    val isVoiceRecording = remember { mutableStateOf(false) }
    val gestureStartRawX = remember { mutableFloatStateOf(0f) }
    val gestureStartRawY = remember { mutableFloatStateOf(0f) }
    val voicePointerDown = remember { mutableStateOf(false) }
    val voiceGestureNeedsRebase = remember { mutableStateOf(false) }
    val voiceGestureCaptured = remember { mutableStateOf(false) }
    val voiceLockedTapCandidate = remember { mutableStateOf(false) }
    val voiceDragX = remember { mutableFloatStateOf(0f) }
    val voiceDragY = remember { mutableFloatStateOf(0f) }
    val voiceCancelProgress = remember { mutableFloatStateOf(0f) }
    val voiceDeleteVisualActive = remember { mutableStateOf(false) }
    // Each gesture's drag direction starts undecided; the handler gets dragDecisionThresholdPx and
    // dragAxisReleaseThresholdPx alongside it.
    val voiceDragIntent = remember { mutableStateOf(VoiceDragIntent.Undecided) }
    // Holds the running activation job, if there is one; null when none is pending. It is paired
    // with voiceHoldActivationDelayMs below.
    val voiceActivationJob = remember { mutableStateOf<Job?>(null) }
    val awaitingMicPermissionRetry = remember { mutableStateOf(false) }
    val voiceElapsedMs = remember { mutableLongStateOf(0L) }
    val voiceVisualLevel = remember { mutableFloatStateOf(0f) }
    // Every permission result clears the waiting flag, so the next gesture may start recording
    // again. A refusal shows a notice; a grant starts nothing by itself.
    val recordPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        awaitingMicPermissionRetry.value = false
        if (!granted) onShowNotice(ChatScreenL10n.voiceRecordPermissionDenied())
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (isVoiceRecording.value) {
            // Whole seconds from the elapsed milliseconds, split into minutes and zero-padded
            // seconds. For example, 75_500 ms gives 75, shown as "1:15". Minutes are not capped,
            // so 3_600_000 ms gives "60:00".
            val seconds = (voiceElapsedMs.longValue / 1000L).toInt()
            Text(
                "\u25CF %d:%02d".format(seconds / 60, seconds % 60),
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(horizontal = 6.dp).testTag("voice_recording"),
            )
            // The cancel hint shows only while recording is not locked.
            if (!isVoiceLocked.value) Text(ChatScreenL10n.voiceCancelHint(), style = MaterialTheme.typography.labelSmall)
        }
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(48.dp)
                .testTag("chat_voice")
                .pointerInput(enabled) {
                    // awaitEachGesture runs its block once per gesture, so every argument below is
                    // evaluated again for each new gesture. For example, canStartVoiceRecording
                    // reads awaitingMicPermissionRetry as it stands at that touch.
                    awaitEachGesture {
                        handleChatComposerVoiceGesture(
                            voiceUiAvailable = enabled,
                            lockedTapSlopPx = px(12),
                            horizontalCancelThresholdPx = px(120),
                            deleteReadyThreshold = 0.85f,
                            deleteVisualThreshold = 0.55f,
                            deleteVisualResetThreshold = 0.35f,
                            dragDecisionThresholdPx = px(14),
                            dragAxisReleaseThresholdPx = px(8),
                            lockThresholdPx = px(80),
                            haptics = haptics,
                            isVoiceLocked = isVoiceLocked,
                            isVoiceRecording = isVoiceRecording,
                            gestureStartRawX = gestureStartRawX,
                            gestureStartRawY = gestureStartRawY,
                            voicePointerDown = voicePointerDown,
                            voiceGestureNeedsRebase = voiceGestureNeedsRebase,
                            voiceGestureCaptured = voiceGestureCaptured,
                            voiceLockedTapCandidate = voiceLockedTapCandidate,
                            voiceDragX = voiceDragX,
                            voiceDragY = voiceDragY,
                            voiceCancelProgress = voiceCancelProgress,
                            voiceDeleteVisualActive = voiceDeleteVisualActive,
                            voiceDragIntent = voiceDragIntent,
                            canStartVoiceRecording = enabled && !awaitingMicPermissionRetry.value,
                            coroutineScope = scope,
                            voiceActivationJob = voiceActivationJob,
                            voiceHoldActivationDelayMs = 180L,
                            context = context,
                            recordPermissionLauncher = recordPermissionLauncher,
                            awaitingMicPermissionRetry = awaitingMicPermissionRetry,
                            voiceRecorder = voiceRecorder,
                            voiceElapsedMs = voiceElapsedMs,
                            voiceVisualLevel = voiceVisualLevel,
                            onShowNotice = onShowNotice,
                            onSendVoiceMessage = onSendVoiceMessage,
                        )
                    }
                },
        ) {
            // The icon turns into a lock once the recording is locked, and is tinted with the
            // error color for as long as recording lasts.
            Icon(
                if (isVoiceLocked.value) Icons.Rounded.Lock else Icons.Rounded.Mic,
                contentDescription = ChatScreenL10n.recordVoice(),
                tint = if (isVoiceRecording.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}
