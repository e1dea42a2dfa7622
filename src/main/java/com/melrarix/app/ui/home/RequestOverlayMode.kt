/*
 * An enum with three modes; the declaration order fixes each constant's ordinal and its position
 * in entries.
 */
package com.melrarix.app.ui.home

internal enum class RequestOverlayMode {
    CODE,
    NICKNAME,
    GROUP,
}
