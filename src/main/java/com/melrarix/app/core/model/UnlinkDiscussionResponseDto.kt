/*
 * Unlink result in which both ok and discussionGroupId default to null.
 */
package com.melrarix.app.core.model

data class UnlinkDiscussionResponseDto(
  val ok: Boolean? = null,
  val discussionGroupId: Int? = null
)
