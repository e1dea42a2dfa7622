/*
 * Holds an optional ok flag, a discussion group id and an invite token, all defaulting to null.
 */
package com.melrarix.app.core.model

data class DiscussionResponseDto(
  val ok: Boolean? = null,
  val discussionGroupId: Int? = null,
  val inviteToken: String? = null,
)
