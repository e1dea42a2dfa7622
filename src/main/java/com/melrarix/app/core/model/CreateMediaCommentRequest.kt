/*
 * Holds required comment text plus an optional parentId that defaults to null.
 */
package com.melrarix.app.core.model

data class CreateMediaCommentRequest(
    val text: String,
    val parentId: Int? = null
)
