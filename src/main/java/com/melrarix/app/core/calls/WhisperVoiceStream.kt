/*
 * Captures microphone audio as fixed-size PCM frames for a call and plays frames received from
 * elsewhere through a jitter-absorbing ring buffer. start() configures the audio manager for
 * communication, builds an AudioRecord and AudioTrack, then runs a capture coroutine and a
 * playback coroutine on the IO dispatcher until stop() clears isRunning and releases everything in
 * reverse order. Captured frames leave through onPcmFrame or onFrame, and incoming bytes enter
 * through handleFrame, which queues samples for playback. The playback queue is guarded by
 * playbackLock. Producers notify the lock and the playback loop waits on it until enough audio is
 * buffered.
 */
package com.melrarix.app.core.calls

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import androidx.core.content.ContextCompat
import com.melrarix.app.core.logging.AppLog
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Frame length is derived from sampleRate and frameDurationMs. The defaults of 16000 Hz and 20 ms
 * give 320 samples, or 640 bytes, per frame.
 */
class WhisperVoiceStream(
    private val context: Context,
    private val sampleRate: Int = 16_000,
    private val frameDurationMs: Int = 20,
    private val processingMode: ProcessingMode = ProcessingMode.VOICE_CHAT,
) {
    /**
     * Receives each captured frame as little-endian 16-bit bytes, but only when onPcmFrame is
     * null. It is invoked on the capture coroutine's IO thread.
     */
    var onFrame: ((ByteArray) -> Unit)? = null
    /**
     * Takes precedence over onFrame. When set, frames are delivered only as samples. Each array is
     * a fresh copy that the receiver may keep.
     */
    var onPcmFrame: ((ShortArray) -> Unit)? = null
    /**
     * Called whenever start() returns false: for a missing permission, failed device setup, or a
     * failure to begin recording or playing.
     */
    var onInputUnavailable: (() -> Unit)? = null

    /**
     * SupervisorJob keeps a failure in one loop from cancelling the others. stop() cancels only
     * the jobs, so only release() ends the scope itself.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var captureJob: Job? = null
    private var playbackJob: Job? = null
    private var debugJob: Job? = null

    private var audioRecord: AudioRecord? = null
    private var audioTrack: AudioTrack? = null
    /**
     * Volatile because these flags are written by the caller's thread and read by the capture,
     * playback and debug coroutines.
     */
    @Volatile
    private var isRunning = false
    @Volatile
    private var isSpeakerEnabled = false
    @Volatile
    private var isMuted = false

    private var audioManager: AudioManager? = null
    private var focusRequest: AudioFocusRequest? = null
    /**
     * Saved before the session is changed and restored by restoreAudioSession(). Null means
     * nothing is saved yet.
     */
    private var previousAudioMode: Int? = null
    private var previousSpeakerState: Boolean? = null
    private var echoCanceler: AcousticEchoCanceler? = null
    private var noiseSuppressor: NoiseSuppressor? = null
    private var autoGainControl: AutomaticGainControl? = null
    /**
     * Statistics counters. The playback* totals are updated under playbackLock. The lastDebug*
     * fields hold the values seen at the previous debug tick so deltas can be logged.
     */
    private var captureFramesTotal = 0
    private var playFramesTotal = 0
    private var playbackDropTotal = 0
    private var playbackUnderrunTotal = 0
    private var playbackOverflowTrimEvents = 0
    private var playbackSoftTrimEvents = 0
    private var playbackHardTrimEvents = 0
    private var lastDebugCaptureFrames = 0
    private var lastDebugPlayFrames = 0
    private var lastDebugPbDrop = 0
    private var lastDebugPbUnd = 0
    private var lastDebugPbOverflowTrim = 0
    private var lastDebugPbSoftTrim = 0
    private var lastDebugPbHardTrim = 0

    /**
     * 16000 * 20 / 1000 = 320 samples per frame.
     */
    private val frameSamples: Int
        get() = sampleRate * frameDurationMs / 1000
    /**
     * Ring capacity of two seconds of audio, which is 32000 samples at 16 kHz.
     */
    private val playbackCapacitySamples: Int
        get() = sampleRate * 2
    /**
     * Queue level that hard trims cut back to: 1760 samples (110 ms) in VOICE_CHAT, or 2240
     * samples (140 ms) in RAW_PCM, at 16 kHz.
     */
    private val playbackTargetSamples: Int
        get() = (sampleRate * if (processingMode == ProcessingMode.RAW_PCM) 0.14f else 0.11f).toInt()
    /**
     * When the queue exceeds this level it is trimmed back to the target: 5760 samples (360 ms) in
     * VOICE_CHAT, or 7040 samples in RAW_PCM.
     */
    private val playbackHardMaxSamples: Int
        get() = (sampleRate * if (processingMode == ProcessingMode.RAW_PCM) 0.44f else 0.36f).toInt()
    /**
     * Playback waits for at least this much audio before (re)starting: max(640, 1760 * 0.65) =
     * 1144 samples in VOICE_CHAT, or max(640, 1456) = 1456 in RAW_PCM.
     */
    private val playbackResumeThresholdSamples: Int
        get() = max((sampleRate * 0.04f).toInt(), (playbackTargetSamples * 0.65f).toInt())
    /**
     * Circular queue state. Samples run from playbackReadIndex for playbackQueuedSamples
     * positions, wrapping at the buffer end. New samples go at playbackWriteIndex.
     */
    private var playbackBuffer: ShortArray? = null
    private var playbackReadIndex = 0
    private var playbackWriteIndex = 0
    private var playbackQueuedSamples = 0
    /**
     * True once the queue has reached the resume threshold. It is cleared on a partial read or
     * when the queue is cleared, which forces a rebuffer.
     */
    private var playbackPrimed = false
    /**
     * Guards every playback* field. Methods whose names end in Locked must be called while holding
     * it.
     */
    private val playbackLock = Object()

    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        // Calling start again while running is a no-op that reports success.
        if (isRunning) return true
        val permissionGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        // Without RECORD_AUDIO, no audio session changes are made and no audio objects are
        // created.
        if (!permissionGranted) {
            AppLog.w(LOG_TAG, "start skipped: RECORD_AUDIO permission is not granted yet")
            onInputUnavailable?.invoke()
            return false
        }
        // Runs before device setup, so every failure path below must call restoreAudioSession() or
        // stop() to undo the mode and focus changes.
        prepareAudioSession()
        // Any exception, including error(), becomes a failed Result. Each check releases whatever
        // it had already created before throwing.
        val prepared = runCatching {
            val frameBytes = frameSamples * 2
            val frameSizeInSamples = frameSamples
            val minRecordBufferSize = AudioRecord.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            val minTrackBufferSize = AudioTrack.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            if (minRecordBufferSize <= 0 || minTrackBufferSize <= 0) {
                error("audio_io_unavailable")
            }
            // Requested sizes are at least the platform minimum times 2 (recording) or times 4
            // (playback), with floors of frameSamples * 16 = 5120 and frameSamples * 24 = 7680 at
            // the defaults.
            val recordBufferSize = maxOf(minRecordBufferSize * 2, frameSamples * 16)
            val trackBufferSize = maxOf(minTrackBufferSize * 4, frameSamples * 24)
            // VOICE_CHAT records from the communication source. RAW_PCM uses the recognition
            // source.
            val recordSource = if (processingMode == ProcessingMode.RAW_PCM) {
                MediaRecorder.AudioSource.VOICE_RECOGNITION
            } else {
                MediaRecorder.AudioSource.VOICE_COMMUNICATION
            }
            val recorder = AudioRecord(
                recordSource,
                sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                recordBufferSize,
            ).apply {
                // The AudioRecord constructor does not throw on bad hardware, so its state is
                // checked explicitly.
                if (state != AudioRecord.STATE_INITIALIZED) {
                    release()
                    error("audio_record_unavailable")
                }
            }
            val track = AudioTrack(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
                trackBufferSize,
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE,
            ).apply {
                // The recorder is already initialized here, so it must be released too before
                // failing.
                if (state != AudioTrack.STATE_INITIALIZED) {
                    recorder.release()
                    release()
                    error("audio_track_unavailable")
                }
            }
            CallAudioPrepared(recorder, track, frameBytes, frameSizeInSamples)
        }
        // Only the mode and focus changes need undoing here, since the failed block already
        // released any partial objects.
        val prepared2 = prepared.getOrNull()
        if (prepared2 == null) {
            restoreAudioSession()
            onInputUnavailable?.invoke()
            return false
        }
        val record = prepared2.record
        val track = prepared2.track
        // Shadows the property with the same 320-sample value taken from the prepared result.
        val frameSamples = prepared2.frameSamples

        audioRecord = record
        audioTrack = track
        // The buffer is reused across restarts when its size still matches. Only the indexes are
        // reset.
        synchronized(playbackLock) {
            if (playbackBuffer?.size != playbackCapacitySamples) {
                playbackBuffer = ShortArray(playbackCapacitySamples)
            }
            clearPlaybackLocked()
        }
        // The effects attach to the recorder's session. In RAW_PCM they are created but left
        // disabled. create() returns null where an effect is unsupported.
        val processorsEnabled = processingMode == ProcessingMode.VOICE_CHAT
        echoCanceler = AcousticEchoCanceler.create(record.audioSessionId)?.apply { enabled = processorsEnabled }
        noiseSuppressor = NoiseSuppressor.create(record.audioSessionId)?.apply { enabled = processorsEnabled }
        autoGainControl = AutomaticGainControl.create(record.audioSessionId)?.apply { enabled = processorsEnabled }

        // stop() here releases the recorder, the track and the effects, and restores the session.
        // isRunning is still false at this point.
        val started = runCatching {
            record.startRecording()
            track.play()
        }
        val startFailure = started.exceptionOrNull()
        if (startFailure != null) {
            AppLog.e(LOG_TAG, "start audio IO failed", startFailure)
            stop()
            onInputUnavailable?.invoke()
            return false
        }
        // Must be set before launching, because both loops exit as soon as they see it false.
        isRunning = true

        playbackJob = scope.launch {
            val buffer = ShortArray(frameSamples)
            // Each pass writes exactly one frame to the track, with zeros padding any shortfall,
            // so WRITE_BLOCKING paces this loop.
            while (isActive && isRunning) {
                val sampleCount = synchronized(playbackLock) {
                    // While not primed, the loop waits, polling every 20 ms and waking early when
                    // enqueuePlayback() or stop() notifies. wait() releases the lock so producers
                    // can append.
                    while (
                        isActive &&
                        isRunning &&
                        !playbackPrimed &&
                        playbackQueuedSamples < playbackResumeThresholdSamples
                    ) {
                        try {
                            playbackLock.wait(20)
                        } catch (_: InterruptedException) {
                            Thread.currentThread().interrupt()
                        }
                    }
                    // stop() sets isRunning false and notifies, which breaks the wait. A count of
                    // 0 then skips the read.
                    if (!isRunning) {
                        return@synchronized 0
                    }
                    // Example: with 1144 samples queued, playback becomes primed and a full
                    // 320-sample frame is read.
                    if (!playbackPrimed && playbackQueuedSamples >= playbackResumeThresholdSamples) {
                        playbackPrimed = true
                    }
                    // Takes up to one frame. A leftover smaller than a frame is still played, but
                    // it unprimes playback so the next frame waits for the threshold again.
                    val queued = if (playbackPrimed) minOf(frameSamples, playbackQueuedSamples) else 0
                    if (queued > 0) {
                        readPlaybackLocked(buffer, queued)
                        if (queued < frameSamples) {
                            playbackPrimed = false
                        }
                    }
                    queued
                }
                // Any frame not filled from the queue counts as an underrun. The stale tail of the
                // reused buffer is zeroed.
                if (sampleCount < frameSamples) {
                    synchronized(playbackLock) {
                        playbackUnderrunTotal++
                    }
                    buffer.fill(0, sampleCount, frameSamples)
                }
                // Writes happen outside the lock so a blocking write never stalls
                // enqueuePlayback().
                writeSamples(track, buffer, frameSamples)
                playFramesTotal++
            }
        }

        captureJob = scope.launch {
            val buffer = ShortArray(frameSamples)
            while (isActive && isRunning) {
                var offset = 0
                // Accumulates reads until a whole frame is filled. A zero or negative (error)
                // result backs off for 4 ms instead of spinning.
                while (isActive && isRunning && offset < buffer.size) {
                    val read = record.read(buffer, offset, buffer.size - offset, AudioRecord.READ_BLOCKING)
                    if (read > 0) {
                        offset += read
                    } else {
                        delay(4)
                    }
                }
                // A partial frame left when the loop is stopped is discarded.
                if (offset == buffer.size) {
                    // Copied because the buffer is refilled on the next pass while receivers may
                    // still hold the frame.
                    val frame = buffer.copyOf()
                    // Muting still emits frames, zeroed, so the receiver keeps a steady frame
                    // rate.
                    if (isMuted) {
                        frame.fill(0)
                    }
                    onPcmFrame?.invoke(frame)
                    if (onPcmFrame == null) {
                        onFrame?.invoke(frame.toByteArrayLittleEndian())
                    }
                    captureFramesTotal++
                }
            }
        }
        // Returns immediately while DEBUG_STATS_ENABLED is false.
        startDebugTimerIfNeeded()
        return true
    }

    fun stop() {
        // Cleared first so both loops stop even if a blocking read or write returns after
        // cancellation.
        isRunning = false
        captureJob?.cancel()
        captureJob = null
        playbackJob?.cancel()
        playbackJob = null
        debugJob?.cancel()
        debugJob = null

        // notifyAll wakes a playback loop parked in wait(), so it can see isRunning is false.
        synchronized(playbackLock) {
            clearPlaybackLocked()
            playbackLock.notifyAll()
        }

        // Wrapped because stop() and pause() throw IllegalStateException on objects that never
        // started, which happens on start()'s failure path.
        runCatching { audioRecord?.stop() }
        runCatching { audioTrack?.pause() }

        // The effects are released before the recorder they are attached to.
        echoCanceler?.release()
        noiseSuppressor?.release()
        autoGainControl?.release()
        echoCanceler = null
        noiseSuppressor = null
        autoGainControl = null

        audioRecord?.release()
        audioTrack?.release()
        audioRecord = null
        audioTrack = null
        // Undoes prepareAudioSession() last, after all audio objects are gone.
        restoreAudioSession()
    }

    /**
     * After release, the scope is cancelled and coroutines launched by a later start() will not
     * run.
     */
    fun release() {
        stop()
        scope.cancel()
    }

    /**
     * Takes effect on the next captured frame.
     */
    fun setMuted(muted: Boolean) {
        isMuted = muted
    }

    /**
     * The flag is stored so that prepareAudioSession() applies it on the next start(). It is
     * applied immediately only while a session is active.
     */
    fun setSpeakerEnabled(enabled: Boolean) {
        isSpeakerEnabled = enabled
        val manager = audioManager ?: return
        runCatching { manager.isSpeakerphoneOn = enabled }
    }

    /**
     * Frames arriving while stopped are discarded rather than buffered.
     */
    fun handleFrame(data: ByteArray) {
        if (!isRunning) return
        // An odd trailing byte is dropped, and a one-byte input yields no samples.
        val samples = data.toShortArrayLittleEndian()
        if (samples.isEmpty()) return
        enqueuePlayback(samples)
    }

    private fun prepareAudioSession() {
        // When no AudioManager is available, session setup and restore are both skipped.
        val manager = context.getSystemService(AudioManager::class.java) ?: return
        audioManager = manager

        // Saved only when unset, so repeated prepares without a restore keep the original values.
        if (previousAudioMode == null) {
            previousAudioMode = manager.mode
        }
        if (previousSpeakerState == null) {
            previousSpeakerState = manager.isSpeakerphoneOn
        }
        // Communication mode is set before the speaker route, and both are undone in
        // restoreAudioSession().
        manager.mode = AudioManager.MODE_IN_COMMUNICATION
        runCatching { manager.isSpeakerphoneOn = isSpeakerEnabled }

        // Transient focus with voice-communication attributes matches the AudioTrack's attributes.
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .build()
        focusRequest = request
        runCatching { manager.requestAudioFocus(request) }
    }

    private fun restoreAudioSession() {
        // With no manager, nothing was changed, so there is nothing to undo.
        val manager = audioManager ?: return
        focusRequest?.let { runCatching { manager.abandonAudioFocusRequest(it) } }
        focusRequest = null
        // The speaker is restored before the mode, the reverse of the order in
        // prepareAudioSession().
        previousSpeakerState?.let { manager.isSpeakerphoneOn = it }
        previousAudioMode?.let { manager.mode = it }
        previousSpeakerState = null
        previousAudioMode = null
        audioManager = null
    }

    /**
     * Carries the objects built in the runCatching block out to start().
     */
    private data class CallAudioPrepared(
        val record: AudioRecord,
        val track: AudioTrack,
        val frameBytes: Int,
        val frameSamples: Int,
    )

    /**
     * Copy of the playback counters taken under playbackLock, so each log line reports one
     * consistent state.
     */
    private data class PlaybackDebugSnapshot(
        val playbackQueuedSamples: Int,
        val playbackDropTotal: Int,
        val playbackUnderrunTotal: Int,
        val playbackOverflowTrimEvents: Int,
        val playbackSoftTrimEvents: Int,
        val playbackHardTrimEvents: Int,
    )

    /**
     * Two bytes per sample, low byte first. For example, sample 0x0102 becomes bytes 02 01.
     */
    private fun ShortArray.toByteArrayLittleEndian(): ByteArray {
        val bytes = ByteArray(size * 2)
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        forEach { value -> buffer.putShort(value) }
        return bytes
    }

    private fun ByteArray.toShortArrayLittleEndian(): ShortArray {
        if (isEmpty()) return ShortArray(0)
        // Example: 5 bytes give 2 samples, and the fifth byte is ignored.
        val sampleCount = size / 2
        if (sampleCount <= 0) return ShortArray(0)
        val output = ShortArray(sampleCount)
        val buffer = ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN)
        var index = 0
        while (buffer.remaining() >= 2 && index < sampleCount) {
            output[index++] = buffer.short
        }
        // Always equals sampleCount here, because the buffer holds at least 2 * sampleCount bytes.
        return if (index == sampleCount) output else output.copyOf(index)
    }

    /**
     * Keeps the newest audio when the queue overflows: the oldest samples are dropped first, and
     * the queue is cut back to the target when it grows past the hard maximum.
     */
    private fun enqueuePlayback(samples: ShortArray) {
        synchronized(playbackLock) {
            val buffer = playbackBuffer ?: return
            // A chunk as large as the whole ring replaces the queue with its newest 32000 samples.
            if (samples.size >= buffer.size) {
                val tail = samples.copyOfRange(samples.size - buffer.size, samples.size)
                clearPlaybackLocked()
                writePlaybackLocked(tail)
                playbackLock.notifyAll()
                return
            }

            // Example: 31900 queued and 320 arriving leaves 100 free, so the 220 oldest samples
            // are dropped as an overflow.
            val freeSpace = buffer.size - playbackQueuedSamples
            if (samples.size > freeSpace) {
                val dropSamples = samples.size - freeSpace
                if (dropSamples > 0) {
                    dropOldestPlaybackLocked(dropSamples, PlaybackTrimReason.OVERFLOW)
                }
            }

            writePlaybackLocked(samples)
            // Example in VOICE_CHAT: 5700 queued plus 320 arriving gives 6020, which exceeds 5760,
            // so 4260 samples are dropped to leave 1760 (110 ms).
            if (playbackQueuedSamples > playbackHardMaxSamples) {
                dropOldestPlaybackLocked(
                    playbackQueuedSamples - playbackTargetSamples,
                    PlaybackTrimReason.HARD_TRIM,
                )
            }
            // Wakes the playback loop if it is waiting for the resume threshold.
            playbackLock.notifyAll()
        }
    }

    /**
     * Copies in at most two pieces, split where the ring wraps. The queued count is capped at
     * capacity.
     */
    private fun writePlaybackLocked(samples: ShortArray) {
        val buffer = playbackBuffer ?: return
        var remaining = samples.size
        var sourceOffset = 0
        while (remaining > 0) {
            // Example: with the write index at 31900, 320 samples go as 100 at the end and 220
            // from index 0, leaving the write index at 220.
            val chunk = minOf(remaining, buffer.size - playbackWriteIndex)
            samples.copyInto(
                destination = buffer,
                destinationOffset = playbackWriteIndex,
                startIndex = sourceOffset,
                endIndex = sourceOffset + chunk,
            )
            playbackWriteIndex = (playbackWriteIndex + chunk) % buffer.size
            playbackQueuedSamples = minOf(buffer.size, playbackQueuedSamples + chunk)
            sourceOffset += chunk
            remaining -= chunk
        }
    }

    /**
     * The caller passes no more than the queued count, read from playbackReadIndex with the same
     * wrap split as writes.
     */
    private fun readPlaybackLocked(destination: ShortArray, sampleCount: Int) {
        val buffer = playbackBuffer ?: return
        var remaining = sampleCount
        var destinationOffset = 0
        while (remaining > 0) {
            val chunk = minOf(remaining, buffer.size - playbackReadIndex)
            buffer.copyInto(
                destination = destination,
                destinationOffset = destinationOffset,
                startIndex = playbackReadIndex,
                endIndex = playbackReadIndex + chunk,
            )
            playbackReadIndex = (playbackReadIndex + chunk) % buffer.size
            playbackQueuedSamples = max(0, playbackQueuedSamples - chunk)
            destinationOffset += chunk
            remaining -= chunk
        }
    }

    /**
     * Discards by advancing the read index only. The count is capped at what is queued, and each
     * call adds one event to the counter for its reason.
     */
    private fun dropOldestPlaybackLocked(sampleCount: Int, reason: PlaybackTrimReason) {
        val buffer = playbackBuffer ?: return
        if (sampleCount <= 0 || playbackQueuedSamples <= 0) return
        val toDrop = minOf(sampleCount, playbackQueuedSamples)
        playbackDropTotal += toDrop
        when (reason) {
            PlaybackTrimReason.OVERFLOW -> playbackOverflowTrimEvents += 1
            PlaybackTrimReason.SOFT_TRIM -> playbackSoftTrimEvents += 1
            PlaybackTrimReason.HARD_TRIM -> playbackHardTrimEvents += 1
        }
        playbackReadIndex = (playbackReadIndex + toDrop) % buffer.size
        playbackQueuedSamples -= toDrop
        // An emptied queue resets the indexes to 0 and unprimes playback, so it rebuffers to the
        // threshold.
        if (playbackQueuedSamples <= 0) {
            clearPlaybackLocked()
        }
    }

    /**
     * Resets only the indexes and flags. Old samples stay in the array but fall outside the queued
     * range.
     */
    private fun clearPlaybackLocked() {
        playbackReadIndex = 0
        playbackWriteIndex = 0
        playbackQueuedSamples = 0
        playbackPrimed = false
    }

    private enum class PlaybackTrimReason {
        OVERFLOW,
        SOFT_TRIM,
        HARD_TRIM,
    }

    /**
     * Loops because a blocking write may accept fewer samples than asked. A zero or negative
     * result abandons the rest of the frame.
     */
    private fun writeSamples(track: AudioTrack, samples: ShortArray, count: Int) {
        var offset = 0
        while (offset < count) {
            val written = track.write(samples, offset, count - offset, AudioTrack.WRITE_BLOCKING)
            if (written <= 0) break
            offset += written
        }
    }

    private fun startDebugTimerIfNeeded() {
        // Periodic playback statistics logging is disabled.
        if (!DEBUG_STATS_ENABLED) return
        // Every 2 s, logs the change in each counter since the previous tick, plus the current
        // queue depth.
        debugJob = scope.launch {
            while (isActive && isRunning) {
                delay(2_000)
                val snapshot = synchronized(playbackLock) {
                    PlaybackDebugSnapshot(
                        playbackQueuedSamples = playbackQueuedSamples,
                        playbackDropTotal = playbackDropTotal,
                        playbackUnderrunTotal = playbackUnderrunTotal,
                        playbackOverflowTrimEvents = playbackOverflowTrimEvents,
                        playbackSoftTrimEvents = playbackSoftTrimEvents,
                        playbackHardTrimEvents = playbackHardTrimEvents,
                    )
                }
                // Example: 1760 queued samples at 16000 Hz is 110 ms.
                val playbackQueueMs = ((snapshot.playbackQueuedSamples.toDouble() / sampleRate.toDouble()) * 1000.0).toInt()
                val captureDelta = captureFramesTotal - lastDebugCaptureFrames
                val playDelta = playFramesTotal - lastDebugPlayFrames
                val pbDropDelta = snapshot.playbackDropTotal - lastDebugPbDrop
                val pbUndDelta = snapshot.playbackUnderrunTotal - lastDebugPbUnd
                val pbOverflowDelta = snapshot.playbackOverflowTrimEvents - lastDebugPbOverflowTrim
                val pbSoftDelta = snapshot.playbackSoftTrimEvents - lastDebugPbSoftTrim
                val pbHardDelta = snapshot.playbackHardTrimEvents - lastDebugPbHardTrim
                lastDebugCaptureFrames = captureFramesTotal
                lastDebugPlayFrames = playFramesTotal
                lastDebugPbDrop = snapshot.playbackDropTotal
                lastDebugPbUnd = snapshot.playbackUnderrunTotal
                lastDebugPbOverflowTrim = snapshot.playbackOverflowTrimEvents
                lastDebugPbSoftTrim = snapshot.playbackSoftTrimEvents
                lastDebugPbHardTrim = snapshot.playbackHardTrimEvents
                AppLog.d(
                    LOG_TAG,
                    "audio dbg 2s: capCb+${captureDelta} playCb+${playDelta} pbS=${snapshot.playbackQueuedSamples} pbMs=${playbackQueueMs} pbDrop+${pbDropDelta} pbUnd+${pbUndDelta} trimOv+${pbOverflowDelta} trimSoft+${pbSoftDelta} trimHard+${pbHardDelta} running=${isRunning} muted=${isMuted} speaker=${isSpeakerEnabled} mode=${processingMode} sr=${sampleRate}",
                )
            }
        }
    }

    /**
     * Selects the recording source, whether echo, noise and gain effects are enabled, and how much
     * audio playback buffers.
     */
    enum class ProcessingMode {
        VOICE_CHAT,
        RAW_PCM,
    }

    companion object {
        private const val LOG_TAG = "WhisperVoiceStreamAndroid"
        private const val DEBUG_STATS_ENABLED = false
    }
}
