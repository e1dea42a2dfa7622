/*
 * Trust state update result in which ok and state both default to null.
 */
package com.melrarix.app.core.model

data class UpdateDmTrustStateResponse(
  val ok: Boolean? = null,
  val state: String? = null
)
