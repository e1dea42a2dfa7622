/*
 * Builds and parses the hearts-gift chat message in Russian or English, and builds the display
 * line as seen by the sender or the receiver. Both builders use russianHeartsWord to choose the
 * Russian plural. The parsing patterns accept any of the three Russian forms and both "heart" and
 * "hearts", so grammatical agreement is not checked.
 */
package com.melrarix.app.feature.chats

import java.util.Locale

/**
 * Matches the whole trimmed text, ignores case and allows flexible whitespace after the emoji.
 */
private val HeartsGiftRuRegex = Regex(
    pattern = "^💛\\s*Отправил вам\\s+(\\d+)\\s+(?:сердечек|сердечка|сердечко)$",
    option = RegexOption.IGNORE_CASE
)
private val HeartsGiftEnRegex = Regex(
    pattern = "^💛\\s*Sent you\\s+(\\d+)\\s+heart(?:s)?$",
    option = RegexOption.IGNORE_CASE
)

fun buildHeartsGiftMessageText(
    amount: Int,
    locale: Locale = Locale.getDefault()
): String {
    // Only the language code "ru" selects Russian; every other locale gets English.
    val isRussian = locale.language.equals("ru", ignoreCase = true)
    return if (isRussian) {
        "💛 Отправил вам $amount ${russianHeartsWord(amount)}"
    } else {
        // Only exactly 1 is singular, so 0 gives "hearts".
        val heartWord = if (amount == 1) "heart" else "hearts"
        "💛 Sent you $amount $heartWord"
    }
}

/**
 * Returns null when neither pattern matches or when the digits overflow Int. Only unsigned digit
 * runs match, so text built from a negative amount does not parse back.
 */
fun parseHeartsGiftMessageAmount(text: String): Int? {
    val normalized = text.trim()
    HeartsGiftRuRegex.matchEntire(normalized)?.let { match ->
        return match.groupValues.getOrNull(1)?.toIntOrNull()
    }
    HeartsGiftEnRegex.matchEntire(normalized)?.let { match ->
        return match.groupValues.getOrNull(1)?.toIntOrNull()
    }
    return null
}

fun heartsGiftDisplayText(
    amount: Int,
    isMine: Boolean,
    locale: Locale = Locale.getDefault()
): String {
    val isRussian = locale.language.equals("ru", ignoreCase = true)
    return if (isRussian) {
        if (isMine) {
            "Вы отправили $amount ${russianHeartsWord(amount)}"
        } else {
            "Вам отправили $amount ${russianHeartsWord(amount)}"
        }
    } else {
        val heartWord = if (amount == 1) "heart" else "hearts"
        if (isMine) {
            "You sent $amount $heartWord"
        } else {
            "You received $amount $heartWord"
        }
    }
}

/**
 * For example, 21 gives n1=1, "сердечко"; 12 falls in 11..14, "сердечек"; 103 gives n=3,
 * "сердечка".
 */
private fun russianHeartsWord(amount: Int): String {
    val n = kotlin.math.abs(amount) % 100
    val n1 = n % 10
    return when {
        n in 11..14 -> "сердечек"
        n1 == 1 -> "сердечко"
        n1 in 2..4 -> "сердечка"
        else -> "сердечек"
    }
}
