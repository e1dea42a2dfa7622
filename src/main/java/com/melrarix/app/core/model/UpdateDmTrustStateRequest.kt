/*
 * Request carrying the new DM trust state as a plain required string.
 */
package com.melrarix.app.core.model

data class UpdateDmTrustStateRequest(
  val state: String
)
