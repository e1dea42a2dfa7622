/*
 * Carries an optional caption and audience plus four toggles for showing in profile, likes,
 * comments and reposts.
 */
package com.melrarix.app.core.model

/**
 * All six properties default to null, so any subset can be given.
 */
data class UpdateMediaSettingsRequestDto(
    val caption: String? = null,
    val audience: String? = null,
    val showInProfile: Boolean? = null,
    val allowLikes: Boolean? = null,
    val allowComments: Boolean? = null,
    val allowReposts: Boolean? = null
)
