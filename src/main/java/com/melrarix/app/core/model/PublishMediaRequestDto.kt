/*
 * Holds the thumbnail and visibility options sent when publishing media.
 */
package com.melrarix.app.core.model

/**
 * Every field defaults to null, so callers may set any subset.
 */
data class PublishMediaRequestDto(
  val thumbKey: String? = null,
  val thumbUrl: String? = null,
  val thumbWidth: Int? = null,
  val thumbHeight: Int? = null,
  val audience: String? = null,
  val showInProfile: Boolean? = null,
  val allowLikes: Boolean? = null,
  val allowComments: Boolean? = null,
  val allowReposts: Boolean? = null
)
