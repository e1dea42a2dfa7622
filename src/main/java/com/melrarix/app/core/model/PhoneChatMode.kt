/*
 * Lists the two phone chat modes, CLOUD and E2E.
 */
package com.melrarix.app.core.model

enum class PhoneChatMode {
    CLOUD,
    E2E
}
