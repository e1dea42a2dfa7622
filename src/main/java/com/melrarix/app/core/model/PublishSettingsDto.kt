/*
 * Holds required publish settings: audience, profile visibility and three interaction permissions.
 */
package com.melrarix.app.core.model

data class PublishSettingsDto(
  val audience: String,
  val showInProfile: Boolean,
  val allowLikes: Boolean,
  val allowComments: Boolean,
  val allowReposts: Boolean
)
