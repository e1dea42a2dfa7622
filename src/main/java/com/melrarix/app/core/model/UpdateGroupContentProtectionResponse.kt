/*
 * Content protection result: ok, the ids and scope default to null, and contentProtectionEnabled
 * defaults to false.
 */
package com.melrarix.app.core.model

data class UpdateGroupContentProtectionResponse(
  val ok: Boolean? = null,
  val groupId: Int? = null,
  val userId: Int? = null,
  val scope: String? = null,
  val contentProtectionEnabled: Boolean = false
)
