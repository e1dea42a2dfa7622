/*
 * Drives the press-and-hold voice recording gesture over shared Compose state. Arming launches a
 * delayed job that starts the recorder and then polls it. Finishing takes the draft and sends it,
 * and cancelling resets every flag. finishVoiceRecording reuses cancelVoiceRecording for its
 * reset, so both leave the same idle state. resolveVoiceDragIntent is a pure helper that picks the
 * drag axis from travel distances.
 */
package com.melrarix.app.feature.chats

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** How often the elapsed time and the input level are read while recording. */
private const val VOICE_METER_INTERVAL_MS = 80L

/**
 * Starts recording once the press has been held for [voiceHoldActivationDelayMs]; without the
 * microphone permission it asks for it instead, and the next press records.
 */
internal fun armVoiceRecording(
    canStartVoiceRecording: Boolean,
    coroutineScope: CoroutineScope,
    voiceActivationJob: MutableState<Job?>,
    voicePointerDown: MutableState<Boolean>,
    voiceGestureNeedsRebase: MutableState<Boolean>,
    voiceGestureCaptured: MutableState<Boolean>,
    voiceHoldActivationDelayMs: Long,
    context: Context,
    recordPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    haptics: HapticFeedback,
    isVoiceRecording: MutableState<Boolean>,
    isVoiceLocked: MutableState<Boolean>,
    awaitingMicPermissionRetry: MutableState<Boolean>,
    voiceRecorder: ChatVoiceRecorder,
    voiceElapsedMs: MutableLongState,
    voiceDeleteVisualActive: MutableState<Boolean>,
    voiceDragIntent: MutableState<VoiceDragIntent>,
    voiceVisualLevel: MutableFloatState,
    voiceDragX: MutableFloatState,
    voiceDragY: MutableFloatState,
    voiceCancelProgress: MutableFloatState,
    onShowNotice: (String) -> Unit,
) {
    // Ignored when recording is not allowed or is already running, so a repeated press never arms
    // a second recording.
    if (!canStartVoiceRecording || isVoiceRecording.value) return
    // Without the permission, the press only requests it. awaitingMicPermissionRetry marks the
    // pending request, and releasing the gesture capture keeps the current drag from acting.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        awaitingMicPermissionRetry.value = true
        voiceGestureCaptured.value = false
        recordPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    // Any earlier pending activation is cancelled, so only the latest press can start a recording.
    voiceActivationJob.value?.cancel()
    voiceActivationJob.value = coroutineScope.launch {
        delay(voiceHoldActivationDelayMs)
        // Released during the hold: a short tap records nothing.
        if (!voicePointerDown.value) return@launch
        // A start that throws counts as failure. The user sees a notice and no recording state is
        // set.
        val started = runCatching { voiceRecorder.start() }.isSuccess
        if (!started) {
            onShowNotice(ChatScreenL10n.voiceRecordStartFailed())
            return@launch
        }
        // Lock, delete and drag state start from zero for each recording, so offsets or cancel
        // progress from an earlier gesture never carry over.
        isVoiceRecording.value = true
        isVoiceLocked.value = false
        voiceDeleteVisualActive.value = false
        voiceDragIntent.value = VoiceDragIntent.Undecided
        voiceDragX.floatValue = 0f
        voiceDragY.floatValue = 0f
        voiceCancelProgress.floatValue = 0f
        // Drags count from where the finger is once recording starts.
        voiceGestureNeedsRebase.value = true
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        // Polls elapsed time and level every 80 ms until the job is cancelled or isVoiceRecording
        // turns false, as cancelVoiceRecording does.
        while (isActive && isVoiceRecording.value) {
            voiceElapsedMs.longValue = voiceRecorder.elapsedMs()
            voiceVisualLevel.floatValue = voiceRecorder.level()
            delay(VOICE_METER_INTERVAL_MS)
        }
    }
}

