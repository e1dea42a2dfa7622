/*
 * Tracks in-memory video publish jobs for the feed and runs each upload on a main-thread coroutine
 * scope. startPublish puts a Preparing job at the head of the list, launches publishDraftVideo and
 * routes its progress callbacks into updateJob, which swaps in a changed copy of the matching job.
 * On success it emits the published item, marks the job Done and drops it after 1.8 s. On failure
 * it deletes the draft's source file, emits the error message, marks the job Failed and drops it
 * after 6 s. Observers read the jobs state and the two event streams.
 */
package com.melrarix.app.ui.feed

import android.graphics.Bitmap
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.logging.AppLog
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.network.ApiErrorParser
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal object FeedPublishProgressStore {
    private const val TAG = "FeedPublishAndroid"

    internal data class Job(
        val id: String,
        val stage: Stage,
        val progress: Float? = null,
        val errorText: String? = null
    ) {
        /**
         * Done and Failed are the only end states; primaryActiveJob skips jobs in them.
         */
        val isTerminal: Boolean get() = stage == Stage.Done || stage == Stage.Failed
    }

    internal enum class Stage {
        Preparing,
        Uploading,
        Processing,
        Done,
        Failed
    }

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope and the other
     * publishes and cleanups.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val jobsState = MutableStateFlow<List<Job>>(emptyList())
    /**
     * With no replay, an event emitted while nothing collects is dropped. The buffer of 8 only
     * lets tryEmit return without waiting on slow collectors.
     */
    private val publishedEventsFlow = MutableSharedFlow<ProfileMediaItemDto>(extraBufferCapacity = 8)
    private val failureEventsFlow = MutableSharedFlow<String>(extraBufferCapacity = 8)

    val jobs: StateFlow<List<Job>> = jobsState.asStateFlow()
    val publishedEvents: SharedFlow<ProfileMediaItemDto> = publishedEventsFlow.asSharedFlow()
    val failureEvents: SharedFlow<String> = failureEventsFlow.asSharedFlow()

    val primaryActiveJob: Job?
        get() = jobsState.value.firstOrNull { !it.isTerminal }

    fun startPublish(
        container: AppContainer,
        draft: FeedVideoDraft,
        coverBitmap: Bitmap?,
        caption: String,
        audience: String,
        showInProfile: Boolean,
        allowLikes: Boolean,
        allowComments: Boolean,
        allowReposts: Boolean
    ): String {
        val jobId = UUID.randomUUID().toString()
        // Newest first: the list order is the reverse of start order.
        jobsState.value = listOf(Job(id = jobId, stage = Stage.Preparing)) + jobsState.value
        AppLog.d(TAG, "startPublish jobId=$jobId file=${draft.sourceFile.absolutePath} size=${draft.sourceFile.length()} audience=$audience showInProfile=$showInProfile likes=$allowLikes comments=$allowComments reposts=$allowReposts")
        scope.launch {
            try {
                val publishedItem = publishDraftVideo(
                    container = container,
                    draft = draft,
                    caption = caption,
                    audience = audience,
                    showInProfile = showInProfile,
                    allowLikes = allowLikes,
                    allowComments = allowComments,
                    allowReposts = allowReposts,
                    coverBitmap = coverBitmap,
                    onProgress = { stage, fraction, errorText ->
                        updateJob(jobId, stage, fraction, errorText)
                    }
                )
                AppLog.d(TAG, "publishSuccess jobId=$jobId mediaId=${publishedItem.id}")
                publishedEventsFlow.tryEmit(publishedItem)
                updateJob(jobId, Stage.Done, 1f, null)
                // Done jobs stay visible for 1800 ms before removal.
                scheduleCleanup(jobId, 1800)
            } catch (error: Throwable) {
                val message = ApiErrorParser.toMessage(error)
                AppLog.e(TAG, "publishFailed jobId=$jobId message=$message", error)
                // Only the failure path deletes the source file here.
                cleanupFeedPublishTempFile(draft.sourceFile)
                failureEventsFlow.tryEmit(message)
                updateJob(jobId, Stage.Failed, null, message)
                scheduleCleanup(jobId, 6000)
            }
        }
        return jobId
    }

    fun cancelJob(id: String) {
        // Only removes the entry. The launched publish keeps running, and its later updateJob
        // calls match no id and leave the list as it is.
        jobsState.value = jobsState.value.filterNot { it.id == id }
    }

    private fun updateJob(
        id: String,
        stage: Stage,
        progress: Float?,
        errorText: String?
    ) {
        AppLog.d(TAG, "updateJob jobId=$id stage=$stage progress=$progress error=$errorText")
        jobsState.value = jobsState.value.map { job ->
            if (job.id == id) {
                job.copy(
                    stage = stage,
                    progress = progress?.coerceIn(0f, 1f),
                    errorText = errorText
                )
            } else {
                job
            }
        }
    }

    private fun scheduleCleanup(id: String, delayMs: Long) {
        scope.launch {
            delay(delayMs)
            // This does nothing if the job was already removed, for example by cancelJob.
            jobsState.value = jobsState.value.filterNot { it.id == id }
        }
    }
}
