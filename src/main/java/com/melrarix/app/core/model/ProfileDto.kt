/*
 * Holds profile data with an optional nested style; every field is nullable and defaults to null.
 */
package com.melrarix.app.core.model

data class ProfileDto(
    val name: String? = null,
    val username: String? = null,
    val avatar: String? = null,
    val bio: String? = null,
    val link: String? = null,
    val needsOnboarding: Boolean? = null,
    val style: ProfileStyleDto? = null,
)
