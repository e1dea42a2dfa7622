/*
 * Carries profile fields to change; every field defaults to null, so a caller sets only the ones
 * it names.
 */
package com.melrarix.app.core.model

data class UpdateProfileRequest(
    val name: String? = null,
    val username: String? = null,
    val avatar: String? = null,
    val bio: String? = null,
    val link: String? = null,
    val style: ProfileStyleDto? = null,
    val usernameClaimCode: String? = null
)
