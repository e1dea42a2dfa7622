package com.melrarix.app.ui.findme

internal const val WHISPER_PAIR_PREFIX = "whisper-pair"

/** The text of this side's pairing QR: its seed and chosen mode. */
internal fun whisperExchangePayload(seed: String, mode: WhisperCreateMode): String = "$WHISPER_PAIR_PREFIX:$seed:${mode.name}"
