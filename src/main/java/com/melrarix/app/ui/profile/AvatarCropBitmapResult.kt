/*
 * Loads the avatar crop bitmap and turns any thrown exception into a failed Result.
 */
package com.melrarix.app.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal fun loadAvatarCropBitmapResult(
    context: Context,
    imageUri: Uri,
): Result<Bitmap?> = runCatching {
    loadAvatarCropBitmap(context, imageUri)
}
