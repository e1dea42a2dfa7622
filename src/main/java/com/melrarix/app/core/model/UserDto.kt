/*
 * Holds one user account record, where only id is required and every other field may be null.
 */
package com.melrarix.app.core.model

import com.google.gson.annotations.SerializedName

/**
 * Gson fills profile from either a "profile" or a "Profile" key, and writes it as "profile".
 */
data class UserDto(
    val id: Int,
    val publicId: String? = null,
    val email: String? = null,
    val phoneNumber: String? = null,
    val handshakeCode: String? = null,
    val ironCircleEnabled: Boolean? = null,
    val autoAcceptHandshakeRequests: Boolean? = null,
    val twoFactorEnabled: Boolean? = null,
    val emailVerified: Boolean? = null,
    val hasAppleSignIn: Boolean? = null,
    @SerializedName(value = "profile", alternate = ["Profile"])
    val profile: ProfileDto? = null,
)
