/*
 * Holds public profile fields and an optional style. Every property defaults to null, so
 * construction needs no arguments.
 */
package com.melrarix.app.core.model

data class PublicProfileDto(
    val name: String? = null,
    val username: String? = null,
    val avatar: String? = null,
    val bio: String? = null,
    val link: String? = null,
    val showStatus: Boolean? = null,
    val needsOnboarding: Boolean? = null,
    val style: ProfileStyleDto? = null
)
