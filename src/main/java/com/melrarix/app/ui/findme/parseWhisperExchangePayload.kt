package com.melrarix.app.ui.findme

/**
 * Reads a pairing QR's text, "whisper-pair:<seed>[:<MODE>]" (see whisperExchangePayload). An
 * unknown or missing mode stays null, so the other side's choice decides.
 */
internal fun parseWhisperExchangePayload(text: String): ParsedWhisperExchangePayload? {
    val parts = text.trim().split(':')
    if (parts.size < 2 || parts[0] != WHISPER_PAIR_PREFIX || parts[1].isBlank()) return null
    return ParsedWhisperExchangePayload(parts[1], parts.getOrNull(2)?.let { m -> WhisperCreateMode.entries.find { it.name == m } })
}
