/*
 * Shows a full-screen dialog that loads a picked image off the main thread and lets the user pan
 * and pinch it under a fixed circular window. It then encodes the chosen square as a 1024 px JPEG
 * and hands it to onSave. AvatarCropContent holds the zoom, offset, interaction flag and measured
 * circle diameter. AvatarCropStage only draws that state and reports gestures and its measured
 * circle size through callbacks, which re-clamp the offset so the image keeps covering the circle.
 * avatarCropImageFrame and clampAvatarCropOffset serve both the live view and
 * renderAvatarCropJpeg, so the saved square matches what was on screen. loadAvatarCropBitmap
 * decodes with subsampling, applies EXIF orientation and returns ARGB_8888, and
 * loadAvatarUploadJpeg reuses it to build an upload JPEG without the dialog.
 */
package com.melrarix.app.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.media.ExifInterface
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Side in pixels of the square JPEG that renderAvatarCropJpeg writes. Multiplied by the max zoom
 * it also sets the decode budget in avatarCropSampleSize: 1024 × 4 = 4096 px per side.
 */
private const val AvatarCropOutputSize = 1024
/**
 * Upper bound for every zoom coerceIn in this file. The lower bound is always 1, where the image
 * just covers the circle.
 */
private const val AvatarCropMaxZoom = 4f

/**
 * Dismissing the dialog with back or an outside tap calls onCancel, the same as the Cancel button,
 * so callers get one exit path for both.
 */
@Composable
fun AvatarCropDialog(
    imageUri: Uri,
    onCancel: () -> Unit,
    onSave: (ByteArray) -> Unit,
    modifier: Modifier = Modifier
) {
    // With usePlatformDefaultWidth off, the Surface's fillMaxSize takes the whole window instead
    // of the platform dialog width.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            AvatarCropContent(
                imageUri = imageUri,
                onCancel = onCancel,
                onSave = onSave
            )
        }
    }
}

/**
 * Runs a three-state flow on bitmapResult: null while loading, a failure shows a message, and
 * success shows the interactive stage. In the first two states the footer gets onSave = null, so
 * Save is disabled until a bitmap exists.
 */
