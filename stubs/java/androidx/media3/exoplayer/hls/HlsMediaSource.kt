// Stand-in for androidx.media3:media3-exoplayer-hls (not served by any registry here): only the
// members the app calls. It parses no HLS playlist; it hands the item to media3-exoplayer's
// ProgressiveMediaSource over the same data source factory.
package androidx.media3.exoplayer.hls

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource

class HlsMediaSource private constructor() {
    class Factory(private val dataSourceFactory: DataSource.Factory) {
        /** Chunkless preparation is an HLS-only option; accepted and ignored here. */
        fun setAllowChunklessPreparation(allowChunklessPreparation: Boolean): Factory = this

        fun createMediaSource(mediaItem: MediaItem): MediaSource =
            ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
    }
}
