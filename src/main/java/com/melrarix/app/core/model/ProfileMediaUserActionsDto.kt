/*
 * Carries two optional flags, liked and reposted; null means no value was given.
 */
package com.melrarix.app.core.model

data class ProfileMediaUserActionsDto(
    val liked: Boolean? = null,
    val reposted: Boolean? = null,
)
