/*
 * Tears down the encoder and its analysis thread pool when the owning Compose effect is disposed.
 */
package com.melrarix.app.ui.calls

import androidx.compose.runtime.DisposableEffectResult
import com.melrarix.app.core.calls.WhisperH264Encoder
import java.util.concurrent.ExecutorService

/**
 * Releases the encoder, then shuts down the analysis executor.
 */
class EncoderReleaseEffect(
    private val encoder: WhisperH264Encoder,
    private val analysisExecutor: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
            encoder.release()
            // shutdown() rejects new tasks but does not wait for queued or running analysis tasks
            // to finish.
            analysisExecutor.shutdown()
        }
}
