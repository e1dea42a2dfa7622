/*
 * Holds per-item sharing flags; each defaults to null, so an unset flag stays distinct from false.
 */
package com.melrarix.app.core.model

data class ProfileMediaPermissionsDto(
    val audience: String? = null,
    val showInProfile: Boolean? = null,
    val allowLikes: Boolean? = null,
    val allowComments: Boolean? = null,
    val allowReposts: Boolean? = null,
)
