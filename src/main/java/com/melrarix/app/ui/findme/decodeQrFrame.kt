package com.melrarix.app.ui.findme

import androidx.camera.core.ImageProxy
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/** The text of a QR code seen in a camera frame (its luminance plane), or null when the frame shows none. */
internal fun decodeQrFrame(frame: ImageProxy): String? {
    val plane = frame.planes[0]
    // A camera's last row may stop short of the row stride; the rest stays zero.
    val luminance = ByteArray(plane.rowStride * frame.height)
    plane.buffer.duplicate().let { it.get(luminance, 0, minOf(luminance.size, it.remaining())) }
    val source = PlanarYUVLuminanceSource(luminance, plane.rowStride, frame.height, 0, 0, frame.width, frame.height, false)
    return runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text }.getOrNull()
}
