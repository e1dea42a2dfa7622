/*
 * Pairs a seed string with a creation mode that may be null.
 */
package com.melrarix.app.ui.findme

data class ParsedWhisperExchangePayload(
    val seed: String,
    val mode: WhisperCreateMode?
)
