/*
 * Holds a sponsor reply's outcome flag, code and message, each nullable.
 */
package com.melrarix.app.core.model

data class CallBillingSponsorResponseDto(
    val ok: Boolean? = null,
    val code: String? = null,
    val message: String? = null
)
