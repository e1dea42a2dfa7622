/*
 * Three states: no direction chosen yet, left, or up.
 */
package com.melrarix.app.feature.chats

internal enum class VoiceDragIntent {
    Undecided,
    Left,
    Up
}
