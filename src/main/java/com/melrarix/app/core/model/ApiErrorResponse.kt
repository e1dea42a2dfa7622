/*
 * Error body with an optional code and message, each null when absent.
 */
package com.melrarix.app.core.model

data class ApiErrorResponse(
    val code: String? = null,
    val message: String? = null,
)
