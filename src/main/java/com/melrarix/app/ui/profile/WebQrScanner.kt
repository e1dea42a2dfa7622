/*
 * Binds a camera controller to the current lifecycle owner and sends its analysis frames to
 * decodeQrFrame on a single-thread executor kept across recompositions. Frames are decoded only
 * until a text is found. The decoded text sits in one state value: it stops further decoding and
 * it keys the effect that passes the text to onDecoded. Each DisposableEffect returns its handler
 * as its dispose result, so cleanup runs when a key changes or the composable leaves.
 */
package com.melrarix.app.ui.profile

import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.melrarix.app.ui.findme.decodeQrFrame
import java.util.concurrent.Executors

/**
 * The camera while a browser's sign-in QR is scanned: bound while shown, its frames decoded on
 * their own executor; the first QR text read goes to onDecoded.
 */
@Composable
internal fun WebQrScanner(onDecoded: (String) -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val controller = remember { LifecycleCameraController(context) }
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    // Null until a frame decodes. Once it is set, the analyzer stops decoding and only closes each
    // later frame.
    val scanned = remember { mutableStateOf<String?>(null) }
    DisposableEffect(controller, lifecycleOwner) {
        controller.bindToLifecycle(lifecycleOwner)
        WebQrScannerDisposeHandler(this, controller)
    }
    DisposableEffect(controller, analysisExecutor) {
        // Each frame is closed by use whether or not it decodes, so the analyzer keeps getting new
        // frames.
        controller.setImageAnalysisAnalyzer(analysisExecutor) { image ->
            image.use { frame -> if (scanned.value == null) decodeQrFrame(frame)?.let { scanned.value = it } }
        }
        WebQrScannerExecutorDisposeHandler(this, analysisExecutor, controller)
    }
    // Keyed on the decoded value, so it runs again only when that value changes. The initial null
    // passes nothing to onDecoded.
    LaunchedEffect(scanned.value) { scanned.value?.let(onDecoded) }
}
