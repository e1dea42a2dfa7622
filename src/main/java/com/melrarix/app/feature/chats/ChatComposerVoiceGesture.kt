/*
 * Turns a press-and-drag on the chat composer's voice button into updates of caller-owned Compose
 * state and into calls that arm, finish or cancel a voice recording. The first down stores the
 * start position and, unless a recording is already locked, clears drag state and calls
 * armVoiceRecording. A loop then follows one pointer until release. While a recording runs, a
 * leftward drag raises cancel progress toward deletion and an upward drag can lock it hands-free.
 * Releasing sends or discards the clip, and a tap ends a locked one.
 */
package com.melrarix.app.feature.chats

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.math.abs
import kotlin.math.max

/**
 * Handles one gesture per call and returns on release, when an event carries no changes, or after
 * a mid-drag cancel. The three delete thresholds are fractions compared with progress in 0..1,
 * while the parameters ending in Px are pixel distances.
 */
internal suspend fun AwaitPointerEventScope.handleChatComposerVoiceGesture(
    voiceUiAvailable: Boolean,
    lockedTapSlopPx: Float,
    horizontalCancelThresholdPx: Float,
    deleteReadyThreshold: Float,
    deleteVisualThreshold: Float,
    deleteVisualResetThreshold: Float,
    dragDecisionThresholdPx: Float,
    dragAxisReleaseThresholdPx: Float,
    lockThresholdPx: Float,
    haptics: HapticFeedback,
    isVoiceLocked: MutableState<Boolean>,
    isVoiceRecording: MutableState<Boolean>,
    gestureStartRawX: MutableFloatState,
    gestureStartRawY: MutableFloatState,
    voicePointerDown: MutableState<Boolean>,
    voiceGestureNeedsRebase: MutableState<Boolean>,
    voiceGestureCaptured: MutableState<Boolean>,
    voiceLockedTapCandidate: MutableState<Boolean>,
    voiceDragX: MutableFloatState,
    voiceDragY: MutableFloatState,
    voiceCancelProgress: MutableFloatState,
    voiceDeleteVisualActive: MutableState<Boolean>,
    voiceDragIntent: MutableState<VoiceDragIntent>,
    canStartVoiceRecording: Boolean,
    coroutineScope: CoroutineScope,
    voiceActivationJob: MutableState<Job?>,
    voiceHoldActivationDelayMs: Long,
    context: Context,
    recordPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    awaitingMicPermissionRetry: MutableState<Boolean>,
    voiceRecorder: ChatVoiceRecorder,
    voiceElapsedMs: MutableLongState,
    voiceVisualLevel: MutableFloatState,
    onShowNotice: (String) -> Unit,
    onSendVoiceMessage: (File, Int) -> Unit,
) {
    // A locked or running recording must still be stoppable, so the gesture is skipped only when
    // the voice UI is unavailable and no recording is active.
    if (!voiceUiAvailable && !isVoiceLocked.value && !isVoiceRecording.value) return
    // requireUnconsumed = false lets the press start even if another pointer modifier already
    // consumed the down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    var pointerId = down.id
    gestureStartRawX.floatValue = down.position.x
    gestureStartRawY.floatValue = down.position.y
    voicePointerDown.value = true
    // With this flag set, the first pressed event after down replaces the start position and is
    // consumed without any drag logic, so offsets are measured from that event.
    voiceGestureNeedsRebase.value = true
    voiceGestureCaptured.value = true
    // Only a press that begins while locked can count as a tap; a release within lockedTapSlopPx
    // of the start then finishes the recording.
    voiceLockedTapCandidate.value = isVoiceLocked.value
    // A fresh press clears the previous drag visuals and intent before arming, while a locked
    // recording keeps its state untouched.
    if (!isVoiceLocked.value) {
        voiceDragX.floatValue = 0f
        voiceDragY.floatValue = 0f
        voiceCancelProgress.floatValue = 0f
        voiceDeleteVisualActive.value = false
        voiceDragIntent.value = VoiceDragIntent.Undecided
        armVoiceRecording(
            canStartVoiceRecording = canStartVoiceRecording,
            coroutineScope = coroutineScope,
            voiceActivationJob = voiceActivationJob,
            voicePointerDown = voicePointerDown,
            voiceGestureNeedsRebase = voiceGestureNeedsRebase,
            voiceGestureCaptured = voiceGestureCaptured,
            voiceHoldActivationDelayMs = voiceHoldActivationDelayMs,
            context = context,
            recordPermissionLauncher = recordPermissionLauncher,
            haptics = haptics,
            isVoiceRecording = isVoiceRecording,
            isVoiceLocked = isVoiceLocked,
            awaitingMicPermissionRetry = awaitingMicPermissionRetry,
            voiceRecorder = voiceRecorder,
            voiceElapsedMs = voiceElapsedMs,
            voiceDeleteVisualActive = voiceDeleteVisualActive,
            voiceDragIntent = voiceDragIntent,
            voiceVisualLevel = voiceVisualLevel,
            voiceDragX = voiceDragX,
            voiceDragY = voiceDragY,
            voiceCancelProgress = voiceCancelProgress,
            onShowNotice = onShowNotice,
        )
    }
    while (true) {
        val event = awaitPointerEvent()
        // Follow the tracked pointer, falling back to any pointer if it disappeared.
        val change = event.changes.firstOrNull { it.id == pointerId } ?: event.changes.firstOrNull() ?: break
        pointerId = change.id
        if (voiceGestureNeedsRebase.value && change.pressed) {
            gestureStartRawX.floatValue = change.position.x
            gestureStartRawY.floatValue = change.position.y
            voiceGestureNeedsRebase.value = false
            change.consume()
            continue
        }
        // Negative rawDx means a drag to the left and negative rawDy a drag upward; every later
        // check relies on these signs.
        val rawDx = change.position.x - gestureStartRawX.floatValue
        val rawDy = change.position.y - gestureStartRawY.floatValue
        // On release the pending activation job is cancelled and cleared, so nothing it would
        // still do runs after the finger lifts.
        if (!change.pressed) {
            voicePointerDown.value = false
            voiceActivationJob.value?.cancel()
            voiceActivationJob.value = null
            voiceGestureCaptured.value = false
            // If recording never started, for example when the finger lifts before
            // voiceHoldActivationDelayMs, there is nothing to send or delete.
            if (!isVoiceRecording.value) {
                voiceLockedTapCandidate.value = false
                break
            }
            // Releasing a locked recording finishes it only when no move exceeded the slop on
            // either axis; any other release leaves it recording and locked.
            if (isVoiceLocked.value) {
                val wasTap = voiceLockedTapCandidate.value &&
                    abs(rawDx) <= lockedTapSlopPx &&
                    abs(rawDy) <= lockedTapSlopPx
                voiceLockedTapCandidate.value = false
                if (wasTap) {
                    finishVoiceRecording(
                        voiceRecorder = voiceRecorder,
                        onShowNotice = onShowNotice,
                        onSendVoiceMessage = onSendVoiceMessage,
                        voiceActivationJob = voiceActivationJob,
                        voicePointerDown = voicePointerDown,
                        voiceGestureNeedsRebase = voiceGestureNeedsRebase,
                        voiceGestureCaptured = voiceGestureCaptured,
                        voiceLockedTapCandidate = voiceLockedTapCandidate,
                        isVoiceRecording = isVoiceRecording,
                        isVoiceLocked = isVoiceLocked,
                        voiceDeleteVisualActive = voiceDeleteVisualActive,
                        voiceDragIntent = voiceDragIntent,
                        voiceVisualLevel = voiceVisualLevel,
                        voiceDragX = voiceDragX,
                        voiceDragY = voiceDragY,
                        voiceCancelProgress = voiceCancelProgress,
                        voiceElapsedMs = voiceElapsedMs,
                    )
                }
                break
            }
            // Example: with horizontalCancelThresholdPx = 200 and rawDx = -150, progress is 0.75,
            // and a deleteReadyThreshold of 0.7 discards the clip. A rightward rawDx clamps to 0
            // and sends instead.
            val horizontalProgress = (-rawDx.coerceAtMost(0f) / horizontalCancelThresholdPx).coerceIn(0f, 1f)
            if (horizontalProgress >= deleteReadyThreshold) {
                cancelVoiceRecording(
                    voiceRecorder = voiceRecorder,
                    voiceActivationJob = voiceActivationJob,
                    voicePointerDown = voicePointerDown,
                    voiceGestureNeedsRebase = voiceGestureNeedsRebase,
                    voiceGestureCaptured = voiceGestureCaptured,
                    voiceLockedTapCandidate = voiceLockedTapCandidate,
                    isVoiceRecording = isVoiceRecording,
                    isVoiceLocked = isVoiceLocked,
                    voiceDeleteVisualActive = voiceDeleteVisualActive,
                    voiceDragIntent = voiceDragIntent,
                    voiceVisualLevel = voiceVisualLevel,
                    voiceDragX = voiceDragX,
                    voiceDragY = voiceDragY,
                    voiceCancelProgress = voiceCancelProgress,
                    voiceElapsedMs = voiceElapsedMs,
                )
            } else {
                finishVoiceRecording(
                    voiceRecorder = voiceRecorder,
                    onShowNotice = onShowNotice,
                    onSendVoiceMessage = onSendVoiceMessage,
                    voiceActivationJob = voiceActivationJob,
                    voicePointerDown = voicePointerDown,
                    voiceGestureNeedsRebase = voiceGestureNeedsRebase,
                    voiceGestureCaptured = voiceGestureCaptured,
                    voiceLockedTapCandidate = voiceLockedTapCandidate,
                    isVoiceRecording = isVoiceRecording,
                    isVoiceLocked = isVoiceLocked,
                    voiceDeleteVisualActive = voiceDeleteVisualActive,
                    voiceDragIntent = voiceDragIntent,
                    voiceVisualLevel = voiceVisualLevel,
                    voiceDragX = voiceDragX,
                    voiceDragY = voiceDragY,
                    voiceCancelProgress = voiceCancelProgress,
                    voiceElapsedMs = voiceElapsedMs,
                )
            }
            // Offsets are zeroed after either outcome so the next gesture starts from a neutral
            // position.
            voiceDragX.floatValue = 0f
            voiceDragY.floatValue = 0f
            break
        }
        // While locked, movement only rules out a tap; it drives no drag visuals, cancel or lock
        // logic.
        if (isVoiceLocked.value) {
            if (abs(rawDx) > lockedTapSlopPx || abs(rawDy) > lockedTapSlopPx) {
                voiceLockedTapCandidate.value = false
            }
            change.consume()
            continue
        }
        // During the hold delay before recording starts, the offsets already follow leftward and
        // upward movement, but cancel and lock are not evaluated yet.
        if (!isVoiceRecording.value) {
            voiceDragX.floatValue = rawDx.coerceAtMost(0f)
            voiceDragY.floatValue = rawDy.coerceAtMost(0f)
            change.consume()
            continue
        }
        // Only leftward and upward movement counts; rightward or downward drags clamp to 0.
        val horizontalDragPx = (-rawDx.coerceAtMost(0f)).coerceAtLeast(0f)
        val upDragPx = (-rawDy.coerceAtMost(0f)).coerceAtLeast(0f)
        val horizontalProgress = (horizontalDragPx / horizontalCancelThresholdPx).coerceIn(0f, 1f)
        // The delete visual switches on at deleteVisualThreshold and off only at or below
        // deleteVisualResetThreshold, keeping its value in between. With 0.5 and 0.3, a progress
        // of 0.4 leaves it unchanged.
        if (horizontalProgress >= deleteVisualThreshold) {
            voiceDeleteVisualActive.value = true
        } else if (horizontalProgress <= deleteVisualResetThreshold) {
            voiceDeleteVisualActive.value = false
        }
        voiceDragX.floatValue = rawDx.coerceAtMost(0f)
        voiceDragY.floatValue = rawDy.coerceAtMost(0f)
        voiceCancelProgress.floatValue = horizontalProgress
        val dominantDragPx = max(horizontalDragPx, upDragPx)
        // Until either axis reaches dragDecisionThresholdPx, the intent stays Undecided, so small
        // jitters cannot trigger lock or cancel.
        if (dominantDragPx < dragDecisionThresholdPx) {
            voiceDragIntent.value = VoiceDragIntent.Undecided
            change.consume()
            continue
        }
        // The current intent is passed in together with both distances and both thresholds, so the
        // new intent can depend on the axis already chosen.
        voiceDragIntent.value = resolveVoiceDragIntent(
            currentIntent = voiceDragIntent.value,
            horizontalDragPx = horizontalDragPx,
            upDragPx = upDragPx,
            dragDecisionThresholdPx = dragDecisionThresholdPx,
            dragAxisReleaseThresholdPx = dragAxisReleaseThresholdPx,
        )
        // Locking needs an Up intent, an inactive delete visual and an upward drag of at least
        // lockThresholdPx. Drag state is reset and the loop continues, so later events take the
        // locked branch. The tap candidate is now false, so releasing this same press keeps
        // recording.
        if (!voiceDeleteVisualActive.value && voiceDragIntent.value == VoiceDragIntent.Up && upDragPx >= lockThresholdPx) {
            isVoiceLocked.value = true
            voiceLockedTapCandidate.value = false
            voiceDragIntent.value = VoiceDragIntent.Undecided
            voiceDeleteVisualActive.value = false
            voiceDragX.floatValue = 0f
            voiceDragY.floatValue = 0f
            voiceCancelProgress.floatValue = 0f
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            change.consume()
            continue
        }
        // A Left intent that reaches deleteReadyThreshold cancels at once with haptic feedback,
        // without waiting for release. The break ends the gesture while the finger may still be
        // down.
        if (voiceDragIntent.value == VoiceDragIntent.Left && horizontalProgress >= deleteReadyThreshold) {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            cancelVoiceRecording(
                voiceRecorder = voiceRecorder,
                voiceActivationJob = voiceActivationJob,
                voicePointerDown = voicePointerDown,
                voiceGestureNeedsRebase = voiceGestureNeedsRebase,
                voiceGestureCaptured = voiceGestureCaptured,
                voiceLockedTapCandidate = voiceLockedTapCandidate,
                isVoiceRecording = isVoiceRecording,
                isVoiceLocked = isVoiceLocked,
                voiceDeleteVisualActive = voiceDeleteVisualActive,
                voiceDragIntent = voiceDragIntent,
                voiceVisualLevel = voiceVisualLevel,
                voiceDragX = voiceDragX,
                voiceDragY = voiceDragY,
                voiceCancelProgress = voiceCancelProgress,
                voiceElapsedMs = voiceElapsedMs,
            )
            change.consume()
            break
        }
        // Each handled move is consumed, which marks it as used by this gesture for other pointer
        // handlers.
        change.consume()
    }
}
