/*
 * Carries a comment id plus a review flag that defaults to null.
 */
package com.melrarix.app.core.model

data class CreateMediaCommentResponse(
    val id: Long,
    val pendingReview: Boolean? = null
)
