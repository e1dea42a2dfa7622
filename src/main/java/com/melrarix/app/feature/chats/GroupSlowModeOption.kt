/*
 * Fixed slow-mode intervals, each carrying its length in seconds and a short label in Russian or
 * English.
 */
package com.melrarix.app.feature.chats

internal enum class GroupSlowModeOption(val seconds: Int) {
    Off(0),
    S5(5),
    S10(10),
    S30(30),
    M1(60),
    M5(300),
    M15(900),
    H1(3600);

    /**
     * Exhaustive when, so adding a constant forces a matching label here.
     */
    fun title(): String = when (this) {
        Off -> ChatsL10n.choose("Нет", "Off")
        S5 -> ChatsL10n.choose("5с", "5s")
        S10 -> ChatsL10n.choose("10с", "10s")
        S30 -> ChatsL10n.choose("30с", "30s")
        M1 -> ChatsL10n.choose("1м", "1m")
        M5 -> ChatsL10n.choose("5м", "5m")
        M15 -> ChatsL10n.choose("15м", "15m")
        H1 -> ChatsL10n.choose("1ч", "1h")
    }
}
