/*
 * Feed consent update with three required flags, none of which has a default.
 */
package com.melrarix.app.core.model

data class UpdateFeedConsentRequestDto(
  val termsAccepted: Boolean,
  val feedPersonalizationDisabled: Boolean,
  val adsPersonalizationDisabled: Boolean
)
