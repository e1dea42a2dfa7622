/*
 * Pairs an integer custom code id with a required active flag.
 */
package com.melrarix.app.core.model

data class ReferralCustomCodeActiveRequestDto(
  val id: Int,
  val active: Boolean
)
