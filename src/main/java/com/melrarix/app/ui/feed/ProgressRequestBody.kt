/*
 * Counts bytes on their way to the real sink: writeTo wraps that sink, lets the delegate write
 * into a buffer over the wrapper, and reports each chunk the buffer emits.
 */
package com.melrarix.app.ui.feed

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

// Wraps a request body and reports the written fraction (0..1) while it is sent.
internal class ProgressRequestBody(
    private val delegate: RequestBody,
    private val onProgress: (Float) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType? = delegate.contentType()

    override fun contentLength(): Long = delegate.contentLength()

    override fun writeTo(sink: BufferedSink) {
        // coerceAtLeast(1) avoids division by zero; an unknown length of -1 also becomes 1, so
        // progress jumps to 1 after the first chunk.
        val total = contentLength().coerceAtLeast(1L)
        var written = 0L
        val forwarding = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                written += byteCount
                onProgress((written.toFloat() / total.toFloat()).coerceIn(0f, 1f))
            }
        }
        val buffered = forwarding.buffer()
        delegate.writeTo(buffered)
        // Without this flush the final buffered bytes would never be counted or sent.
        buffered.flush()
    }
}
