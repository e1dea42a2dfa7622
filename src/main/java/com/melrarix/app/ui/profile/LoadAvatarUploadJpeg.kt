package com.melrarix.app.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * The picked image as the JPEG the avatar upload sends: upright (EXIF applied), its longer side at
 * most 1024 px.
 */
internal fun Context.loadAvatarUploadJpeg(uri: Uri): ByteArray {
    val source = loadAvatarCropBitmap(this, uri)
    val longer = max(source.width, source.height)
    val scaled = if (longer > 1024) {
        Bitmap.createScaledBitmap(source, source.width * 1024 / longer, source.height * 1024 / longer, true)
    } else {
        source
    }
    return ByteArrayOutputStream().use { out ->
        scaled.compress(Bitmap.CompressFormat.JPEG, 88, out)
        out.toByteArray()
    }
}
