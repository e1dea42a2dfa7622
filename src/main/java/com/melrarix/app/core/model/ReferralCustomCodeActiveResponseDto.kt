/*
 * Wraps the list of custom referral code items in the response.
 */
package com.melrarix.app.core.model

data class ReferralCustomCodeActiveResponseDto(
  val customCodes: List<ReferralCustomCodeItemDto>
)
