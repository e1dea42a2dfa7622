/*
 * Lists four fixed attachment categories, Media, Gifts, Voice and Files.
 */
package com.melrarix.app.feature.chats

enum class ChatAttachmentsSection {
    Media,
    Gifts,
    Voice,
    Files,
}
