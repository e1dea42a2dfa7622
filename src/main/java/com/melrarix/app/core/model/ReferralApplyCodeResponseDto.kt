/*
 * Holds a referral code result whose fields all default to null.
 */
package com.melrarix.app.core.model

data class ReferralApplyCodeResponseDto(
  val ok: Boolean? = null,
  val code: String? = null,
  val status: String? = null,
  val createdAt: String? = null
)
