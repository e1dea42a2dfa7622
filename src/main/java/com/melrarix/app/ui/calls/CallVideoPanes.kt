package com.melrarix.app.ui.calls

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.view.TextureView
import androidx.camera.view.LifecycleCameraController
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.melrarix.app.core.calls.KSMPVoiceCallRuntime
import com.melrarix.app.core.calls.WhisperH264Encoder
import java.util.concurrent.Executors

/**
 * A video call's pictures: the peer's video drawn on a TextureView whose surface goes to the
 * runtime's decoder, and the camera's frames encoded to H.264 and handed to the runtime, which
 * drops them until the call is active. The screen stays portrait while they show.
 */
@Composable
fun CallVideoPanes(runtime: KSMPVoiceCallRuntime, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(context) {
        val activity = context.findActivity()
        val previousOrientation = activity?.requestedOrientation
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        OrientationRestoreEffect(previousOrientation, activity)
    }
    AndroidView(
        factory = { TextureView(it).apply { surfaceTextureListener = BoundSurfaceListener(runtime::bindRemoteVideoSurface) } },
        modifier = modifier.fillMaxWidth().height(240.dp).testTag("call_remote_video"),
    )
    DisposableEffect(runtime) { ClearBoundSurfaceEffect(runtime::bindRemoteVideoSurface) }

    val controller = remember { LifecycleCameraController(context) }
    val encoder = remember {
        val profile = runtime.currentVideoProfile()
        WhisperH264Encoder.create(profile.maxBitrateKbps, profile.maxFps)
    }
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    DisposableEffect(encoder) { EncoderReleaseEffect(encoder, analysisExecutor) }
    DisposableEffect(controller, lifecycleOwner) {
        controller.bindToLifecycle(lifecycleOwner)
        ClearAnalyzerAndUnbindEffect(this, controller)
    }
    DisposableEffect(controller, encoder) {
        controller.setImageAnalysisAnalyzer(analysisExecutor) { image ->
            image.use { frame ->
                encoder.encode(frame).forEach { runtime.submitCapturedVideoFrame(it.data, it.width, it.height) }
            }
        }
        ClearAnalyzerEffect(this, controller)
    }
}

private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
