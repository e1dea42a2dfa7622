/*
 * Caches and prefetches media: video bytes go into a Media3 disk cache limited by
 * least-recently-used eviction, and images go through Coil's memory and disk caches. Players from
 * createPlayer and background video prefetches read through the same cache and upstream chain, so
 * bytes a prefetch stored under a URL can be served when that URL plays. Each upstream request
 * passes a resolver that may add session media headers. The warm methods take capped subsets of
 * items and pass their URLs to the prefetch methods; one instance is shared through from, and
 * clearAll releases the cache, deletes its directory and drops that instance.
 */
package com.melrarix.app.core.media

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.session.SessionStore
import com.melrarix.app.ui.feed.FeedPerfLog
import com.melrarix.app.ui.feed.bestFeedPlayableUrl
import com.melrarix.app.ui.feed.bestFeedVisualUrl
import com.melrarix.app.ui.feed.bestSearchVisualUrl
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class MediaCacheStore private constructor(private val appContext: Context) {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * URLs with a running prefetch job; enqueueVideoPrefetch checks it so the same URL is not cached
   * twice at once.
   */
  private val inFlightVideoPrefetch = ConcurrentHashMap.newKeySet<String>()

  /**
   * Opened on first use by a player or prefetch; the evictor keeps the total under
   * MAX_VIDEO_CACHE_BYTES, 512 MiB or 536,870,912 bytes.
   */
  private val cache: SimpleCache by lazy {
    SimpleCache(
      File(appContext.cacheDir, CACHE_DIR_NAME),
      LeastRecentlyUsedCacheEvictor(MAX_VIDEO_CACHE_BYTES),
      StandaloneDatabaseProvider(appContext),
    )
  }

  /**
   * Splits written data into CACHE_FRAGMENT_SIZE pieces, so a 10 MiB prefetch is stored as up to
   * five 2 MiB fragments.
   */
  private val cacheWriteFactory by lazy {
    CacheDataSink.Factory()
      .setCache(cache)
      .setFragmentSize(CACHE_FRAGMENT_SIZE)
  }

  /**
   * A new factory is built on every access, and redirects between http and https are followed.
   */
  private val upstreamHttpFactory: DefaultHttpDataSource.Factory
    get() {
      return DefaultHttpDataSource.Factory()
        .setAllowCrossProtocolRedirects(true)
        .setUserAgent("Melrarix-Android/0.0.11")
    }

  private fun upstreamDataSourceFactory(url: String): DataSource.Factory {
    val sessionStore = SessionStore(appContext)
    val upstream = DefaultDataSource.Factory(appContext, upstreamHttpFactory)
    // Adds the session's media headers to requests that target Melrarix media URLs.
    return ResolvingDataSource.Factory(upstream) { dataSpec ->
      val httpUrl = dataSpec.uri.toString().toHttpUrlOrNull() ?: return@Factory dataSpec
      // URIs that do not parse as HTTP URLs return earlier, and requests failing this check keep
      // their original headers.
      if (!shouldAttachMelrarixMediaHeaders(httpUrl, sessionStore)) {
        return@Factory dataSpec
      }
      // The session headers are put after the existing ones, so where both use the same name the
      // session value wins.
      dataSpec.withRequestHeaders(
        buildMap {
          putAll(dataSpec.httpRequestHeaders)
          putAll(buildMelrarixMediaHeaders(sessionStore))
        },
      )
    }
  }

  /**
   * Chooses an HLS or progressive source by the URL's shape, and both read through
   * cacheDataSourceFactory so cached bytes are used before the network.
   */
  fun createPlayer(context: Context, url: String): ExoPlayer {
    FeedPerfLog.d(
      "player_create url=${FeedPerfLog.shortUrl(url)} type=${if (url.isHlsUrl()) "hls" else "progressive"}",
    )
    val mediaItem = MediaItem.Builder()
      .setUri(url)
      .apply {
        // Setting the MIME type marks the item as HLS even when the URL lacks an .m3u8 suffix, as
        // with the API HLS path.
        if (url.isHlsUrl()) {
          setMimeType("application/x-mpegURL")
        }
      }
      .build()
    val dataSourceFactory = cacheDataSourceFactory(url)
    return ExoPlayer.Builder(context).build().apply {
      volume = 1f
      if (url.isHlsUrl()) {
        setMediaSource(
          HlsMediaSource.Factory(dataSourceFactory)
            .setAllowChunklessPreparation(true)
            .createMediaSource(mediaItem),
        )
      } else {
        setMediaSource(
          ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(mediaItem),
        )
      }
    }
  }

  /**
   * Up to 18 image URLs and 4 video URLs are taken from items that have them, and each video is
   * cached only up to its first 10 MiB.
   */
  fun warmProfileMedia(items: List<ProfileMediaItemDto>) {
    val imageUrls = items.mapNotNull { it.bestFeedVisualUrl() }.take(18)
    val videoUrls = items.mapNotNull { it.bestFeedPlayableUrl() }.take(4)
    FeedPerfLog.d(
      "warm_profile_media items=${items.size} images=${imageUrls.size} videos=${videoUrls.size}",
    )
    prefetchImages(imageUrls)
    prefetchVideos(videoUrls, maxBytesPerItem = 10L * 1024 * 1024)
  }

  fun warmFeedMedia(items: List<ProfileMediaItemDto>) {
    val imageUrls = items.mapNotNull { it.bestFeedVisualUrl() }.take(16)
    // Only items with a positive duration are prefetched as video; a null duration counts as 0 and
    // is skipped.
    val videoUrls = items
      .filter { (it.durationMs ?: 0L) > 0L }
      .mapNotNull { it.bestFeedPlayableUrl() }
      .take(4)
    FeedPerfLog.d(
      "warm_feed_media items=${items.size} images=${imageUrls.size} videos=${videoUrls.size}",
    )
    prefetchImages(imageUrls)
    prefetchVideos(videoUrls, maxBytesPerItem = 8L * 1024 * 1024)
  }

  fun warmSearchMedia(items: List<ProfileMediaItemDto>) {
    val imageUrls = items.mapNotNull { it.bestSearchVisualUrl() }.take(6)
    val videoUrls = emptyList<String>()
    FeedPerfLog.d(
      "warm_search_media items=${items.size} images=${imageUrls.size} videos=${videoUrls.size}",
    )
    prefetchImages(imageUrls)
  }

  /**
   * URLs are trimmed, blank ones dropped and duplicates removed before each is enqueued with Coil,
   * which loads it asynchronously into its caches.
   */
  fun prefetchImages(urls: List<String>) {
    urls.asSequence()
      .map(String::trim)
      .filter { it.isNotEmpty() }
      .distinct()
      .forEach { url ->
        val request = ImageRequest.Builder(appContext)
          .data(url)
          .memoryCachePolicy(CachePolicy.ENABLED)
          .diskCachePolicy(CachePolicy.ENABLED)
          .networkCachePolicy(CachePolicy.ENABLED)
          .crossfade(false)
          .build()
        Coil.imageLoader(appContext).enqueue(request)
      }
  }

  fun prefetchVideos(urls: List<String>, maxBytesPerItem: Long) {
    urls.asSequence()
      .map(String::trim)
      .filter { it.isNotEmpty() }
      .distinct()
      .forEach { url ->
        enqueueVideoPrefetch(url, maxBytesPerItem)
      }
  }

  /**
   * Runs on the IO dispatcher; runCatching keeps a failed release from stopping the directory
   * delete, and clearing instance makes the next from call build a new store.
   */
  suspend fun clearAll() {
    withContext(Dispatchers.IO) {
      runCatching { cache.release() }
      runCatching { File(appContext.cacheDir, CACHE_DIR_NAME).deleteRecursively() }
      instance = null
    }
  }

  private fun enqueueVideoPrefetch(url: String, maxBytesPerItem: Long) {
    // add returns false when the URL is already present, so a repeat call during a running job
    // returns at once.
    if (!inFlightVideoPrefetch.add(url)) {
      return
    }
    scope.launch {
      runCatching {
        // The length limits caching to the first maxBytesPerItem bytes, and keying by the URL
        // string lets playback of the same URL find them.
        val dataSpec = DataSpec.Builder()
          .setUri(Uri.parse(url))
          .setKey(url)
          .apply { setLength(maxBytesPerItem) }
          .build()
        val writer = CacheWriter(cacheDataSourceFactory(url).createDataSource(), dataSpec, null, null)
        writer.cache()
      }
      // Removed after runCatching, so a finished or failed prefetch lets the URL be queued again.
      inFlightVideoPrefetch.remove(url)
    }
  }

  private fun cacheDataSourceFactory(url: String): CacheDataSource.Factory {
    // FLAG_IGNORE_CACHE_ON_ERROR makes a read bypass the cache for the rest of the request once a
    // cache error occurs.
    return CacheDataSource.Factory()
      .setCache(cache)
      .setUpstreamDataSourceFactory(upstreamDataSourceFactory(url))
      .setCacheWriteDataSinkFactory(cacheWriteFactory)
      .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
  }

  private fun String.isHlsUrl(): Boolean {
    val normalized = lowercase()
    return normalized.contains("/api/media/hls?") || normalized.contains(".m3u8")
  }

  companion object {
    private const val CACHE_DIR_NAME = "melrarix-media3-cache"
    private const val MAX_VIDEO_CACHE_BYTES = 512L * 1024 * 1024
    private const val CACHE_FRAGMENT_SIZE = 2L * 1024 * 1024

    @Volatile
    private var instance: MediaCacheStore? = null

    /**
     * Double-checked locking: the volatile read skips the lock once set, and the second check
     * inside synchronized stops two threads from both creating a store.
     */
    fun from(context: Context): MediaCacheStore {
      return instance ?: synchronized(this) {
        instance ?: MediaCacheStore(context.applicationContext).also { instance = it }
      }
    }
  }
}
