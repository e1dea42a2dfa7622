package com.melrarix.app.core.network

/**
 * Two chat media capability tokens, comma-separated in one string.
 */
const val CHAT_MEDIA_CLIENT_CAPABILITIES = "chat-media-v2, chat-media-auth-gate-v1"
