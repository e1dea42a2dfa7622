/*
 * Wraps one required qrValue string, which has no default value.
 */
package com.melrarix.app.core.model

data class WebSessionApproveRequestDto(
    val qrValue: String,
)
