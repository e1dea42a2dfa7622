package com.melrarix.app.ui.profile

import java.text.DecimalFormat

/** A byte count in the largest unit (B, KB, MB, GB) that keeps it at 1 or more, with [formatter]'s digits. */
internal fun formatBytes(bytes: Long, formatter: DecimalFormat): String {
    val units = listOf("B", "KB", "MB", "GB")
    var value = bytes.coerceAtLeast(0L).toDouble()
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    return "${formatter.format(value)} ${units[unit]}"
}
