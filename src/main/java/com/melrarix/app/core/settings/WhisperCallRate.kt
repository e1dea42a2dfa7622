/*
 * Pairs two per-minute rates; the total is their sum, and "cheapest" means a total of exactly 1.
 */
package com.melrarix.app.core.settings

data class WhisperCallRate(
    val audioPerMinute: Int,
    val cryptoPerMinute: Int
) {
    val totalPerMinute: Int
        get() = audioPerMinute + cryptoPerMinute
    val isCheapest: Boolean
        get() = totalPerMinute == 1
}
