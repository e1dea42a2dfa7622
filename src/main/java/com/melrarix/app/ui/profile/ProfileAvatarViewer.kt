/*
 * Shows a profile photo full screen in an edge-to-edge dialog. Pinch zoom comes from a
 * transformable state that writes a clamped scale. Vertical dragging is left to detectAvatarDrag,
 * which receives the scale, the two flags, the offset holder and onDismiss. The same offset both
 * moves the image and fades the black backdrop. The bottom row closes the viewer or starts a photo
 * change.
 */
package com.melrarix.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import kotlin.math.roundToInt

/**
 * The profile photo full screen: pinch to zoom; dragging it down (unzoomed) past the threshold
 * closes it. From here the photo can be changed.
 */
@Composable
internal fun ProfileAvatarViewer(avatarUrl: String, onDismiss: () -> Unit, onChangePhoto: () -> Unit) {
    val scope = rememberCoroutineScope()
    val scale = remember { mutableStateOf(1f) }
    val isDismissing = remember { mutableStateOf(false) }
    val isDraggingToDismiss = remember { mutableStateOf(false) }
    val dismissOffsetY = remember { mutableStateOf(0f) }
    // Pan and rotation are ignored. For example, scale 3 times a pinch of 1.5 gives 4.5, which is
    // clamped to 4; the floor of 1 keeps the image from shrinking below its fitted size.
    val zoom = rememberTransformableState { zoomChange, _, _ -> scale.value = (scale.value * zoomChange).coerceIn(1f, 4f) }
    // usePlatformDefaultWidth = false lets the dialog fill the whole screen instead of the
    // platform's dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = (1f - dismissOffsetY.value / 1200f).coerceIn(0.2f, 1f)))
                .pointerInput(Unit) { detectAvatarDrag(scope, scale, isDismissing, isDraggingToDismiss, dismissOffsetY, onDismiss) }
                .testTag("profile_avatar_viewer"),
        ) {
            AsyncImage(
                model = avatarUrl, contentDescription = null, contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().aspectRatio(1f).align(Alignment.Center)
                    .offset { IntOffset(0, dismissOffsetY.value.roundToInt()) }
                    .graphicsLayer(scaleX = scale.value, scaleY = scale.value)
                    .transformable(zoom),
            )
            Row(modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp)) {
                TextButton(onClick = onDismiss) { Text(ProfileL10n.close(), color = Color.White) }
                Button(onClick = onChangePhoto, modifier = Modifier.testTag("profile_avatar_change")) { Text(ProfileEditL10n.changePhoto()) }
            }
        }
    }
}
