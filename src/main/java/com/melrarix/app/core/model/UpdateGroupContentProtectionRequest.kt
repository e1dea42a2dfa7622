/*
 * Content protection update request with a single required enabled flag.
 */
package com.melrarix.app.core.model

data class UpdateGroupContentProtectionRequest(
  val enabled: Boolean
)
