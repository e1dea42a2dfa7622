/*
 * Downloads chat message attachments into app-private storage, exposes each one's progress through
 * a Compose-observable state map, and limits how many downloads run at once based on the active
 * network. Callers ask for a download through ensureDownloaded or ensureAutoDownloaded, which put
 * the attachment in pendingQueue. drainQueue then launches coroutines on an IO scope, and each
 * finished job calls drainQueue again so the queue keeps moving. Every attachment is addressed by
 * a SHA-1 key built from its most stable identity. Lookups also try other key schemes and a cache
 * directory, and move any file they find to the current location. Keys the user cancelled are
 * stored in shared preferences, so auto-download keeps skipping them across restarts until an
 * explicit download request clears them.
 */
package com.melrarix.app.core.media

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.compose.runtime.mutableStateMapOf
import com.melrarix.app.core.model.MessageAttachmentDto
import com.melrarix.app.core.session.SessionStore
import com.melrarix.app.core.settings.AppMediaAutoDownloadOption
import com.melrarix.app.core.settings.AppSettingsStore
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

class ChatAttachmentDownloadStore(
    context: Context,
    private val sessionStore: SessionStore,
    private val appSettingsStore: AppSettingsStore
) {
    private val appContext = context.applicationContext
    /**
     * These preferences hold only the set of user-paused keys.
     */
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed download from cancelling the scope and the downloads running
     * beside it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Running jobs by attachment key; drainQueue compares its size against the concurrency limit.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    /**
     * In-flight OkHttp calls by key, so cancelDownload and clearAll can abort a blocking execute
     * or read that coroutine cancellation alone does not interrupt.
     */
    private val calls = ConcurrentHashMap<String, Call>()
    /**
     * Snapshot state map, so composables that read stateFor recompose when an entry changes.
     */
    private val states = mutableStateMapOf<String, DownloadState>()
    private val downloadsDir = File(appContext.filesDir, "chat-attachment-downloads").apply { mkdirs() }
    /**
     * Only searched, migrated from and cleared; new downloads are always written to downloadsDir.
     */
    private val legacyDownloadsDir = File(appContext.cacheDir, "chat-attachment-downloads").apply { mkdirs() }
    private val client = OkHttpClient.Builder().build()
    private val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Insertion-ordered, so downloads start in request order; re-queuing a key replaces its value
     * without moving it. Access is guarded by synchronized(pendingQueue).
     */
    private val pendingQueue = LinkedHashMap<String, MessageAttachmentDto>()
    /**
     * Loaded once from preferences; each change is written back through persistPausedKeys.
     */
    private val userPausedKeys = linkedSetOf<String>().apply {
        addAll(prefs.getStringSet(KEY_USER_PAUSED_DOWNLOADS, emptySet()).orEmpty())
    }

    enum class Status { Idle, Downloading, Downloaded, Failed }

    data class DownloadState(
        val status: Status = Status.Idle,
        val progress: Float = 0f,
        val localUri: String? = null
    )

    /**
     * A file on disk wins over any in-memory state except a Downloaded entry that already has a
     * URI. For example, a file kept from an earlier run reports Downloaded with progress 1 even
     * when the map has no entry. Calling this can move files, because localUriFor migrates them.
     */
    fun stateFor(attachment: MessageAttachmentDto): DownloadState {
        val key = attachmentKey(attachment)
        val current = states[key]
        if ((current?.status != Status.Downloaded || current.localUri == null)) {
            val existing = localUriFor(attachment)
            if (existing != null) {
                return DownloadState(status = Status.Downloaded, progress = 1f, localUri = existing)
            }
        }
        return current ?: DownloadState()
    }

    /**
     * Returns a file URI string, or null when no copy exists under any candidate key in either
     * directory.
     */
    fun localUriFor(attachment: MessageAttachmentDto): String? {
        val target = ensurePrimaryLocalFile(attachment)
            ?: localFileFor(attachment).takeIf(File::exists)
            ?: return null
        return target.takeIf { it.exists() }?.toURI()?.toString()
    }

    /**
     * An explicit request clears the user pause first, so later auto-downloads are allowed again.
     * A key that is already downloaded or running is left as it is.
     */
    fun ensureDownloaded(attachment: MessageAttachmentDto) {
        val key = attachmentKey(attachment)
        if (userPausedKeys.remove(key)) {
            persistPausedKeys()
        }
        val current = stateFor(attachment)
        if (current.status == Status.Downloaded || current.status == Status.Downloading) return
        synchronized(pendingQueue) {
            pendingQueue[key] = attachment
        }
        drainQueue()
    }

    /**
     * The pause check comes before the network policy, so a cancelled attachment stays off even on
     * Wi-Fi.
     */
    fun ensureAutoDownloaded(attachment: MessageAttachmentDto) {
        if (isUserPaused(attachment)) return
        if (!shouldAutoDownload(attachment)) return
        ensureDownloaded(attachment)
    }

    /**
     * The key is marked paused before work stops, so ensureAutoDownloaded will not restart it.
     */
    fun cancelDownload(attachment: MessageAttachmentDto) {
        val key = attachmentKey(attachment)
        userPausedKeys += key
        persistPausedKeys()
        synchronized(pendingQueue) {
            pendingQueue.remove(key)
        }
        // Both the job and the call are cancelled, because the call may be blocked in network I/O.
        jobs.remove(key)?.cancel()
        calls.remove(key)?.cancel()
        states[key] = DownloadState(status = Status.Idle)
        // Finished and partial files are deleted under every candidate key in downloadsDir; the
        // legacy directory is not touched here.
        attachmentKeyCandidates(attachment).forEach { candidateKey ->
            localFileForKey(candidateKey, attachment).takeIf(File::exists)?.delete()
            tempFileForKey(candidateKey).takeIf(File::exists)?.delete()
        }
    }

    fun isUserPaused(attachment: MessageAttachmentDto): Boolean {
        return userPausedKeys.contains(attachmentKey(attachment))
    }

    /**
     * Counts downloadsDir only, including any .part files; the legacy cache directory is not
     * included.
     */
    suspend fun diskUsage(): Long = withContext(Dispatchers.IO) {
        downloadsDir.walkBottomUp().sumOf { if (it.isFile) it.length() else 0L }
    }

    /**
     * Work is cancelled before the directories are deleted; the Boolean result is that of the
     * final mkdirs call.
     */
    suspend fun clearAll(): Boolean = withContext(Dispatchers.IO) {
        jobs.values.forEach { it.cancel() }
        jobs.clear()
        calls.values.forEach { it.cancel() }
        calls.clear()
        synchronized(pendingQueue) {
            pendingQueue.clear()
        }
        userPausedKeys.clear()
        persistPausedKeys()
        states.clear()
        downloadsDir.deleteRecursively()
        downloadsDir.mkdirs()
        legacyDownloadsDir.deleteRecursively()
        legacyDownloadsDir.mkdirs()
    }

    // Starts queued downloads until the current network's concurrency limit is reached.
    private fun drainQueue() {
        // coerceAtLeast(1) lets one download run even when the configured limit is zero or
        // negative.
        val limit = currentConcurrentLimit().coerceAtLeast(1)
        while (jobs.size < limit) {
            val nextEntry = synchronized(pendingQueue) {
                // The return exits drainQueue when no queued key is free to start; keys that
                // already have a job are skipped.
                val entry = pendingQueue.entries.firstOrNull { !jobs.containsKey(it.key) } ?: return
                val next = entry.key to entry.value
                pendingQueue.remove(next.first)
                next
            }
            val key = nextEntry.first
            val attachment = nextEntry.second
            // LAZY start puts the job into jobs before it runs. Otherwise a job that finished
            // quickly could run its finally before jobs[key] = job, leaving a stale entry that
            // holds a slot.
            val job = scope.launch(start = CoroutineStart.LAZY) {
                states[key] = DownloadState(status = Status.Downloading)
                try {
                    val local = downloadAttachment(key, attachment) { progress ->
                        states[key] = DownloadState(status = Status.Downloading, progress = progress)
                    }
                    states[key] = DownloadState(status = Status.Downloaded, progress = 1f, localUri = local)
                } catch (error: Throwable) {
                    // Cancellation, or a coroutine that is no longer active, ends in Idle rather
                    // than Failed, so a user cancel is not shown as an error.
                    states[key] = if (error !is CancellationException && isActive) {
                        DownloadState(status = Status.Failed)
                    } else {
                        DownloadState(status = Status.Idle)
                    }
                } finally {
                    // Removes the entry only while it still holds this job, so a newer job for the
                    // same key is left alone; drainQueue then fills the freed slot.
                    val self = coroutineContext[Job]
                    if (self != null && jobs.remove(key, self)) {
                        calls.remove(key)
                    }
                    drainQueue()
                }
            }
            jobs[key] = job
            job.start()
        }
    }

    private fun shouldAutoDownload(attachment: MessageAttachmentDto): Boolean {
        // With no active network the option is null, so nothing auto-downloads.
        val option = currentAutoDownloadOption() ?: return false
        return when (option) {
            AppMediaAutoDownloadOption.OFF -> false
            AppMediaAutoDownloadOption.PHOTOS_ONLY -> isImageAttachment(attachment)
            AppMediaAutoDownloadOption.PHOTOS_VIDEOS ->
                isImageAttachment(attachment) || isVideoAttachment(attachment)
            AppMediaAutoDownloadOption.PHOTOS_VIDEOS_FILES -> true
        }
    }

    private fun currentConcurrentLimit(): Int {
        // With no usable network, the cellular limit is used.
        val policy = currentNetworkPolicy() ?: return appSettingsStore.maxConcurrentDownloadsCellular
        return if (policy.usesWifiProfile) appSettingsStore.maxConcurrentDownloadsWifi
        else appSettingsStore.maxConcurrentDownloadsCellular
    }

    private fun currentAutoDownloadOption(): AppMediaAutoDownloadOption? {
        return currentNetworkPolicy()?.autoDownloadOption
    }

    // Wi-Fi and Ethernet use the Wi-Fi profile; cellular or metered networks use the cellular
    // profile, which is turned off while roaming unless roaming downloads are allowed.
    private fun currentNetworkPolicy(): NetworkPolicy? {
        val network = connectivityManager.activeNetwork ?: return null
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return null
        // Ethernet counts as Wi-Fi, and Wi-Fi wins when cellular transport is also present.
        val isWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        // A network that is neither Wi-Fi nor cellular counts as metered only when the system
        // reports it metered; unmetered ones fall to the Wi-Fi profile in the else branch.
        val isMetered = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            (!isWifi && connectivityManager.isActiveNetworkMetered)
        // Roaming can only be detected on API 28 and later; older devices are always treated as
        // not roaming.
        val isRoaming = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
        return when {
            isWifi -> NetworkPolicy(
                usesWifiProfile = true,
                autoDownloadOption = appSettingsStore.mediaAutoDownloadWifi
            )
            isMetered -> {
                // Roaming turns off auto-download only; the concurrency limit still comes from the
                // cellular settings.
                val option = if (isRoaming && !appSettingsStore.autoDownloadInRoaming) {
                    AppMediaAutoDownloadOption.OFF
                } else {
                    appSettingsStore.mediaAutoDownloadCellular
                }
                NetworkPolicy(usesWifiProfile = false, autoDownloadOption = option)
            }
            else -> NetworkPolicy(
                usesWifiProfile = true,
                autoDownloadOption = appSettingsStore.mediaAutoDownloadWifi
            )
        }
    }

    private fun isImageAttachment(attachment: MessageAttachmentDto): Boolean {
        // The type comparison ignores case, but the MIME prefix check is case-sensitive.
        return attachment.type.equals("IMAGE", ignoreCase = true) ||
            attachment.mimeType?.startsWith("image/") == true
    }

    private fun isVideoAttachment(attachment: MessageAttachmentDto): Boolean {
        return attachment.type.equals("VIDEO", ignoreCase = true) ||
            attachment.mimeType?.startsWith("video/") == true
    }

    /**
     * Returns at once if a file already exists. Otherwise it streams into key.part and then
     * renames that to the final name, so a partial download never sits at the target path.
     */
    private suspend fun downloadAttachment(
        key: String,
        attachment: MessageAttachmentDto,
        onProgress: (Float) -> Unit
    ): String = withContext(Dispatchers.IO) {
        ensurePrimaryLocalFile(attachment)?.takeIf { it.exists() }?.let { return@withContext it.toURI().toString() }
        val target = localFileFor(attachment)
        if (target.exists()) return@withContext target.toURI().toString()
        val temp = tempFileFor(attachment)
        temp.parentFile?.mkdirs()
        // A leftover .part file is discarded; downloads do not resume.
        if (temp.exists()) temp.delete()

        val sourceUrl = resolveRemoteUrl(attachment.url)
        val request = Request.Builder()
            .url(sourceUrl)
            .apply {
                val parsedUrl = sourceUrl.toHttpUrlOrNull()
                // Session headers are added only when shouldAttachMelrarixMediaHeaders accepts the
                // parsed URL; a URL that fails to parse gets none.
                if (parsedUrl != null && shouldAttachMelrarixMediaHeaders(parsedUrl, sessionStore)) {
                    buildMelrarixMediaHeaders(sessionStore).forEach { (name, value) ->
                        header(name, value)
                    }
                }
            }
            .build()
        val call = client.newCall(request)
        // Registered before execute, so cancelDownload can abort it.
        calls[key] = call
        // Catches a cancel that came before the call was registered, which calls.remove would have
        // missed.
        coroutineContext.ensureActive()
        call.execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("Download failed with ${response.code}")
            }
            val body = response.body ?: throw IllegalStateException("Empty response body")
            // An unknown length (-1) becomes 0, which turns off progress updates. With a known
            // length, 2,000 of 8,000 bytes reports 0.25.
            val contentLength = body.contentLength().coerceAtLeast(0L)
            body.byteStream().use { input ->
                temp.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var total = 0L
                    while (true) {
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read <= 0) break
                        output.write(buffer, 0, read)
                        total += read
                        if (contentLength > 0L) {
                            onProgress((total.toFloat() / contentLength.toFloat()).coerceIn(0f, 1f))
                        }
                    }
                    output.flush()
                }
            }
        }
        // Conditional remove, so a newer call for the same key is kept.
        calls.remove(key, call)
        // One last check, so a download cancelled during the final read is not renamed into place.
        coroutineContext.ensureActive()
        // Falls back to copy-then-delete when the rename fails.
        if (!temp.renameTo(target)) {
            temp.copyTo(target, overwrite = true)
            temp.delete()
        }
        target.toURI().toString()
    }

    private fun resolveRemoteUrl(raw: String): String {
        return resolveMelrarixMediaUrl(raw, sessionStore)
    }

    private fun localFileFor(attachment: MessageAttachmentDto): File {
        return localFileForKey(attachmentKey(attachment), attachment)
    }

    private fun localFileForKey(key: String, attachment: MessageAttachmentDto): File {
        // Extension order is: file name, then the URL path with the query stripped (at most 8
        // chars), then the MIME subtype, then "bin". For example, ".../clip.mp4?sig=x" with no
        // fileName gives "mp4". A name with no dot yields "", which fails the check and falls
        // through.
        val extension = attachment.fileName?.substringAfterLast('.', "")?.takeIf { isValidExtension(it) }
            ?: attachment.url.substringBefore('?').substringAfterLast('.', "").takeIf { isValidExtension(it) && it.length <= 8 }
            ?: guessExtension(attachment.mimeType)?.takeIf { isValidExtension(it) }
            ?: "bin"
        return File(downloadsDir, "$key.$extension")
    }

    private fun isValidExtension(value: String): Boolean {
        // Rejects separators and NUL, so the extension cannot add path segments to the file name.
        return value.isNotBlank() && value.none { it == '/' || it == '\\' || it == '\u0000' }
    }

    private fun tempFileFor(attachment: MessageAttachmentDto): File {
        return tempFileForKey(attachmentKey(attachment))
    }

    private fun tempFileForKey(key: String): File {
        return File(downloadsDir, "$key.part")
    }

    private fun persistPausedKeys() {
        prefs.edit().putStringSet(KEY_USER_PAUSED_DOWNLOADS, userPausedKeys.toSet()).apply()
    }

    private fun attachmentKey(attachment: MessageAttachmentDto): String {
        // The "v3|" prefix keeps these hashes apart from the unprefixed ones that
        // attachmentKeyCandidates also checks.
        return sha1("v3|${attachmentStableIdentity(attachment)}")
    }

    private fun attachmentStableIdentity(attachment: MessageAttachmentDto): String {
        // Order is: trimmed storageKey, then a positive id as "attachment:<id>", then the URL
        // without query or fragment, then the raw URL. For example, id 42 with no storageKey
        // hashes "v3|attachment:42".
        return attachment.storageKey?.trim()?.takeIf { it.isNotBlank() }
            ?: attachment.id.takeIf { it > 0 }?.let { "attachment:$it" }
            ?: normalizeRemoteIdentity(attachment.url)
            ?: attachment.url
    }

    // All keys under which a file for this attachment may have been stored.
    private fun attachmentKeyCandidates(attachment: MessageAttachmentDto): List<String> {
        // The linked set drops duplicates, such as the primary key produced again by a later
        // branch, and keeps the primary key first so it is searched first.
        val candidates = linkedSetOf<String>()
        candidates += attachmentKey(attachment)

        attachment.storageKey?.trim()?.takeIf { it.isNotBlank() }?.let { storageKey ->
            candidates += sha1("v3|$storageKey")
            candidates += sha1(storageKey)
        }
        normalizeRemoteIdentity(attachment.url)?.let { stableUrl ->
            candidates += sha1("v3|$stableUrl")
            candidates += sha1(stableUrl)
        }
        if (attachment.id > 0) {
            candidates += sha1("v3|attachment:${attachment.id}")
        }
        // Always added, even for id 0, as a hash of id, URL and thumbnail URL together.
        candidates += sha1("${attachment.id}|${attachment.url}|${attachment.thumbnailUrl.orEmpty()}")
        return candidates.toList()
    }

    // Moves a file found under another key or directory to the primary location.
    private fun ensurePrimaryLocalFile(attachment: MessageAttachmentDto): File? {
        val target = localFileFor(attachment)
        if (target.exists()) return target
        val existing = findExistingLocalFile(attachment) ?: return null
        // A found file at the target path needs no move.
        if (existing.absolutePath == target.absolutePath) return existing
        // If the copy throws, the file found at its old location is returned, provided it still
        // exists.
        return runCatching {
            if (!existing.renameTo(target)) {
                existing.copyTo(target, overwrite = true)
                existing.delete()
            }
            target
        }.getOrElse { existing }.takeIf(File::exists)
    }

    private fun findExistingLocalFile(attachment: MessageAttachmentDto): File? {
        // For each candidate in order, it tries the exact name in both directories, then any file
        // named key plus a dot with another extension, skipping .part files. Each candidate lists
        // both directories again.
        for (candidateKey in attachmentKeyCandidates(attachment)) {
            localFileForKey(candidateKey, attachment).takeIf(File::exists)?.let { return it }
            legacyLocalFileForKey(candidateKey, attachment).takeIf(File::exists)?.let { return it }
            downloadsDir.listFiles()
                ?.firstOrNull { candidate ->
                    candidate.isFile &&
                        !candidate.name.endsWith(".part") &&
                        candidate.name.startsWith("$candidateKey.")
                }
                ?.let { return it }
            legacyDownloadsDir.listFiles()
                ?.firstOrNull { candidate ->
                    candidate.isFile &&
                        !candidate.name.endsWith(".part") &&
                        candidate.name.startsWith("$candidateKey.")
                }
                ?.let { return it }
        }
        return null
    }

    private fun legacyLocalFileForKey(key: String, attachment: MessageAttachmentDto): File {
        val extension = attachment.fileName?.substringAfterLast('.', "")?.takeIf { isValidExtension(it) }
            ?: attachment.url.substringBefore('?').substringAfterLast('.', "").takeIf { isValidExtension(it) && it.length <= 8 }
            ?: guessExtension(attachment.mimeType)?.takeIf { isValidExtension(it) }
            ?: "bin"
        return File(legacyDownloadsDir, "$key.$extension")
    }

    private fun normalizeRemoteIdentity(raw: String?): String? {
        val value = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return value.toHttpUrlOrNull()
            ?.newBuilder()
            ?.query(null)
            ?.fragment(null)
            ?.build()
            ?.toString()
            ?: value.substringBefore('#').substringBefore('?').takeIf { it.isNotBlank() }
    }

    private fun sha1(value: String): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(value.toByteArray())
        // Gives 40 lowercase hex characters; Locale.US keeps the digits ASCII.
        return digest.joinToString(separator = "") { "%02x".format(Locale.US, it) }
    }

    private fun guessExtension(mimeType: String?): String? {
        // The subtype is used as it is, so "image/jpeg" gives "jpeg" and "image/svg+xml" gives
        // "svg+xml".
        if (mimeType.isNullOrBlank()) return null
        return when {
            mimeType.startsWith("image/") -> mimeType.substringAfter('/')
            mimeType.startsWith("video/") -> mimeType.substringAfter('/')
            mimeType.startsWith("audio/") -> mimeType.substringAfter('/')
            else -> null
        }
    }

    companion object {
        private const val PREFS_NAME = "chat_attachment_download_store"
        private const val KEY_USER_PAUSED_DOWNLOADS = "user_paused_downloads"
    }

    /**
     * usesWifiProfile picks which concurrency limit applies; autoDownloadOption already accounts
     * for roaming.
     */
    private data class NetworkPolicy(
        val usesWifiProfile: Boolean,
        val autoDownloadOption: AppMediaAutoDownloadOption
    )
}