@Composable
private fun AvatarCropContent(
    imageUri: Uri,
    onCancel: () -> Unit,
    onSave: (ByteArray) -> Unit
) {
    val context = LocalContext.current
    // produceState keyed on imageUri restarts the load when the URI changes. runCatching turns a
    // throw from loadAvatarCropBitmap (IOException, requireNotNull or error) into a failed Result,
    // which shows the message text instead of crashing the composition.
    val bitmapResult: Result<Bitmap>? by produceState<Result<Bitmap>?>(initialValue = null, imageUri) {
        value = withContext(Dispatchers.IO) {
            runCatching { loadAvatarCropBitmap(context, imageUri) }
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        AvatarCropHeader()
        when {
            bitmapResult == null -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
                AvatarCropFooter(
                    resetEnabled = false,
                    onReset = {},
                    onCancel = onCancel,
                    onSave = null
                )
            }
            // The `!!` holds because the first branch already took the null case.
            bitmapResult!!.isFailure -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = ProfileEditL10n.choose("Не удалось открыть фото", "Could not open photo"),
                        color = MaterialTheme.colorScheme.onBackground,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                AvatarCropFooter(
                    resetEnabled = false,
                    onReset = {},
                    onCancel = onCancel,
                    onSave = null
                )
            }
            else -> {
                val bitmap = bitmapResult!!.getOrThrow()
                // All four states are keyed on bitmap, so a new decode starts unzoomed and
                // centered. cropDiameterPx stays 1 until AvatarCropStage reports its measured
                // diameter through onCropDiameterChanged.
                var zoom by remember(bitmap) { mutableFloatStateOf(1f) }
                var offset by remember(bitmap) { mutableStateOf(Offset.Zero) }
                var isInteracting by remember(bitmap) { mutableStateOf(false) }
                var cropDiameterPx by remember(bitmap) { mutableFloatStateOf(1f) }
                // The small thresholds absorb float noise. Reset lights up only when zoom is above
                // 1.01 or the image sits more than 1 px from center.
                val resetEnabled = zoom > 1.01f || offset.getDistance() > 1f

                // onCropDiameterChanged stores the new circle size and re-clamps the current
                // offset against a frame rebuilt at that size. This keeps a pan that was legal for
                // a larger circle inside the new limits when the stage's constraints change.
                AvatarCropStage(
                    bitmap = bitmap,
                    zoom = zoom,
                    offset = offset,
                    interacting = isInteracting,
                    onTransform = { panChange, zoomChange ->
                        val nextZoom = (zoom * zoomChange).coerceIn(1f, AvatarCropMaxZoom)
                        // Snap back to the unzoomed, centered state when nearly unzoomed
                        if (nextZoom <= 1.02f) {
                            zoom = 1f
                            offset = Offset.Zero
                        } else {
                            // The frame is built at the new zoom before clamping, so the pan
                            // limits match the size the image is about to have. Zooming out
                            // shrinks the frame and pulls a previously valid offset back inside.
                            val nextFrame = avatarCropImageFrame(
                                bitmap = bitmap,
                                cropDiameterPx = cropDiameterPx,
                                zoom = nextZoom
                            )
                            zoom = nextZoom
                            offset = clampAvatarCropOffset(
                                proposed = offset + panChange,
                                imageFrame = nextFrame,
                                cropDiameterPx = cropDiameterPx
                            )
                        }
                    },
                    onInteractionChanged = { active ->
                        isInteracting = active
                        if (!active) {
                            // When a gesture ends, the same snap-or-clamp is repeated on the
                            // settled state. For example, a pinch that stops at zoom 1.015 is
                            // reset to zoom 1 with offset zero.
                            val finalFrame = avatarCropImageFrame(
                                bitmap = bitmap,
                                cropDiameterPx = cropDiameterPx,
                                zoom = zoom
                            )
                            // Uses the same 1.02 snap threshold as onTransform, so a release never
                            // leaves a near-1 zoom that the live handler would have snapped.
                            if (zoom <= 1.02f) {
                                zoom = 1f
                                offset = Offset.Zero
                            } else {
                                offset = clampAvatarCropOffset(
                                    proposed = offset,
                                    imageFrame = finalFrame,
                                    cropDiameterPx = cropDiameterPx
                                )
                            }
                        }
                    },
                    onCropDiameterChanged = { diameterPx ->
                        cropDiameterPx = diameterPx
                        val nextFrame = avatarCropImageFrame(
                            bitmap = bitmap,
                            cropDiameterPx = diameterPx,
                            zoom = zoom
                        )
                        offset = clampAvatarCropOffset(
                            proposed = offset,
                            imageFrame = nextFrame,
                            cropDiameterPx = diameterPx
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(horizontal = 18.dp)
                )
                // Save renders from the current zoom, offset and diameter inside the click
                // handler. The draw and the JPEG encode therefore run on the thread that delivers
                // the click.
                AvatarCropFooter(
                    resetEnabled = resetEnabled,
                    onReset = {
                        zoom = 1f
                        offset = Offset.Zero
                    },
                    onCancel = onCancel,
                    onSave = {
                        onSave(
                            renderAvatarCropJpeg(
                                bitmap = bitmap,
                                zoom = zoom,
                                offset = offset,
                                cropDiameterPx = cropDiameterPx
                            )
                        )
                    }
                )
            }
        }
    }
}

/**
 * Shows a single centered title line placed below the status bar inset.
 */
@Composable
private fun AvatarCropHeader() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 20.dp)
            .padding(top = 10.dp, bottom = 16.dp)
            .height(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = ProfileEditL10n.choose("Обрезка", "Crop"),
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

/**
 * Stateless: draws what it is given and reports gestures back. During interaction, a faint
 * full-size copy of the image shows beneath a 0.87-alpha overlay so the parts outside the circle
 * stay visible. At rest the overlay is opaque and that copy is not composed at all.
 */
@Composable
private fun AvatarCropStage(
    bitmap: Bitmap,
    zoom: Float,
    offset: Offset,
    interacting: Boolean,
    onTransform: (Offset, Float) -> Unit,
    onInteractionChanged: (Boolean) -> Unit,
    onCropDiameterChanged: (Float) -> Unit,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }
    val overlayColor = MaterialTheme.colorScheme.background.copy(
        alpha = if (interacting) 0.87f else 1f
    )
    val outlineColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f)
    val dimImageAlpha = if (interacting) 0.12f else 0f
    // Pinch and two-finger pans from transformable arrive as zoom and pan deltas, and the rotation
    // delta is ignored. Each event marks interaction active before forwarding.
    val transformState = rememberTransformableState { zoomChange, panChange, _ ->
        onInteractionChanged(true)
        onTransform(panChange, zoomChange)
    }
    val transforming = transformState.isTransformInProgress
    // A pinch end is detected when isTransformInProgress falls to false. The effect also runs once
    // on first composition with false, which calls onInteractionChanged(false) and clamps the
    // initial state.
    LaunchedEffect(transforming) {
        if (!transforming) onInteractionChanged(false)
    }

    BoxWithConstraints(
        modifier = modifier
            .transformable(state = transformState)
            .pointerInput(bitmap, zoom) {
                // Single-finger drags pan with a zoom factor of 1. Consuming each change keeps the
                // movement from reaching other pointer handlers. The detector restarts when bitmap
                // or zoom changes, because both are pointerInput keys.
                detectDragGestures(
                    onDragStart = { onInteractionChanged(true) },
                    onDragEnd = { onInteractionChanged(false) },
                    onDragCancel = { onInteractionChanged(false) }
                ) { change, dragAmount ->
                    change.consume()
                    onTransform(Offset(dragAmount.x, dragAmount.y), 1f)
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // Leaves 14 dp per side horizontally and 22 dp vertically, capped at 340 dp. For example,
        // a 360×600 dp stage gives min(332, 556, 340) = 332 dp.
        val maxCropDiameter = minOf(
            maxWidth - 28.dp,
            maxHeight - 44.dp,
            340.dp
        )
        val cropDiameterPx = with(density) { maxCropDiameter.toPx() }
        // Uses the same frame function as the callbacks, so the drawn size matches the size the
        // offset was clamped against.
        val imageFrame = avatarCropImageFrame(
            bitmap = bitmap,
            cropDiameterPx = cropDiameterPx,
            zoom = zoom
        )
        val imageWidth = with(density) { imageFrame.width.toDp() }
        val imageHeight = with(density) { imageFrame.height.toDp() }

        // Runs once per distinct diameter, including the first composition, which is how the
        // parent learns the real size that replaces its initial 1.
        LaunchedEffect(cropDiameterPx) {
            reportCropDiameter(onCropDiameterChanged, cropDiameterPx)
        }

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            if (dimImageAlpha > 0f) {
                // requiredSize lets the image exceed the stage bounds. Both copies are centered
                // and shifted by the same offset, so the dim copy lines up with the clipped one.
                Image(
                    bitmap = imageBitmap,
                    contentDescription = null,
                    modifier = Modifier
                        .requiredSize(imageWidth, imageHeight)
                        .offsetPixels(offset),
                    contentScale = ContentScale.FillBounds,
                    alpha = dimImageAlpha
                )
            }
            // Full-stage rectangle drawn over the dim copy; the circle content below is composed
            // after it and so sits on top.
            androidx.compose.foundation.Canvas(modifier = Modifier.fillMaxSize()) {
                drawRect(color = overlayColor)
            }
            Box(
                modifier = Modifier
                    .size(maxCropDiameter)
                    .clip(CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The only copy clipped to the circle; this is the region renderAvatarCropJpeg
                // reproduces.
                Image(
                    bitmap = imageBitmap,
                    contentDescription = null,
                    modifier = Modifier
                        .requiredSize(imageWidth, imageHeight)
                        .offsetPixels(offset),
                    contentScale = ContentScale.FillBounds
                )
            }
            // The ring is a separate box drawn last, so its border sits over the image edge rather
            // than being clipped with it.
            Box(
                modifier = Modifier
                    .size(maxCropDiameter)
                    .border(2.dp, outlineColor, CircleShape)
            )
        }
    }
}

/**
 * Save is enabled only for a non-null onSave. The Reset button always keeps its 40 dp slot, so the
 * layout does not shift when it becomes available.
 */
@Composable
private fun AvatarCropFooter(
    resetEnabled: Boolean,
    onReset: () -> Unit,
    onCancel: () -> Unit,
    onSave: (() -> Unit)?,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(top = 18.dp)
            .padding(start = 18.dp, end = 18.dp, bottom = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = ProfileEditL10n.choose(
                "Переместите и увеличьте фото, чтобы выбрать посадку аватарки",
                "Move and zoom the photo to choose the avatar crop"
            ),
            modifier = Modifier.padding(horizontal = 28.dp),
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.68f),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(modifier = Modifier.height(14.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TextButton(
                onClick = onCancel,
                modifier = Modifier
                    .weight(1f)
                    .height(52.dp)
                    .background(
                        MaterialTheme.colorScheme.surfaceVariant,
                        RoundedCornerShape(16.dp)
                    )
            ) { Text(ProfileEditL10n.cancel(), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            Button(
                onClick = { onSave?.invoke() },
                modifier = Modifier
                    .weight(1f)
                    .height(52.dp),
                enabled = onSave != null,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                )
            ) { Text(ProfileEditL10n.save()) }
        }
        Spacer(modifier = Modifier.height(14.dp))
        TextButton(
            onClick = onReset,
            modifier = Modifier.height(40.dp),
            enabled = resetEnabled
        ) {
            // Alpha 0 hides the label while disabled but keeps its space.
            Text(
                text = ProfileEditL10n.choose("Сбросить", "Reset"),
                color = MaterialTheme.colorScheme.onBackground.copy(
                    alpha = if (resetEnabled) 0.72f else 0f
                ),
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Rounds to whole pixels because IntOffset takes integers; the offset is applied at placement
 * without re-measuring.
 */
private fun Modifier.offsetPixels(offset: Offset): Modifier =
    this.offset { IntOffset(offset.x.roundToInt(), offset.y.roundToInt()) }

/**
 * On-screen size in pixels of the whole image at a given zoom and circle diameter.
 */
private data class AvatarCropImageFrame(
    val width: Float,
    val height: Float
)

/**
 * Example: circle 800 px, bitmap 2000×1000. baseScale = max(0.4, 0.8) = 0.8, giving 1600×800 at
 * zoom 1 and 3200×1600 at zoom 2. At zoom 1 the shorter side equals the diameter.
 */
private fun avatarCropImageFrame(
    bitmap: Bitmap,
    cropDiameterPx: Float,
    zoom: Float
): AvatarCropImageFrame {
    /**
     * The floors of 1 keep the divisions finite for a zero diameter or an empty bitmap.
     */
    val cropSize = max(cropDiameterPx, 1f)
    val imageWidth = max(bitmap.width, 1).toFloat()
    val imageHeight = max(bitmap.height, 1).toFloat()
    // Cover the crop circle at zoom 1, then apply the user zoom
    val baseScale = max(cropSize / imageWidth, cropSize / imageHeight)
    val appliedZoom = zoom.coerceIn(1f, AvatarCropMaxZoom)
    val scale = baseScale * appliedZoom
    return AvatarCropImageFrame(
        width = bitmap.width * scale,
        height = bitmap.height * scale
    )
}

/**
 * The offset is the image center's shift from the circle center. Each axis may move by half the
 * overhang beyond the diameter. With a 1600×800 frame and an 800 px circle, maxX = 400 and maxY =
 * 0, so zoom 1 allows only horizontal pan.
 */
private fun clampAvatarCropOffset(
    proposed: Offset,
    imageFrame: AvatarCropImageFrame,
    cropDiameterPx: Float
): Offset {
    // The 0 floor keeps the range from inverting if a frame is smaller than the circle, since
    // coerceIn throws when its minimum exceeds its maximum.
    val maxX = max(0f, (imageFrame.width - cropDiameterPx) / 2f)
    val maxY = max(0f, (imageFrame.height - cropDiameterPx) / 2f)
    return Offset(
        x = proposed.x.coerceIn(-maxX, maxX),
        y = proposed.y.coerceIn(-maxY, maxY)
    )
}

/**
 * Maps the on-screen state back into source pixels and draws that square into a 1024×1024 bitmap.
 * The offset is clamped again here, so a state that was never clamped still yields an in-bounds
 * crop.
 */
private fun renderAvatarCropJpeg(
    bitmap: Bitmap,
    zoom: Float,
    offset: Offset,
    cropDiameterPx: Float
): ByteArray {
    val imageFrame = avatarCropImageFrame(
        bitmap = bitmap,
        cropDiameterPx = cropDiameterPx,
        zoom = zoom
    )
    val clampedOffset = clampAvatarCropOffset(
        proposed = offset,
        imageFrame = imageFrame,
        cropDiameterPx = cropDiameterPx
    )
    // Recomputes the scale that avatarCropImageFrame uses, without the frame function's 1 px floor
    // on the diameter.
    val baseScale = max(cropDiameterPx / max(bitmap.width, 1), cropDiameterPx / max(bitmap.height, 1))
    val scale = baseScale * zoom.coerceIn(1f, AvatarCropMaxZoom)
    // Size of the crop circle in source bitmap pixels
    val visibleDiameter = cropDiameterPx / scale
    // Gives the circle's left edge in bitmap coordinates: center minus half the visible span minus
    // offset / scale, since shifting the image right moves the window left. Example: 2000×1000
    // bitmap, 800 px circle, zoom 2 → scale 1.6, visibleDiameter 500. An x offset of 400 gives
    // 1000 − 250 − 250 = 500.
    val sourceLeft = (bitmap.width / 2f - visibleDiameter / 2f - clampedOffset.x / scale)
        .coerceIn(0f, max(0f, bitmap.width - visibleDiameter))
    val sourceTop = (bitmap.height / 2f - visibleDiameter / 2f - clampedOffset.y / scale)
        .coerceIn(0f, max(0f, bitmap.height - visibleDiameter))
    // Square output. Corners outside the circle still carry image pixels, since JPEG stores no
    // transparency.
    val output = Bitmap.createBitmap(
        AvatarCropOutputSize,
        AvatarCropOutputSize,
        Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(output)
    // Draws the whole bitmap into a rectangle shifted so source point (sourceLeft, sourceTop)
    // lands at (0, 0), and the canvas drops the rest. In the example, 1024 / 500 = 2.048 output
    // pixels per source pixel.
    val destinationScale = AvatarCropOutputSize / visibleDiameter
    canvas.drawBitmap(
        bitmap,
        null,
        RectF(
            -sourceLeft * destinationScale,
            -sourceTop * destinationScale,
            (bitmap.width - sourceLeft) * destinationScale,
            (bitmap.height - sourceTop) * destinationScale
        ),
        null
    )
    // Encodes at quality 88. The output bitmap is recycled after compress. The source bitmap is
    // left alone because the composable still draws it.
    return ByteArrayOutputStream().use { bytes ->
        output.compress(Bitmap.CompressFormat.JPEG, 88, bytes)
        output.recycle()
        bytes.toByteArray()
    }
}

/**
 * Opens the URI three times, in order: a bounds-only decode, the subsampled decode, and an EXIF
 * read. A stream that cannot be opened throws on the first two opens. For the EXIF read it falls
 * back to normal orientation.
 */
@Throws(IOException::class)
internal fun loadAvatarCropBitmap(context: Context, uri: Uri): Bitmap {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri).use { input ->
        requireNotNull(input) { "Unable to open avatar stream" }
        BitmapFactory.decodeStream(input, null, bounds)
    }
    val options = BitmapFactory.Options().apply {
        // If the bounds pass failed, outWidth and outHeight are −1, their product is 1, and the
        // sample size stays 1.
        inSampleSize = avatarCropSampleSize(bounds.outWidth, bounds.outHeight)
    }
    val bitmap = context.contentResolver.openInputStream(uri).use { input ->
        requireNotNull(input) { "Unable to open avatar stream" }
        BitmapFactory.decodeStream(input, null, options)
    } ?: error("Unable to decode avatar")
    // The stream is opened again to read the EXIF orientation
    val orientation = context.contentResolver.openInputStream(uri).use { input ->
        if (input == null) {
            ExifInterface.ORIENTATION_NORMAL
        } else {
            ExifInterface(input).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
        }
    }
    val matrix = Matrix()
    // Values other than these five, including normal, leave the matrix as identity and skip the
    // extra bitmap.
    when (orientation) {
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.preScale(-1f, 1f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.preScale(1f, -1f)
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
    }
    val oriented = if (matrix.isIdentity) {
        bitmap
    } else {
        // createBitmap can return its input, so the original is recycled only when a new bitmap
        // came back.
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true).also { rotated ->
            if (rotated !== bitmap) bitmap.recycle()
        }
    }
    // Any config other than ARGB_8888 is copied to an immutable ARGB_8888 bitmap, and the
    // intermediate is recycled.
    return if (oriented.config == Bitmap.Config.ARGB_8888) {
        oriented
    } else {
        oriented.copy(Bitmap.Config.ARGB_8888, false).also {
            oriented.recycle()
        }
    }
}

// The 1024 px output at the 4x zoom limit needs no more than 4096 x 4096 pixels, so the decode is
// halved until it fits in that many: its ARGB bitmap then stays within what a canvas draws.
private fun avatarCropSampleSize(width: Int, height: Int): Int {
    // target is 4096, so the budget is 16,777,216 pixels.
    val target = (AvatarCropOutputSize * AvatarCropMaxZoom).roundToInt()
    val maxPixels = target.toLong() * target
    var sample = 1
    // Example: 6000×8000 is 48 M pixels, too many. At sample 2 it is 3000×4000 = 12 M, which fits,
    // so 2 is returned. Doubling keeps the value a power of two, the steps BitmapFactory honours.
    while ((width / sample).toLong() * (height / sample) > maxPixels) sample *= 2
    return sample
}

/**
 * Takes the same decode and orientation path as the crop dialog but with no crop. It caps the
 * longest side at 1024 and encodes the whole picture.
 */
@Throws(IOException::class)
fun loadAvatarUploadJpeg(context: Context, uri: Uri): ByteArray {
    val source = loadAvatarCropBitmap(context, uri)
    val resized = resizeAvatarUploadBitmap(source, maxDimension = 1024)
    // When no resize was needed, resized is the source itself, and the finally block recycles it.
    if (resized !== source) {
        source.recycle()
    }
    try {
        // Lower the JPEG quality step by step until the upload fits the size limit
        val qualities = intArrayOf(88, 82, 76, 70)
        for (quality in qualities) {
            val bytes = ByteArrayOutputStream().use { output ->
                resized.compress(Bitmap.CompressFormat.JPEG, quality, output)
                output.toByteArray()
            }
            // Returns the first encoding of at most 4,500,000 bytes. The last quality, 70, is
            // returned whatever its size, so the loop always returns.
            if (bytes.size <= 4_500_000 || quality == qualities.last()) {
                return bytes
            }
        }
        return ByteArrayOutputStream().use { output ->
            resized.compress(Bitmap.CompressFormat.JPEG, 76, output)
            output.toByteArray()
        }
    } finally {
        // Runs after the bytes are copied out of the stream, so recycling cannot affect the
        // returned array.
        resized.recycle()
    }
}

/**
 * Keeps aspect ratio by scaling on the longest side; e.g. 4000×3000 gives scale 0.256 and
 * 1024×768. toInt truncates, and the floor of 1 keeps very thin images from reaching zero width or
 * height.
 */
private fun resizeAvatarUploadBitmap(bitmap: Bitmap, maxDimension: Int): Bitmap {
    val width = bitmap.width
    val height = bitmap.height
    val longestSide = max(width, height)
    if (longestSide <= maxDimension) {
        return bitmap
    }
    val scale = maxDimension.toFloat() / longestSide.toFloat()
    val targetWidth = max(1, (width * scale).toInt())
    val targetHeight = max(1, (height * scale).toInt())
    // The filter flag enables bilinear filtering while downscaling.
    return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
}
