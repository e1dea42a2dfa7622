/*
 * Debug logs are emitted only when both the build flag and the runtime setting are true.
 */
@file:JvmName("ChatPerfLogKt")

package com.melrarix.app.feature.chats

internal fun shouldEmitChatDebugLogs(
    isDebugBuild: Boolean,
    runtimeEnabled: Boolean
): Boolean = isDebugBuild && runtimeEnabled
