/*
 * Sends one audience string plus four flags; applyToExisting stays true unless a caller passes
 * false.
 */
package com.melrarix.app.core.model

data class UpdatePublishSettingsRequest(
    val audience: String,
    val showInProfile: Boolean,
    val allowLikes: Boolean,
    val allowComments: Boolean,
    val allowReposts: Boolean,
    val applyToExisting: Boolean = true
)
