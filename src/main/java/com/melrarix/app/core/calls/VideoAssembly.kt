/*
 * Gathers indexed byte chunks and joins them into one array, in index order from 0 up to total.
 */
package com.melrarix.app.core.calls

internal data class VideoAssembly(
    val total: Int,
    val kind: String,
    val createdAtMs: Long = System.currentTimeMillis(),
    var lastUpdatedAtMs: Long = createdAtMs,
    val chunks: LinkedHashMap<Int, ByteArray> = LinkedHashMap()
) {
    fun build(): ByteArray {
        val size = chunks.values.sumOf { it.size }
        val out = ByteArray(size)
        var offset = 0
        for (i in 0 until total) {
            // A missing index is skipped, so the chunks after it move up to close the gap instead
            // of leaving zero bytes there.
            val chunk = chunks[i] ?: continue
            System.arraycopy(chunk, 0, out, offset, chunk.size)
            offset += chunk.size
        }
        return out
    }
}