/** Stops the recording and hands the file and its length in seconds to [onSendVoiceMessage]. */
internal fun finishVoiceRecording(
    voiceRecorder: ChatVoiceRecorder,
    onShowNotice: (String) -> Unit,
    onSendVoiceMessage: (File, Int) -> Unit,
    voiceActivationJob: MutableState<Job?>,
    voicePointerDown: MutableState<Boolean>,
    voiceGestureNeedsRebase: MutableState<Boolean>,
    voiceGestureCaptured: MutableState<Boolean>,
    voiceLockedTapCandidate: MutableState<Boolean>,
    isVoiceRecording: MutableState<Boolean>,
    isVoiceLocked: MutableState<Boolean>,
    voiceDeleteVisualActive: MutableState<Boolean>,
    voiceDragIntent: MutableState<VoiceDragIntent>,
    voiceVisualLevel: MutableFloatState,
    voiceDragX: MutableFloatState,
    voiceDragY: MutableFloatState,
    voiceCancelProgress: MutableFloatState,
    voiceElapsedMs: MutableLongState,
) {
    // finish runs before the reset, which calls voiceRecorder.cancel(). In the other order the
    // recording would be dropped before its draft was taken.
    val draft = voiceRecorder.finish()
    cancelVoiceRecording(
        voiceRecorder, voiceActivationJob, voicePointerDown, voiceGestureNeedsRebase, voiceGestureCaptured, voiceLockedTapCandidate,
        isVoiceRecording, isVoiceLocked, voiceDeleteVisualActive, voiceDragIntent, voiceVisualLevel, voiceDragX, voiceDragY,
        voiceCancelProgress, voiceElapsedMs,
    )
    // A null draft reuses the start-failed text. Otherwise the file and its whole-second duration
    // go to the sender.
    if (draft == null) onShowNotice(ChatScreenL10n.voiceRecordStartFailed()) else onSendVoiceMessage(draft.file, draft.durationSec)
}

/** Drops the recording (the recorder deletes its file) and resets the gesture's state. */
internal fun cancelVoiceRecording(
    voiceRecorder: ChatVoiceRecorder,
    voiceActivationJob: MutableState<Job?>,
    voicePointerDown: MutableState<Boolean>,
    voiceGestureNeedsRebase: MutableState<Boolean>,
    voiceGestureCaptured: MutableState<Boolean>,
    voiceLockedTapCandidate: MutableState<Boolean>,
    isVoiceRecording: MutableState<Boolean>,
    isVoiceLocked: MutableState<Boolean>,
    voiceDeleteVisualActive: MutableState<Boolean>,
    voiceDragIntent: MutableState<VoiceDragIntent>,
    voiceVisualLevel: MutableFloatState,
    voiceDragX: MutableFloatState,
    voiceDragY: MutableFloatState,
    voiceCancelProgress: MutableFloatState,
    voiceElapsedMs: MutableLongState,
) {
    // Cancelling the job also ends the meter loop inside it, and it stops an activation that has
    // not fired yet.
    voiceActivationJob.value?.cancel()
    voiceActivationJob.value = null
    // Every gesture and visual field is then returned to its idle value, so the next arm starts
    // clean.
    voiceRecorder.cancel()
    voicePointerDown.value = false
    voiceGestureNeedsRebase.value = false
    voiceGestureCaptured.value = false
    voiceLockedTapCandidate.value = false
    isVoiceRecording.value = false
    isVoiceLocked.value = false
    voiceDeleteVisualActive.value = false
    voiceDragIntent.value = VoiceDragIntent.Undecided
    voiceVisualLevel.floatValue = 0f
    voiceDragX.floatValue = 0f
    voiceDragY.floatValue = 0f
    voiceCancelProgress.floatValue = 0f
    voiceElapsedMs.longValue = 0L
}

/**
 * Which way a recording drag goes: once decided, an axis holds while its travel stays at or above
 * [dragAxisReleaseThresholdPx]; otherwise the longer axis wins once past [dragDecisionThresholdPx].
 */
internal fun resolveVoiceDragIntent(
    currentIntent: VoiceDragIntent,
    horizontalDragPx: Float,
    upDragPx: Float,
    dragDecisionThresholdPx: Float,
    dragAxisReleaseThresholdPx: Float,
): VoiceDragIntent = when {
    // An established axis is kept while its own travel stays at or above the release threshold.
    // For example, with a decision threshold of 40 and a release threshold of 20, Left holds at
    // horizontal 25 even when up is 30.
    currentIntent == VoiceDragIntent.Left && horizontalDragPx >= dragAxisReleaseThresholdPx -> VoiceDragIntent.Left
    currentIntent == VoiceDragIntent.Up && upDragPx >= dragAxisReleaseThresholdPx -> VoiceDragIntent.Up
    // A fresh decision gives horizontal the win on ties, so 50 left and 50 up gives Left. With 30
    // left and 45 up against a threshold of 40, horizontal fails and the result is Up.
    horizontalDragPx >= dragDecisionThresholdPx && horizontalDragPx >= upDragPx -> VoiceDragIntent.Left
    upDragPx >= dragDecisionThresholdPx -> VoiceDragIntent.Up
    else -> VoiceDragIntent.Undecided
}
