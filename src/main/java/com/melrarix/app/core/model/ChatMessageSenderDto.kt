/*
 * Identifies a message author. Gson fills profile from the JSON key "Profile", with a capital P.
 */
package com.melrarix.app.core.model

import com.google.gson.annotations.SerializedName

data class ChatMessageSenderDto(
    val id: Int,
    val email: String? = null,
    @SerializedName("Profile")
    val profile: ChatMessageSenderProfileDto? = null
)
